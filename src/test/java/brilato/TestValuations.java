package brilato;

import brilato.domain.fuzzyset.FuzzySet;
import brilato.hlpr.HLPR;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;

/**
 * Builds valuations and HLPRs on five labels s0..s4 for the tests
 */
public class TestValuations {

   public static final FuzzySet DOMAIN = new FuzzySet("s0", "s1", "s2", "s3", "s4");

   public static HesitantLinguisticValuation label(int pos) {
      return between(pos, pos);
   }

   public static HesitantLinguisticValuation unary(EUnaryRelationType relation, int pos) {
      HesitantLinguisticValuation valuation = new HesitantLinguisticValuation(DOMAIN);
      valuation.setUnaryRelation(relation, pos);
      return valuation;
   }

   public static HesitantLinguisticValuation between(int lower, int upper) {
      HesitantLinguisticValuation valuation = new HesitantLinguisticValuation(DOMAIN);
      valuation.setBinaryRelation(lower, upper);
      return valuation;
   }

   /**
    * HLPR whose upper cells (0,1), (0,2), .., (1,2), .. hold these labels, set symmetrically
    */
   public static HLPR hlpr(int... upperLabels) {
      int n = (int) Math.round((1 + Math.sqrt(1 + 8 * upperLabels.length)) / 2);
      HLPR hlpr = new HLPR(DOMAIN, n);
      int cell = 0;
      for (int i = 0; i < n; i++) {
         for (int j = i + 1; j < n; j++) {
            hlpr.setValueSymmetrically(i, j, label(upperLabels[cell++]));
         }
      }
      return hlpr;
   }
}
