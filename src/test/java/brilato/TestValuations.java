package brilato;

import brilato.hlpr.HLPR;

import static brilato.consensusmodel.labella2020.Labella2020Example.DOMAIN;
import static brilato.consensusmodel.labella2020.Labella2020Example.label;

/**
 * Builds HLPRs on the example's five labels for the tests
 */
public class TestValuations {

   /**
    * HLPR whose upper cells (0,1), (0,2), .., (1,2), .. hold these labels, set symmetrically
    */
   public static HLPR hlpr(int... upperLabels) {
      // Solves m = n(n - 1) / 2 for n: 3 labels give n = 3, 6 give n = 4; the count must fit this
      // form.
      int n = (int) Math.round((1 + Math.sqrt(1 + 8 * upperLabels.length)) / 2);
      HLPR hlpr = new HLPR(DOMAIN, n);
      int cell = 0;
      for (int i = 0; i < n; i++) {
         for (int j = i + 1; j < n; j++) {
            // Filled row by row, so the order is (0,1), (0,2), (0,3), (1,2) and so on.
            hlpr.setValueSymmetrically(i, j, label(upperLabels[cell++]));
         }
      }
      return hlpr;
   }
}
