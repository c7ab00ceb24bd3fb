package brilato.consensusmodel;

/**
 * Direction of the change advised on a preference
 */
public enum EChangeType {
   /**
    * No change is a value of its own rather than a null direction.
    */
   Increase, Decrease, NotChange
}
