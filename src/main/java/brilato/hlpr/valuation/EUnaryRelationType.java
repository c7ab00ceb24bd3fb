package brilato.hlpr.valuation;

/**
 * Unary relations of a comparative linguistic expression
 */
public enum EUnaryRelationType {
   /**
    * Strict relations exclude their own term; see getCoveredLabels.
    */
   AtLeast, AtMost, GreaterThan, LowerThan
}
