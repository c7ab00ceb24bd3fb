/*
 * Tests the fuzzy c-means clustering of experts by their HLPRs. Experts with alike preferences
 * must share a cluster. A clustering seeded with earlier clusters must keep each expert's cluster
 * id when the input order changes. Clusters left without members must still be fully built.
 * Experts are identified by their index in the preference array, and clusterOf searches the
 * clusters for that index.
 */
package brilato.consensusmodel.clustering;

import brilato.consensusmodel.cluster.ClusterHLPR;
import brilato.hlpr.HLPR;
import org.junit.jupiter.api.Test;

import java.util.List;

import static brilato.TestValuations.hlpr;
import static brilato.consensusmodel.labella2020.Labella2020Example.DOMAIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class FuzzyCMeansHLPRTest {

   private static final String[] EXPERTS = { "e1", "e2", "e3", "e4", "e5", "e6" };

   //three groups of two alike experts
   private static final HLPR[] GROUPS = { hlpr(4, 4, 3), hlpr(4, 3, 3), hlpr(0, 0, 1), hlpr(1, 0, 1),
         hlpr(2, 2, 2), hlpr(2, 1, 2) };

   private static List<ClusterHLPR> cluster(String[] alternatives, String[] experts, HLPR[] preferences,
                                            List<ClusterHLPR> previous) {
      return FuzzyCMeansHLPR.doClusteringFuzzyCMeansClusterForEachAlternative(alternatives, experts,
            preferences, previous, 1f);
   }

   /**
    * Gives the id of the first cluster whose expert list holds the index, or -1 if none does.
    */
   private static int clusterOf(List<ClusterHLPR> clusters, int expert) {
      for (ClusterHLPR cluster : clusters) {
         if (cluster.getExperts().contains(expert)) {
            return cluster.getId();
         }
      }
      return -1;
   }

   @Test void alikeExpertsShareAClusterAndGroupsDiffer() {
      List<ClusterHLPR> clusters = cluster(new String[] { "x1", "x2", "x3" }, EXPERTS, GROUPS, null);
      assertEquals(clusterOf(clusters, 0), clusterOf(clusters, 1));
      assertEquals(clusterOf(clusters, 2), clusterOf(clusters, 3));
      assertEquals(clusterOf(clusters, 4), clusterOf(clusters, 5));
      assertNotEquals(clusterOf(clusters, 0), clusterOf(clusters, 2));
      assertNotEquals(clusterOf(clusters, 2), clusterOf(clusters, 4));
   }

   @Test void clusteringFromPreviousClustersKeepsTheGrouping() {
      String[] alternatives = { "x1", "x2", "x3" };
      List<ClusterHLPR> first = cluster(alternatives, EXPERTS, GROUPS, null);
      //the same experts in reverse order: started afresh, their groups would take other ids
      HLPR[] reversed = new HLPR[GROUPS.length];
      for (int e = 0; e < GROUPS.length; e++) {
         reversed[e] = GROUPS[GROUPS.length - 1 - e];
      }
      // After the reversal, the preferences of expert e sit at index 5 - e. The loop checks that
      // the same preferences keep the same cluster id once the first clustering is passed in.
      List<ClusterHLPR> second = cluster(alternatives, EXPERTS, reversed, first);
      for (int e = 0; e < GROUPS.length; e++) {
         assertEquals(clusterOf(first, e), clusterOf(second, GROUPS.length - 1 - e));
      }
   }

   @Test void extraClustersAreEmptyWithACentroid() {
      // With four alternatives and only two experts, four clusters come back. The two without
      // members must still carry the domain and a centroid filled down to cell (3,2).
      HLPR[] preferences = { hlpr(4, 4, 4, 3, 3, 2), hlpr(0, 0, 0, 1, 1, 2) };
      List<ClusterHLPR> clusters = cluster(new String[] { "x1", "x2", "x3", "x4" },
            new String[] { "e1", "e2" }, preferences, null);
      assertEquals(4, clusters.size());
      assertEquals(2, clusters.stream().filter(c -> c.getSize() == 0).count());
      for (ClusterHLPR cluster : clusters) {
         assertEquals(DOMAIN, cluster.getDomain());
         assertNotNull(cluster.getCentroid()[3][2]);
      }
   }
}
