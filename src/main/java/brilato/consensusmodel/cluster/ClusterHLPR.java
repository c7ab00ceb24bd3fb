/*
 * Holds one cluster as the clustering builds it: its index, the label domain, the centroid as an n
 * x n matrix of trapezoids, and a map from expert index to that expert's preference relation. All
 * of these are stored and returned as given, not copied.
 */
package brilato.consensusmodel.cluster;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.pr.PR;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

/**
 * Cluster of experts: their preferences and the centroid of their fuzzy envelopes
 */
public class ClusterHLPR {

   private final int id;

   private final FuzzySet domain;

   private final TrapezoidalFunction[][] centroid;

   //expert index -> that expert's HLPR
   private final SortedMap<Integer, PR> preferences;

   public ClusterHLPR(int id, FuzzySet domain, TrapezoidalFunction[][] centroid,
                      SortedMap<Integer, PR> preferences) {
      this.id = id;
      this.domain = domain;
      this.centroid = centroid;
      this.preferences = preferences;
   }

   public int getId() {
      return id;
   }

   /**
    * Returns expert indices in ascending order, because the map is sorted. The list is a new copy.
    */
   public List<Integer> getExperts() {
      return new ArrayList<>(preferences.keySet());
   }

   public int getSize() {
      return preferences.size();
   }

   public SortedMap<Integer, PR> getPreferences() {
      return preferences;
   }

   public TrapezoidalFunction[][] getCentroid() {
      return centroid;
   }

   public FuzzySet getDomain() {
      return domain;
   }
}
