/*
 * Builds a domain of evenly spaced triangular labels on [0, 1]. Label i of g+1 peaks at i/g, with
 * b equal to c, and its sides reach the neighbouring peaks, clipped at 0 and 1.
 */
package brilato.domain.fuzzyset;

import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.domain.fuzzyset.labelset.Label;
import brilato.domain.fuzzyset.labelset.LabelSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Linguistic domain: labels with uniform triangular semantics on [0,1]
 */
public class FuzzySet {

   private final LabelSet labelSet;

   public FuzzySet(String... labelNames) {
      // With five labels g = 4, so label 0 is (0, 0, 0, 0.25).
      double g = labelNames.length - 1;
      List<Label> labels = new ArrayList<>();
      for (int i = 0; i < labelNames.length; i++) {
         labels.add(new Label(labelNames[i], new TrapezoidalFunction(
               new double[] { Math.max(0, (i - 1) / g), i / g, i / g, Math.min(1, (i + 1) / g) })));
      }
      this.labelSet = new LabelSet(labels);
   }

   public LabelSet getLabelSet() {
      return labelSet;
   }
}
