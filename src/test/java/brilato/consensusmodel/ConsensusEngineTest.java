/*
 * Checks the trapezoid that ConsensusEngine.calculateFuzzyEnvelope builds from a hesitant
 * linguistic valuation over the five-label DOMAIN on [0,1]. The envelope helper flattens the
 * result into (a, b, c, d), so each case is a single array comparison.
 */
package brilato.consensusmodel;

import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import org.junit.jupiter.api.Test;

import static brilato.consensusmodel.labella2020.Labella2020Example.DOMAIN;
import static brilato.consensusmodel.labella2020.Labella2020Example.between;
import static brilato.consensusmodel.labella2020.Labella2020Example.label;
import static brilato.consensusmodel.labella2020.Labella2020Example.unary;
import static brilato.hlpr.valuation.EUnaryRelationType.AtLeast;
import static brilato.hlpr.valuation.EUnaryRelationType.AtMost;
import static brilato.hlpr.valuation.EUnaryRelationType.GreaterThan;
import static brilato.hlpr.valuation.EUnaryRelationType.LowerThan;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class ConsensusEngineTest {

   private static double[] envelope(HesitantLinguisticValuation valuation) {
      TrapezoidalFunction t = ConsensusEngine.calculateFuzzyEnvelope(DOMAIN, valuation);
      return new double[] { t.getA(), t.getB(), t.getC(), t.getD() };
   }

   @Test void fuzzyEnvelopeSpansTheCoveredLabels() {
      //labels s0..s4 on [0,1]: s_i = ((i-1)/4, i/4, i/4, (i+1)/4) cut to [0,1]
      assertArrayEquals(new double[] { .25, .5, .5, .75 }, envelope(label(2)), 1e-9);
      // AtLeast s2 keeps the rising side of s2 (.25, .5) and runs on to the top label s4, whose
      // cut core and right end are both 1; GreaterThan s2 starts one label later, at s3.
      assertArrayEquals(new double[] { .25, .5, 1, 1 }, envelope(unary(AtLeast, 2)), 1e-9);
      assertArrayEquals(new double[] { .5, .75, 1, 1 }, envelope(unary(GreaterThan, 2)), 1e-9);
      // AtMost and LowerThan mirror this: they start at s0, whose cut left side is (0, 0), and end
      // on the falling side of s2 or s1.
      assertArrayEquals(new double[] { 0, 0, .5, .75 }, envelope(unary(AtMost, 2)), 1e-9);
      assertArrayEquals(new double[] { 0, 0, .25, .5 }, envelope(unary(LowerThan, 2)), 1e-9);
      // between(1, 3) takes its left side from s1 (0, .25) and its right side from s3 (.75, 1).
      assertArrayEquals(new double[] { 0, .25, .75, 1 }, envelope(between(1, 3)), 1e-9);
   }
}
