package brilato.hlpr.valuation;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.labelset.Label;

/**
 * Comparative linguistic expression: a label s_i, a unary relation on s_i, or "between s_i and s_j"
 */
public class HesitantLinguisticValuation implements Cloneable {

   private final FuzzySet domain;

   //null unless the expression is a unary relation
   private EUnaryRelationType unaryRelation;

   //label, unary term or lower term position
   private int lower;

   //label or upper term position
   private int upper;

   /**
    * Until set, there is no relation and both positions are 0, so it reads as primary s0.
    */
   public HesitantLinguisticValuation(FuzzySet domain) {
      this.domain = domain;
   }

   public FuzzySet getDomain() {
      return domain;
   }

   public boolean isPrimary() {
      // A unary relation with equal positions is not primary.
      return unaryRelation == null && lower == upper;
   }

   public boolean isUnary() {
      return unaryRelation != null;
   }

   public Label getLabel() {
      return domain.getLabelSet().getLabel(lower);
   }

   public void setLabel(int pos) {
      // A single label is a range with equal ends; this also clears a unary relation.
      setBinaryRelation(pos, pos);
   }

   public EUnaryRelationType getUnaryRelation() {
      return unaryRelation;
   }

   public Label getTerm() {
      return domain.getLabelSet().getLabel(lower);
   }

   public void setUnaryRelation(EUnaryRelationType unaryRelation, int pos) {
      this.unaryRelation = unaryRelation;
      // Both positions take the term, so getTerm and getLabel read the same label.
      this.lower = pos;
      this.upper = pos;
   }

   public Label getLowerTerm() {
      return domain.getLabelSet().getLabel(lower);
   }

   public Label getUpperTerm() {
      return domain.getLabelSet().getLabel(upper);
   }

   public void setBinaryRelation(int lowerPos, int upperPos) {
      this.unaryRelation = null;
      // Positions are not checked against the domain or against each other.
      this.lower = lowerPos;
      this.upper = upperPos;
   }

   /**
    * Positions {lo, hi} of the first and last labels that the expression covers
    */
   public int[] getCoveredLabels() {
      // With g = 4: at least s3 covers {3, 4}, greater than s2 {3, 4}, at most s1 {0, 1}, lower
      // than s2 {0, 1}.
      int g = domain.getLabelSet().getCardinality() - 1;
      if (unaryRelation == null) {
         return new int[] { lower, upper };
      }
      switch (unaryRelation) {
         case AtLeast:
            return new int[] { lower, g };
         case GreaterThan:
            // With lower = g this gives {g + 1, g}, a position past the last label.
            return new int[] { lower + 1, g };
         case AtMost:
            return new int[] { 0, lower };
         default:
            return new int[] { 0, lower - 1 };
      }
   }

   @Override public HesitantLinguisticValuation clone() throws CloneNotSupportedException {
      // A field copy suffices: the enum and ints are values and the domain is shared.
      return (HesitantLinguisticValuation) super.clone();
   }
}
