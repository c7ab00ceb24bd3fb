package brilato.cm;

/**
 * Consensus matrix: consensus of each pair of alternatives
 */
public class CM {

   private final Float[][] values;

   public CM(int numberOfAlternatives) {
      // Cells start null; every off-diagonal cell must be set before row consensus is computed, as
      // unboxing null throws.
      this.values = new Float[numberOfAlternatives][numberOfAlternatives];
   }

   public Float getValue(int l, int k) {
      return values[l][k];
   }

   public void setValue(int l, int k, Float value) {
      values[l][k] = value;
   }
}
