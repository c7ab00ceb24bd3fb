/*
 * Static helpers shared by the consensus models. They turn a hesitant valuation into one trapezoid
 * over the labels it covers, average each row of a consensus matrix into a per-alternative
 * consensus, and average those values into one degree. The last two are meant to be chained: the
 * second method takes the array that the first one returns.
 */
package brilato.consensusmodel;

import brilato.cm.CM;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.hlpr.valuation.HesitantLinguisticValuation;

/**
 * Operations shared by the consensus models
 */
public class ConsensusEngine {

   private ConsensusEngine() {
   }

   /**
    * Fuzzy envelope of the labels s_lo..s_hi that the valuation covers
    */
   public static TrapezoidalFunction calculateFuzzyEnvelope(FuzzySet domain,
                                                            HesitantLinguisticValuation valuation) {
      // covered[0] <= covered[1] are label positions. For AtLeast 3 on the five example labels
      // they are {3, 4}, which gives the trapezoid (0.5, 0.75, 1.0, 1.0).
      int[] covered = valuation.getCoveredLabels();
      TrapezoidalFunction lo = domain.getLabelSet().getLabel(covered[0]).getSemantic();
      TrapezoidalFunction hi = domain.getLabelSet().getLabel(covered[1]).getSemantic();
      // The upper label's b serves as c because the domain's labels are triangular, with b equal
      // to c.
      return new TrapezoidalFunction(new double[] { lo.getA(), lo.getB(), hi.getB(), hi.getD() });
   }

   /**
    * Consensus of each alternative: mean of its row of the consensus matrix, diagonal excluded
    */
   public static Float[] computeAlternativesConsensus(int numberOfAlternatives, CM cm) {
      Float[] consensus = new Float[numberOfAlternatives];
      for (int l = 0; l < numberOfAlternatives; l++) {
         float acum = 0;
         for (int k = 0; k < numberOfAlternatives; k++) {
            if (l != k) {
               // Every off-diagonal cell must be set. An unset cell is null, and unboxing it
               // throws NullPointerException.
               acum += cm.getValue(l, k);
            }
         }
         // Dividing by n - 1 averages only the off-diagonal cells. For 3 alternatives with row
         // values 0.8 and 0.6, the consensus is 0.7.
         consensus[l] = acum / (numberOfAlternatives - 1);
      }
      return consensus;
   }

   public static float consensusBasedOnAlternativesConsensus(int numberOfAlternatives,
                                                             Float[] alternativesConsensus) {
      float acum = 0;
      for (Float consensus : alternativesConsensus) {
         acum += consensus;
      }
      // The divisor is numberOfAlternatives, not the array length, so one entry per alternative is
      // assumed.
      return acum / numberOfAlternatives;
   }
}
