/*
 * Template for iterative consensus models. run stores the problem, resets the per-run state and
 * calls the abstract steps in a fixed order, so subclasses only supply each step. One round always
 * runs, and further rounds run while mustBeCarriedOutAnotherRound returns true. Each round is
 * wrapped by a pre-save that opens a new entry in roundsResults and a post-save that fills that
 * same entry. The protected helpers store clones of the preference arrays rather than the live
 * structures.
 */
package brilato.consensusmodel;

import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.structure.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the consensus models: runs the consensus rounds and saves their results
 */
public abstract class ConsensusModel {

   protected Configuration configuration;

   //one structure per expert, then their collective
   protected Structure[] preferences;

   protected String[] experts;

   protected String[] alternatives;

   protected int numberOfExperts;

   protected int numberOfAlternatives;

   protected int numberOfCriteria;

   /**
    * Holds one map per round, in round order, each filled by preSaveRoundResult and then
    * posSaveRoundResult.
    */
   protected List<Map<ERoundResult, Object>> roundsResults;

   protected Map<EResultElements, Object> result;

   /**
    * Runs the model on a problem; preferences hold one structure per expert and their collective last
    */
   public void run(String[] experts, String[] alternatives, Structure[] preferences,
                   Configuration configuration) {
      this.experts = experts;
      this.alternatives = alternatives;
      this.preferences = preferences;
      this.configuration = configuration;
      this.numberOfExperts = experts.length;
      this.numberOfAlternatives = alternatives.length;
      // Set to 1 on every run, whatever the structures hold.
      this.numberOfCriteria = 1;
      // A fresh list and map are created on each run, so a model object can be run again without
      // keeping results from an earlier problem.
      this.roundsResults = new ArrayList<>();
      this.result = new EnumMap<>(EResultElements.class);

      // Configuration is read before the first pre-save. Each consensusRound then sits between a
      // pre-save and a post-save, because posSaveRoundResult writes into the entry that the
      // pre-save added.
      setModelConfiguration();
      obtainConfigurationValues();
      preFirstSaveRoundResults();
      consensusRound();
      posSaveRoundResults();
      // The first round sits outside the loop, so it runs even if the stop condition already
      // holds. The loop ends only when the subclass returns false.
      while (mustBeCarriedOutAnotherRound()) {
         preSaveRoundResults();
         consensusRound();
         posSaveRoundResults();
      }
      saveExecutionResults();
   }

   public List<Map<ERoundResult, Object>> getRoundsResults() {
      return roundsResults;
   }

   public Map<EResultElements, Object> getResult() {
      return result;
   }

   protected abstract void setModelConfiguration();

   protected abstract void obtainConfigurationValues();

   protected abstract void preFirstSaveRoundResults();

   protected abstract void preSaveRoundResults();

   protected abstract void consensusRound();

   protected abstract void posSaveRoundResults();

   protected abstract boolean mustBeCarriedOutAnotherRound();

   protected abstract Float[][][] obtainVisualizeValues();

   protected abstract void saveExecutionResults();

   /**
    * Clones of all but the last preferences, then the collective
    */
   protected Structure[] clonePreferencesUnion(Structure[] preferences, Structure collective) {
      // preferences must be non-empty. Its last slot is the collective's place and is filled with
      // collective itself, uncopied. With five experts plus a collective, indices 0..4 are clones
      // and index 5 is collective.
      Structure[] union = new Structure[preferences.length];
      for (int i = 0; i < preferences.length - 1; i++) {
         union[i] = copy(preferences[i]);
      }
      union[preferences.length - 1] = collective;
      return union;
   }

   /**
    * Wraps CloneNotSupportedException as an unchecked exception, so callers need not declare it.
    */
   private Structure copy(Structure structure) {
      try {
         return structure.clone();
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   private Structure[] copyAll(Structure[] preferences) {
      // Unlike clonePreferencesUnion alone, this copies the last structure too, so the snapshot
      // shares no structure with the caller's array.
      return clonePreferencesUnion(preferences, copy(preferences[preferences.length - 1]));
   }

   protected void preSaveRoundResult(int round, Structure[] preferences, Float[][][] visualization,
                                     Float consensusDegree) {
      // Opens a new entry for this round. posSaveRoundResult relies on it being the last entry in
      // the list.
      Map<ERoundResult, Object> roundResult = new EnumMap<>(ERoundResult.class);
      roundResult.put(ERoundResult.round, round);
      roundResult.put(ERoundResult.preferences_before, copyAll(preferences));
      roundResult.put(ERoundResult.visualization_before, visualization);
      roundResult.put(ERoundResult.consensus_degree_before, consensusDegree);
      roundsResults.add(roundResult);
   }

   protected void posSaveRoundResult(Structure[] preferences, Float[][][] visualization,
                                     Float consensusDegree, int[] advises, Structure collective) {
      // Fills the most recent entry, so this must follow preSaveRoundResult for the same round. On
      // an empty list, get(-1) throws IndexOutOfBoundsException.
      Map<ERoundResult, Object> roundResult = roundsResults.get(roundsResults.size() - 1);
      roundResult.put(ERoundResult.preferences_after, copyAll(preferences));
      roundResult.put(ERoundResult.visualization_after, visualization);
      roundResult.put(ERoundResult.consensus_degree_after, consensusDegree);
      // advises, visualization and collective are stored as given, not copied.
      roundResult.put(ERoundResult.advises, advises);
      roundResult.put(ERoundResult.collective, collective);
   }

   /**
    * One value for each advised change; every expert follows every advice
    */
   protected double[] getNChanges(int numberOfChanges) {
      // For 3 changes this returns {1, 1, 1}.
      double[] changes = new double[numberOfChanges];
      Arrays.fill(changes, 1);
      return changes;
   }
}
