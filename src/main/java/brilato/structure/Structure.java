package brilato.structure;

/**
 * Preferences of one expert
 */
public abstract class Structure implements Cloneable {

   public abstract Object getValue(int i, int j);

   public abstract Object getDomain();

   /**
    * Collective of the experts' preferences
    */
   public abstract Structure groupPreferences(int numberOfExperts, int numberOfAlternatives,
                                              int numberOfCriteria, Structure[] experts);

   public abstract Float[][] obtainVisualizeValues();

   /**
    * Copy; subclasses copy their valuations too, so none is shared with the original
    */
   @Override public Structure clone() throws CloneNotSupportedException {
      // Object.clone copies fields only; arrays and objects stay shared until a subclass replaces
      // them, as HLPR does.
      return (Structure) super.clone();
   }
}
