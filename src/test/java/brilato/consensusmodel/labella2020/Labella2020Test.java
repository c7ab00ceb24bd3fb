/*
 * Drives the Labella2020 consensus model end to end on small three-alternative problems and checks
 * its per-round and final results. run builds the input, sets every parameter in the shared
 * Configuration and runs the model. round, consensus and finalPreferences then read the model's
 * round list, its result map and the "preferences" entry the model writes back, so they only make
 * sense after run. In these tests, consensus below delta comes with group feedback and consensus
 * between delta and mu with individual feedback. A run ends on reaching mu or after h_max rounds.
 */
package brilato.consensusmodel.labella2020;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.hlpr.HLPR;
import brilato.structure.Structure;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Map;

import static brilato.TestValuations.hlpr;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Labella2020Test {

   private final Configuration configuration = new Configuration();

   private final Labella2020 model = new Labella2020();

   /**
    * Runs the model as the host does, one HLPR per expert and their collective last
    */
   private void run(float mu, float delta, int hMax, HLPR... experts) {
      // copyOf with one extra slot leaves the last entry null, and the next line fills it with the
      // collective of all experts. The model expects the collective after the experts.
      Structure[] preferences = Arrays.copyOf(experts, experts.length + 1, Structure[].class);
      // The expert count and the three alternatives here match the alternative names passed to run
      // below.
      preferences[experts.length] = experts[0].groupPreferences(experts.length, 3, 1, experts);
      configuration.setValue("mu", mu);
      configuration.setValue("delta", delta);
      configuration.setValue("h_max", hMax);
      configuration.setValue("epsilon", 0.05f);
      configuration.setValue("alpha", 1f);
      configuration.setValue("beta", 1f);
      // Every expert gets the same name; the tests read results by expert index, never by name.
      String[] names = new String[experts.length];
      Arrays.fill(names, "e");
      model.run(names, new String[] { "x1", "x2", "x3" }, preferences, configuration);
   }

   private Map<ERoundResult, Object> round(int index) {
      return model.getRoundsResults().get(index);
   }

   private Float consensus() {
      return (Float) model.getResult().get(EResultElements.consensus_degree_achieved);
   }

   private HLPR finalPreferences(int expert) {
      return (HLPR) ((Structure[]) configuration.getValue("preferences"))[expert];
   }

   @Test void groupFeedbackRaisesConsensus() {
      run(0.9f, 0.8f, 10, hlpr(4, 4, 3), hlpr(4, 3, 3), hlpr(0, 0, 1), hlpr(1, 0, 1));
      // The first consensus is below delta 0.8, so this round gives group feedback. A positive
      // advice sum means at least one expert was told to change a cell.
      assertTrue((Float) round(0).get(ERoundResult.consensus_degree_before) < 0.8f);
      assertTrue(Arrays.stream((int[]) round(0).get(ERoundResult.advises)).sum() > 0);
      assertTrue((Float) round(0).get(ERoundResult.consensus_degree_after)
            > (Float) round(0).get(ERoundResult.consensus_degree_before));
   }

   @Test void individualFeedbackAdvisesOnlyTheDifferingExpert() {
      run(0.95f, 0.8f, 10, hlpr(3, 3, 2), hlpr(3, 3, 2), hlpr(3, 3, 2), hlpr(1, 3, 2));
      // Three experts agree and one differs at (0,1), which puts the first consensus between delta
      // and mu.
      float initial = (Float) model.getResult().get(EResultElements.initial_consensus_degree);
      assertTrue(initial >= 0.8f && initial < 0.95f);
      //the agreeing experts are advised on no cell, the diagonal included; the differing expert
      //once on (0,1), not again on its mirror (1,0), and moves one label
      assertArrayEquals(new int[] { 0, 0, 0, 1 }, (int[]) round(0).get(ERoundResult.advises));
      assertArrayEquals(new int[] { 2, 2 },
            finalPreferences(3).getHesitantLinguisticValuation(0, 1).getCoveredLabels());
      assertTrue(consensus() >= 0.95f);
   }

   @Test void expertBelowTheTopLabelRisesToIt() {
      //group feedback advises only cells above the diagonal: (0,1) has to rise
      run(0.99f, 0.99f, 10, hlpr(4, 2, 2), hlpr(4, 2, 2), hlpr(4, 2, 2), hlpr(3, 2, 2));
      // The agreeing experts hold s4 at (0,1) and expert 3 holds s3. With mu at 0.99, the final
      // check needs expert 3 to reach s4 exactly.
      assertTrue((Float) model.getResult().get(EResultElements.initial_consensus_degree) < 0.99f);
      assertArrayEquals(new int[] { 4, 4 },
            finalPreferences(3).getHesitantLinguisticValuation(0, 1).getCoveredLabels());
      assertTrue(consensus() >= 0.99f);
   }

   @Test void stopsAtMuOrAfterMaxRounds() {
      // Three identical experts meet mu at once. No feedback round runs, yet round 0 is still
      // recorded with no advice, and the preferences stay as given.
      run(0.9f, 0.8f, 10, hlpr(3, 1, 2), hlpr(3, 1, 2), hlpr(3, 1, 2));
      assertEquals(0, model.getResult().get(EResultElements.number_of_rounds_required));
      assertNull(round(0).get(ERoundResult.advises));
      assertArrayEquals(new int[] { 3, 3 },
            finalPreferences(0).getHesitantLinguisticValuation(0, 1).getCoveredLabels());

      // A second run on the same model and configuration, so the counts below also show that the
      // earlier run's rounds were replaced. h_max 1 stops it after one round, still below mu.
      run(0.99f, 0.8f, 1, hlpr(4, 4, 4), hlpr(0, 0, 0), hlpr(4, 0, 2));
      assertEquals(1, model.getResult().get(EResultElements.number_of_rounds_required));
      assertEquals(1, model.getRoundsResults().size());
      assertTrue(consensus() < 0.99f);
   }

   @Test void resultsHoldEveryRoundAndTheFinalPreferences() {
      run(0.9f, 0.8f, 10, hlpr(4, 4, 3), hlpr(4, 3, 3), hlpr(0, 0, 1), hlpr(1, 0, 1));
      // More than one round is needed, so the loop can show that later rounds leave the
      // preferences saved by earlier rounds unchanged.
      assertTrue(model.getRoundsResults().size() > 1);
      Structure[] last = null;
      for (Map<ERoundResult, Object> round : model.getRoundsResults()) {
         for (ERoundResult element : ERoundResult.values()) {
            assertNotNull(round.get(element), element.name());
         }
         //saved preferences stay as they were in their round
         last = (Structure[]) round.get(ERoundResult.preferences_after);
         for (int e = 0; e < 4; e++) {
            // Compares each stored visualization with the stored structures; a structure shared
            // with a later round and then changed would no longer match its snapshot.
            assertArrayEquals(((Float[][][]) round.get(ERoundResult.visualization_after))[e],
                  last[e].obtainVisualizeValues());
         }
      }
      // The result map holds exactly one entry per EResultElements constant.
      assertEquals(EResultElements.values().length, model.getResult().size());
      // The last round's preferences_after must equal what the model wrote back into the
      // configuration.
      for (int e = 0; e < 4; e++) {
         assertArrayEquals(last[e].obtainVisualizeValues(), finalPreferences(e).obtainVisualizeValues());
      }
   }
}
