package brilato.consensusmodel.definition;

/**
 * Elements of the result of a consensus model execution
 */
public enum EResultElements {
   /**
    * Keys of the map getResult returns; an unset key reads as null.
    */
   initial_consensus_degree, maxround, consensus_threshold, consensus_model, number_of_rounds_required,
   consensus_degree_achieved
}
