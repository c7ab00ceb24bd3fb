/*
 * Tests HLPR cell handling on the five-label scale s0..s4 of Labella2020Example. Writing a cell
 * with setValueSymmetrically fills its mirror with the reciprocal valuation. A clone must not
 * share cells with its original. groupPreferences averages the bounds of the labels each expert
 * covers. hlpr takes its values for the cells above the diagonal in the order (0,1), (0,2), (1,2).
 */
package brilato.hlpr;

import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import brilato.structure.Structure;
import org.junit.jupiter.api.Test;

import static brilato.TestValuations.hlpr;
import static brilato.consensusmodel.labella2020.Labella2020Example.between;
import static brilato.consensusmodel.labella2020.Labella2020Example.label;
import static brilato.consensusmodel.labella2020.Labella2020Example.unary;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HLPRTest {

   /**
    * Writes the value at (0,1) of a two-alternative HLPR and reads back (1,0), where the
    * reciprocal is stored.
    */
   private static HesitantLinguisticValuation reciprocalOf(HesitantLinguisticValuation value) {
      HLPR hlpr = hlpr(2);
      hlpr.setValueSymmetrically(0, 1, value);
      return hlpr.getHesitantLinguisticValuation(1, 0);
   }

   @Test void setValueSymmetricallyStoresTheReciprocal() {
      // The reciprocal of label i is label 4 - i, so s1 becomes s3 and stays a single primary
      // label.
      HesitantLinguisticValuation reciprocal = reciprocalOf(label(1));
      assertTrue(reciprocal.isPrimary());
      assertArrayEquals(new int[] { 3, 3 }, reciprocal.getCoveredLabels());

      EUnaryRelationType[][] pairs = { { EUnaryRelationType.AtLeast, EUnaryRelationType.AtMost },
            { EUnaryRelationType.AtMost, EUnaryRelationType.AtLeast },
            { EUnaryRelationType.GreaterThan, EUnaryRelationType.LowerThan },
            { EUnaryRelationType.LowerThan, EUnaryRelationType.GreaterThan } };
      // Each unary relation flips direction around the mirrored term: AtLeast s1 becomes AtMost
      // s3, and GreaterThan s1 becomes LowerThan s3.
      for (EUnaryRelationType[] pair : pairs) {
         reciprocal = reciprocalOf(unary(pair[0], 1));
         assertEquals(pair[1], reciprocal.getUnaryRelation());
         assertEquals(reciprocal.getDomain().getLabelSet().getLabel(3), reciprocal.getTerm());
      }

      // between(0, 1) mirrors to 4 - 1 .. 4 - 0, that is s3..s4, which stays a range that is
      // neither primary nor unary.
      reciprocal = reciprocalOf(between(0, 1));
      assertTrue(!reciprocal.isPrimary() && !reciprocal.isUnary());
      assertArrayEquals(new int[] { 3, 4 }, reciprocal.getCoveredLabels());
   }

   @Test void cloneIsDeep() throws CloneNotSupportedException {
      HLPR original = hlpr(1);
      HLPR clone = original.clone();
      // The clone's cell changes to s4 while the original's stays s1, so the clone holds its own
      // cell objects.
      clone.getHesitantLinguisticValuation(0, 1).setLabel(4);
      assertArrayEquals(new int[] { 1, 1 },
            original.getHesitantLinguisticValuation(0, 1).getCoveredLabels());
   }

   @Test void groupPreferencesCoversTheRoundedMeanRange() {
      HLPR first = hlpr(0, 1, 2), second = hlpr(1, 2, 2);
      // Replaces (0,1) of the first expert with at least s3, which covers s3..s4, so a unary value
      // is averaged with a single label.
      first.setValueSymmetrically(0, 1, unary(EUnaryRelationType.AtLeast, 3));
      //(0,1): s3..s4 and s1..s1 give s2..s3; (0,2): s1 and s2 give s2 (1.5 rounds up)
      HLPR collective = first.groupPreferences(2, 3, 1, new Structure[] { first, second });
      HesitantLinguisticValuation cell01 = collective.getHesitantLinguisticValuation(0, 1);
      HesitantLinguisticValuation cell02 = collective.getHesitantLinguisticValuation(0, 2);
      assertArrayEquals(new int[] { 2, 3 }, cell01.getCoveredLabels());
      // When the rounded bounds coincide, the collective cell comes back as a single primary
      // label, not as a range.
      assertTrue(cell02.isPrimary());
      assertArrayEquals(new int[] { 2, 2 }, cell02.getCoveredLabels());
   }
}
