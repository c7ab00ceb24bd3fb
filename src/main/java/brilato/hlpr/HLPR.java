/*
 * Stores an n x n matrix of hesitant linguistic valuations over one label domain and implements
 * the Structure operations for it. Cells start at the middle label. setValueSymmetrically writes a
 * valuation and mirrors its reciprocal around the domain's centre. groupPreferences builds a
 * collective by averaging the bounds of the covered labels. obtainVisualizeValues turns each cell
 * into one number through its fuzzy envelope. clone copies every valuation, so the copy can be
 * changed on its own.
 */
package brilato.hlpr;

import brilato.consensusmodel.ConsensusEngine;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.labelset.LabelSet;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import brilato.pr.PR;
import brilato.structure.Structure;

/**
 * Hesitant linguistic preference relation: n x n comparative linguistic expressions
 */
public class HLPR extends PR {

   private final FuzzySet domain;

   /**
    * Not final, so clone can give the copy its own array.
    */
   private HesitantLinguisticValuation[][] values;

   /**
    * Every cell starts at the middle (indifference) label
    */
   public HLPR(FuzzySet domain, int numberOfAlternatives) {
      this.domain = domain;
      this.values = new HesitantLinguisticValuation[numberOfAlternatives][numberOfAlternatives];
      for (int i = 0; i < numberOfAlternatives; i++) {
         for (int j = 0; j < numberOfAlternatives; j++) {
            values[i][j] = new HesitantLinguisticValuation(domain);
            // The middle position is (cardinality - 1) / 2, which is 2 for five labels. An even
            // count rounds down, so four labels give 1.
            values[i][j].setLabel((domain.getLabelSet().getCardinality() - 1) / 2);
         }
      }
   }

   public HesitantLinguisticValuation getHesitantLinguisticValuation(int i, int j) {
      return values[i][j];
   }

   @Override public HesitantLinguisticValuation getValue(int i, int j) {
      return values[i][j];
   }

   @Override public FuzzySet getDomain() {
      return domain;
   }

   /**
    * Stores value at (i, j) and its reciprocal at (j, i)
    */
   public void setValueSymmetrically(int i, int j, HesitantLinguisticValuation value) {
      // value must use this HLPR's domain. getPos finds labels by identity and returns -1 for a
      // label from another set.
      LabelSet labels = domain.getLabelSet();
      int g = labels.getCardinality() - 1;
      HesitantLinguisticValuation reciprocal = new HesitantLinguisticValuation(domain);
      if (value.isPrimary()) {
         // Reciprocal positions are g - pos. With five labels, label 3 gives label 1, AtLeast 3
         // gives AtMost 1, and between 2 and 3 gives between 1 and 2, with the bounds swapped to
         // keep the lower one first.
         reciprocal.setLabel(g - labels.getPos(value.getLabel()));
      } else if (value.isUnary()) {
         reciprocal.setUnaryRelation(reciprocalRelation(value.getUnaryRelation()),
               g - labels.getPos(value.getTerm()));
      } else {
         reciprocal.setBinaryRelation(g - labels.getPos(value.getUpperTerm()),
               g - labels.getPos(value.getLowerTerm()));
      }
      // value itself is stored, not a copy, so changing it later changes this cell.
      values[i][j] = value;
      values[j][i] = reciprocal;
   }

   private static EUnaryRelationType reciprocalRelation(EUnaryRelationType relation) {
      switch (relation) {
         case AtLeast:
            return EUnaryRelationType.AtMost;
         case AtMost:
            return EUnaryRelationType.AtLeast;
         case GreaterThan:
            return EUnaryRelationType.LowerThan;
         default:
            // Only LowerThan reaches the default case, which gives GreaterThan.
            return EUnaryRelationType.GreaterThan;
      }
   }

   /**
    * Each cell covers the rounded means of the experts' first and last covered labels
    */
   @Override public HLPR groupPreferences(int numberOfExperts, int numberOfAlternatives,
                                          int numberOfCriteria, Structure[] experts) {
      HLPR collective = new HLPR(domain, numberOfAlternatives);
      for (int i = 0; i < numberOfAlternatives; i++) {
         for (int j = 0; j < numberOfAlternatives; j++) {
            // Diagonal cells keep the middle label set by the constructor.
            if (i != j) {
               double lo = 0, hi = 0;
               for (int e = 0; e < numberOfExperts; e++) {
                  // Every entry of experts must be an HLPR with at least numberOfAlternatives
                  // rows, or the cast or indexing fails.
                  int[] covered = ((HLPR) experts[e]).values[i][j].getCoveredLabels();
                  lo += covered[0];
                  hi += covered[1];
               }
               // Example for cell (0,1) in the demo: lower bounds 3, 3, 1, 0, 3 average 2.0 and
               // upper bounds 3, 4, 1, 1, 3 average 2.4. Both round to 2, so the cell becomes
               // label 2.
               collective.values[i][j].setBinaryRelation((int) Math.round(lo / numberOfExperts),
                     (int) Math.round(hi / numberOfExperts));
            }
         }
      }
      return collective;
   }

   /**
    * Defuzzified fuzzy envelope of each cell
    */
   @Override public Float[][] obtainVisualizeValues() {
      Float[][] visualization = new Float[values.length][values.length];
      for (int i = 0; i < values.length; i++) {
         for (int j = 0; j < values.length; j++) {
            // For label 2 of five, the envelope is (0.25, 0.5, 0.5, 0.75), and its mean of 0.5 is
            // stored.
            visualization[i][j] = (float) ConsensusEngine.calculateFuzzyEnvelope(domain, values[i][j])
                  .getSimpleDefuzzifiedValue();
         }
      }
      return visualization;
   }

   @Override public HLPR clone() throws CloneNotSupportedException {
      // super.clone copies the domain reference; the valuation array is then rebuilt so the clone
      // shares no cells with this HLPR.
      HLPR clone = (HLPR) super.clone();
      clone.values = new HesitantLinguisticValuation[values.length][values.length];
      for (int i = 0; i < values.length; i++) {
         for (int j = 0; j < values.length; j++) {
            clone.values[i][j] = values[i][j].clone();
         }
      }
      return clone;
   }
}
