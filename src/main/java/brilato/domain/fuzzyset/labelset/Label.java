/*
 * Pairs a label name with its trapezoidal semantic, both fixed at construction. Equality is object
 * identity, because equals is not overridden.
 */
package brilato.domain.fuzzyset.labelset;

import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;

/**
 * Linguistic label: a name and its semantic
 */
public class Label {

   private final String name;

   private final TrapezoidalFunction semantic;

   public Label(String name, TrapezoidalFunction semantic) {
      this.name = name;
      this.semantic = semantic;
   }

   public TrapezoidalFunction getSemantic() {
      return semantic;
   }
}
