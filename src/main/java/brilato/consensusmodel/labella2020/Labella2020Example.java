/*
 * Runs the Labella2020 model on a fixed problem and prints what it records. Five experts give 3x3
 * HLPRs over five labels, built by small helpers that set each upper cell together with its
 * reciprocal. The collective is appended as the last preference, which is where run expects it.
 * After the run, the code walks roundsResults and prints each round's consensus degrees, its
 * clusters as expert names and its advice per expert, then every result element.
 */
package brilato.consensusmodel.labella2020;

import brilato.consensusmodel.Configuration;
import brilato.consensusmodel.cluster.ClusterHLPR;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.hlpr.HLPR;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import brilato.structure.Structure;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Example that stands in for the host program: builds a problem, runs Labella2020 and prints it
 */
public class Labella2020Example {

   /**
    * Five labels, so positions run 0..4 and label 2 is the middle; every HLPR cell starts there.
    */
   public static final FuzzySet DOMAIN = new FuzzySet("none", "low", "medium", "high", "perfect");

   @SuppressWarnings("unchecked")
   public static void main(String[] args) {
      String[] experts = { "e1", "e2", "e3", "e4", "e5" };
      String[] alternatives = { "x1", "x2", "x3" };
      // One slot more than there are experts, to hold the collective.
      Structure[] preferences = new Structure[experts.length + 1];
      // The arguments fill cells (0,1), (0,2) and (1,2). e1 sets (0,1) to label 3, so (1,0) gets
      // label 1.
      preferences[0] = hlpr(label(3), unary(EUnaryRelationType.AtLeast, 3), between(2, 3));
      preferences[1] = hlpr(between(3, 4), label(4), label(3));
      preferences[2] = hlpr(label(1), unary(EUnaryRelationType.AtMost, 1), between(0, 1));
      preferences[3] = hlpr(unary(EUnaryRelationType.LowerThan, 2), label(0), label(2));
      preferences[4] = hlpr(label(3), unary(EUnaryRelationType.GreaterThan, 2), label(1));
      // Arrays.copyOf passes only the five expert HLPRs and leaves out the still-empty collective
      // slot. The HLPR the call is made on supplies only its domain.
      preferences[experts.length] = preferences[0].groupPreferences(experts.length, alternatives.length,
            1, Arrays.copyOf(preferences, experts.length));

      // Parameters are stored by name for the model to read.
      Configuration configuration = new Configuration();
      configuration.setValue("mu", 0.85f);
      configuration.setValue("delta", 0.75f);
      configuration.setValue("h_max", 10);
      configuration.setValue("epsilon", 0.05f);
      configuration.setValue("alpha", 1f);
      configuration.setValue("beta", 1f);

      Labella2020 model = new Labella2020();
      model.run(experts, alternatives, preferences, configuration);

      for (Map<ERoundResult, Object> round : model.getRoundsResults()) {
         System.out.println("Round " + round.get(ERoundResult.round) + ": consensus "
               + round.get(ERoundResult.consensus_degree_before) + " -> "
               + round.get(ERoundResult.consensus_degree_after));
         StringJoiner clusters = new StringJoiner(" ", "  clusters: ", "");
         // Each round entry must hold a List of ClusterHLPR under clusters; a missing entry makes
         // this loop throw NullPointerException.
         for (ClusterHLPR cluster : (List<ClusterHLPR>) round.get(ERoundResult.clusters)) {
            StringJoiner names = new StringJoiner(", ", "{", "}");
            cluster.getExperts().forEach(e -> names.add(experts[e]));
            clusters.add(names.toString());
         }
         System.out.println(clusters);
         int[] advises = (int[]) round.get(ERoundResult.advises);
         StringJoiner advice = new StringJoiner(" ", "  advice: ", "");
         // The null check in the loop condition skips the loop when a round records no advice.
         // Otherwise advises needs one entry per expert.
         for (int e = 0; advises != null && e < experts.length; e++) {
            advice.add(experts[e] + "=" + advises[e]);
         }
         System.out.println(advises == null ? "  advice: none" : advice);
      }
      for (EResultElements element : EResultElements.values()) {
         System.out.println(element + ": " + model.getResult().get(element));
      }
   }

   /**
    * HLPR with the given upper cells (0,1), (0,2), (1,2)
    */
   private static HLPR hlpr(HesitantLinguisticValuation v01, HesitantLinguisticValuation v02,
                            HesitantLinguisticValuation v12) {
      HLPR hlpr = new HLPR(DOMAIN, 3);
      hlpr.setValueSymmetrically(0, 1, v01);
      hlpr.setValueSymmetrically(0, 2, v02);
      hlpr.setValueSymmetrically(1, 2, v12);
      return hlpr;
   }

   /**
    * Public, so the tests build valuations on the same domain.
    */
   public static HesitantLinguisticValuation label(int pos) {
      HesitantLinguisticValuation valuation = new HesitantLinguisticValuation(DOMAIN);
      valuation.setLabel(pos);
      return valuation;
   }

   public static HesitantLinguisticValuation unary(EUnaryRelationType relation, int pos) {
      HesitantLinguisticValuation valuation = new HesitantLinguisticValuation(DOMAIN);
      valuation.setUnaryRelation(relation, pos);
      return valuation;
   }

   public static HesitantLinguisticValuation between(int lower, int upper) {
      HesitantLinguisticValuation valuation = new HesitantLinguisticValuation(DOMAIN);
      valuation.setBinaryRelation(lower, upper);
      return valuation;
   }
}
