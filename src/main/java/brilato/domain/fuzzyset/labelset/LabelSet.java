/*
 * Wraps the given list without copying it. A label's position is its list index, and getPos
 * returns -1 for a label the set does not hold.
 */
package brilato.domain.fuzzyset.labelset;

import java.util.List;

/**
 * Ordered set of labels s_0..s_g
 */
public class LabelSet {

   private final List<Label> labels;

   public LabelSet(List<Label> labels) {
      this.labels = labels;
   }

   public int getCardinality() {
      return labels.size();
   }

   public Label getLabel(int pos) {
      return labels.get(pos);
   }

   public int getPos(Label label) {
      return labels.indexOf(label);
   }
}
