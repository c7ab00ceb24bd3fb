package brilato.consensusmodel.definition;

/**
 * Elements saved for each consensus round
 */
public enum ERoundResult {
   /**
    * Keys of each round's map; clusters is not filled by the base save methods.
    */
   round, preferences_before, visualization_before, consensus_degree_before, preferences_after,
   visualization_after, consensus_degree_after, advises, collective, clusters
}
