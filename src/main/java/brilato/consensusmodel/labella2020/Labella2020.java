/*
 * Runs an iterative consensus process over hesitant linguistic preference relations, where the
 * expert relations fill every slot of the working array except the last, which holds their
 * collective. obtainConfigurationValues reads the parameters and builds the working copy.
 * preFirstSaveRoundResults clusters the experts, weights the clusters and measures the first
 * consensus degree. Each consensusRound rebuilds consensus and a trapezoidal collective from the
 * weighted cluster centroids. Below the threshold it advises whole clusters or single experts,
 * edits their valuations one label at a time and clusters again. All methods share state through
 * fields, so each step must run after the step that fills the fields it reads.
 */
package brilato.consensusmodel.labella2020;

import brilato.cm.CM;
import brilato.consensusmodel.ConsensusEngine;
import brilato.consensusmodel.ConsensusModel;
import brilato.consensusmodel.EChangeType;
import brilato.consensusmodel.cluster.ClusterHLPR;
import brilato.consensusmodel.clustering.FuzzyCMeansHLPR;
import brilato.consensusmodel.definition.EResultElements;
import brilato.consensusmodel.definition.ERoundResult;
import brilato.domain.fuzzyset.FuzzySet;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.domain.fuzzyset.labelset.LabelSet;
import brilato.hlpr.HLPR;
import brilato.hlpr.valuation.EUnaryRelationType;
import brilato.hlpr.valuation.HesitantLinguisticValuation;
import brilato.pr.PR;
import brilato.structure.Structure;
import brilato.structure.pair.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Clase que implementa el modelo de consenso de Labella et al. (2020)
 */
public class Labella2020 extends ConsensusModel {

   /**
    * Stored in the result under consensus_model.
    */
   private static final String CONSENSUS_MODEL_NAME = "Labella et al. (2020)";

   private static final int CHANGE_DEGREE = 1;

   /**
    * Configuration keys: mu is the consensus threshold, delta chooses group or individual
    * feedback, h_max limits the rounds, epsilon is the tolerance on defuzzified differences, and
    * alpha and beta are exponents in the cluster weights.
    */
   private static final String MU = "mu";

   private static final String DELTA = "delta";

   private static final String MAX_ROUNDS = "h_max";

   private static final String EPSILON = "epsilon";

   private static final String ALPHA = "alpha";

   private static final String BETA = "beta";

   /**
    * One trapezoidal matrix per expert, indexed by expert position, rebuilt on every
    * computeConsensusDegree call; the diagonal is converted too.
    */
   private ArrayList<TrapezoidalFunction[][]> trapezoidalPreferences;

   /**
    * One proximity matrix per cluster, in the same order as postClusters; each cell is the
    * similarity between that cluster's centroid and the collective.
    */
   private ArrayList<Float[][]> proximityMatrices;

   //<Pair(int e1, int e2),Float[m][m]>
   //Pair(e1,e2) con e1<e2
   private Map<Pair<Integer, Integer>, Float[][]> similarityMatrices; //complete matrix

   /**
    * Clones of the expert slots of preferencesAux without the collective, used as clustering
    * input; refreshed after every batch of changes.
    */
   private HLPR[] preferencesWithoutCollective;

   /**
    * Working relations that advice edits in place: expert slots first, the collective at the last
    * index.
    */
   private Structure[] preferencesAux;

   /**
    * Clusters of the current round; cluster ids are also used as list indexes
    * (postClusters.get(id)), so an id must equal its position in this list.
    */
   private List<ClusterHLPR> postClusters;

   /**
    * Cohesion per cluster id, used as the A term of the cluster weights.
    */
   private Map<Integer, Double> clustersCohesion;

   /**
    * Normalised cluster weights keyed by cluster id; they sum to one whenever at least one cluster
    * is non-empty.
    */
   private Map<Integer, Double> weights;

   //state variables

   private CM cm;

   /**
    * Consensus degree of each alternative, derived from cm.
    */
   private Float[] consensusAlternatives;

   /**
    * Trapezoidal collective: off the diagonal the weighted sum of cluster centroids, on the
    * diagonal the middle label.
    */
   private TrapezoidalFunction[][] collective;

   /**
    * Advice count per expert; null from the start of consensusRound until a feedback branch fills
    * it, so it stays null in a round that gives no advice.
    */
   private int[] advises;

   /**
    * Number of Increase or Decrease directions set in the current round; reset when a change
    * matrix is created and used to size the list of step amounts in makeChanges.
    */
   private int numberOfChanges;

   //Configuration parameters
   private Integer h_max;

   /**
    * Number of rounds that gave advice; only incremented when the consensus degree was below mu.
    */
   private Integer round;

   /**
    * Overall consensus degree, rounded to four decimals.
    */
   private Float cr;

   /**
    * Consensus below this value sends feedback to clusters instead of to individual experts.
    */
   private Float delta;

   private Float mu;

   /**
    * Differences within plus or minus epsilon produce no change.
    */
   private Float epsilon;

   /**
    * Exponent on cohesion in the cluster weight.
    */
   private Float alpha;

   /**
    * Exponent on cluster size in the cluster weight.
    */
   private Float beta;

   /**
    * Constructor
    **/
   public Labella2020() {
   }

   /**
    * Nothing is set here; all parameters are read in obtainConfigurationValues.
    */
   @Override protected void setModelConfiguration() {
   }

   /**
    * Reads the parameters as boxed types; a value stored under another type makes the cast throw
    * ClassCastException.
    */
   @Override protected void obtainConfigurationValues() {
      this.mu = (Float) configuration.getValue(MU);
      this.delta = (Float) configuration.getValue(DELTA);
      this.h_max = (Integer) configuration.getValue(MAX_ROUNDS);
      this.epsilon = (Float) configuration.getValue(EPSILON);
      this.alpha = (Float) configuration.getValue(ALPHA);
      this.beta = (Float) configuration.getValue(BETA);

      // The last input slot is skipped when grouping, so the collective is recomputed from the
      // expert slots rather than taken from the input.
      this.preferencesAux = clonePreferencesUnion(preferences,
         preferences[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria,
            Arrays.copyOfRange(preferences, 0, preferences.length - 1))); //preferencia colectiva

      // One slot per expert, since the collective is left out.
      this.preferencesWithoutCollective =
            new HLPR[preferences.length - 1];
      this.postClusters = new LinkedList<>();

      this.round = 0;
      this.numberOfChanges = 0;

      this.advises = null;

      // Must follow building preferencesAux, because it clones from it.
      computePreferencesWithoutCollective();
      initializeAdvises();
   }

   /**
    * Clones each expert relation so that later edits to preferencesAux do not alter the clustering
    * input; a failed clone prints the trace and leaves that slot unchanged (null on the first
    * call).
    */
   private void computePreferencesWithoutCollective() {
      for (int i = 0; i < (preferences.length - 1); i++) {
         try {
            this.preferencesWithoutCollective[i] = (HLPR) preferencesAux[i].clone();
         } catch (CloneNotSupportedException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Starts every expert with zero advice.
    */
   private void initializeAdvises() {
      this.advises = new int[experts.length];
      for (int i = 0; i < this.advises.length; i++) {
         advises[i] = 0;
      }
   }

   /**
    * Builds the baseline round: initial clusters, their weights and the consensus degree. It saves
    * this as round 1 together with the clusters, and records the initial degree, the round limit,
    * the threshold and the model name in the result.
    */
   @Override protected void preFirstSaveRoundResults() {

      // A separate copy with its own collective, passed to the saved round results.
      Structure[] auxPreferences = clonePreferencesUnion(preferencesAux,
         preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria,
            Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1))); //preferencia colectiva

      this.postClusters =
            generateClusters(alternatives, experts, preferencesWithoutCollective, 1f); //se calcula el clustering inicial

      // Must come after clustering, because envelopes, cohesion and weights are all read from
      // postClusters.
      computeClustersWeights(); //se calculan los pesos de los clusters

      computeConsensusDegree(); //se calcula el consensus degree

      preSaveRoundResult(1, auxPreferences, obtainVisualizeValues(), this.cr);

      // Attaching the clusters to the saved round lets the next generateClusters call start from
      // them.
      this.roundsResults.get(roundsResults.size() - 1).put(ERoundResult.clusters, postClusters);

      this.result.put(EResultElements.initial_consensus_degree, cr);
      this.result.put(EResultElements.maxround, this.h_max);
      this.result.put(EResultElements.consensus_threshold, this.mu);
      this.result.put(EResultElements.consensus_model, CONSENSUS_MODEL_NAME);
   }

   /* Generate clusters (apply clustering technique) from preferences matrix, returns clusters list.
   Reuses the clusters of the last saved round, if any */
   @SuppressWarnings("unchecked")
   public List<ClusterHLPR> generateClusters(String[] alternatives, String[] experts,
                                                    HLPR[] preferencesWithoutCollective,
                                                    float clusterAccuracyThreshold) {
      // Previous clusters come from the last saved round; when no round has been saved, null is
      // passed and clustering starts from nothing.
      List<ClusterHLPR> previousClusters = roundsResults.isEmpty() ? null
            : (List<ClusterHLPR>) roundsResults.get(roundsResults.size() - 1).get(ERoundResult.clusters);
      return FuzzyCMeansHLPR
            .doClusteringFuzzyCMeansClusterForEachAlternative(alternatives, experts,
                  preferencesWithoutCollective, previousClusters, clusterAccuracyThreshold);
   }

   /**
    * Envelopes feed cohesion and cohesion feeds the weights; computeWeights reads clustersCohesion
    * from the field, so the assignment on the next line must come first.
    */
   private void computeClustersWeights() {
      Map<Integer, ArrayList<TrapezoidalFunction>[][]> clustersEnvelopes =
            computeFuzzyEnvelopes();
      this.clustersCohesion = computeCohesion(clustersEnvelopes);
      this.weights = computeWeights();
   }

   /**
    * Empty clusters are mapped to null so that computeCohesion can give them zero cohesion without
    * reading envelopes.
    */
   private Map<Integer, ArrayList<TrapezoidalFunction>[][]> computeFuzzyEnvelopes() {
      Map<Integer, ArrayList<TrapezoidalFunction>[][]> clustersEnvelopes = new HashMap<>();
      ArrayList<TrapezoidalFunction>[][] envelopes;
      for (ClusterHLPR cluster : postClusters) {
         if (cluster.getSize() != 0) {
            envelopes = computeFuzzyEnvelopesCluster(cluster.getPreferences());
         } else {
            envelopes = null;
         }
         clustersEnvelopes.put(cluster.getId(), envelopes);
      }
      return clustersEnvelopes;
   }

   /**
    * For each off-diagonal cell, collects one trapezoidal envelope per expert in the cluster, in
    * the key-set order of the map; diagonal cells stay null.
    */
   private ArrayList<TrapezoidalFunction>[][] computeFuzzyEnvelopesCluster(
         Map<Integer, PR> preferences) {
      ArrayList<TrapezoidalFunction>[][] envelopes =
            new ArrayList[numberOfAlternatives][numberOfAlternatives];
      ArrayList<TrapezoidalFunction> fuzzyEnvelopes;
      HesitantLinguisticValuation cle;
      for (int i = 0; i < numberOfAlternatives; i++) {
         for (int j = 0; j < numberOfAlternatives; j++) {
            if (i != j) {
               fuzzyEnvelopes = new ArrayList<>();
               for (Integer expertId : preferences.keySet()) {
                  cle = ((HLPR) (preferences.get(expertId))).getHesitantLinguisticValuation(i, j);
                  fuzzyEnvelopes.add(
                        ConsensusEngine.calculateFuzzyEnvelope(cle.getDomain(), cle));
                  //f_ij^k
               }
               envelopes[i][j] = fuzzyEnvelopes;
            }
         }
      }
      return envelopes;
   }

   /**
    * For each cluster it fills the upper triangle of a shared matrix: an empty cluster gives 0, a
    * one-member cluster gives 1, and otherwise the pairwise envelope cohesion is used. Reusing the
    * matrix across clusters works because every upper cell is rewritten before
    * computeCohesionCluster reads it.
    */
   private Map<Integer, Double> computeCohesion(
         Map<Integer, ArrayList<TrapezoidalFunction>[][]> clustersEnvelopes) {
      Map<Integer, Double> cohesion_cluster = new HashMap<>();
      ArrayList<TrapezoidalFunction> envelopes_pair;
      Double[][] cohesion_distance_pairs = new Double[numberOfAlternatives][numberOfAlternatives];

      //for each cluster
      for (int cluster : clustersEnvelopes.keySet()) {

         //compute the cohesion for each pair of alternatives
         for (int i = 0; i < numberOfAlternatives - 1; i++) {
            for (int j = i + 1; j < numberOfAlternatives; j++) {
               //case empty
               if (clustersEnvelopes.get(cluster) == null) {
                  cohesion_distance_pairs[i][j] = 0.0;
                  //case individual
               } else if (postClusters.get(cluster).getSize() == 1) {
                  cohesion_distance_pairs[i][j] = 1.0;
               } else {
                  envelopes_pair = clustersEnvelopes.get(cluster)[i][j];
                  cohesion_distance_pairs[i][j] =
                        computeDistanceCohesionPairAlternatives(envelopes_pair);
               }
            }
         }

         //compute the cohesion cluster
         cohesion_cluster.put(cluster, computeCohesionCluster(cohesion_distance_pairs));
      }
      return cohesion_cluster;
   }

   /**
    * Average of the cohesion values of every pair of envelopes
    *
    * @param envelopes
    * @return
    */
   private double computeDistanceCohesionPairAlternatives(
         ArrayList<TrapezoidalFunction> envelopes) {
      // pairEnvelopes is reused as a two-element list: slot 0 holds envelope i, and slot 1 is
      // added and removed for each j.
      ArrayList<TrapezoidalFunction> pairEnvelopes = new ArrayList<>();
      ArrayList<Double> cohesionValuesPairEnvelopes = new ArrayList<>();
      double numerator;

      if (envelopes == null) {
         return 0.0;
      }

      // Visits every unordered pair once; with three envelopes the pairs are (0,1), (0,2) and
      // (1,2), giving an average of three values. Fewer than two envelopes gives 0/0, which is
      // NaN; one-member clusters are caught before this in computeCohesion.
      for (int i = 0; i < (envelopes.size() - 1); i++) {
         pairEnvelopes.clear();
         pairEnvelopes.add(envelopes.get(i));
         for (int j = i + 1; j < envelopes.size(); j++) {
            pairEnvelopes.add(envelopes.get(j));
            numerator = computeCohesionNumerator(pairEnvelopes);
            // remove(1) removes by index, leaving only envelope i for the next j.
            pairEnvelopes.remove(1);
            cohesionValuesPairEnvelopes.add(numerator);
         }
      }
      return cohesionValuesPairEnvelopes.stream().mapToDouble((value) -> value).sum()
            / cohesionValuesPairEnvelopes.size();
   }

   /**
    * Cohesion is one minus the width of the combined support, from the smallest left end a to the
    * largest right end d. For supports 0.1–0.4 and 0.3–0.6: m = 0.1, M = 0.6, giving 1 − 0.5 =
    * 0.5.
    */
   private double computeCohesionNumerator(ArrayList<TrapezoidalFunction> envelopes_pair) {
      double m = computem(envelopes_pair);
      double M = computeM(envelopes_pair);
      return 1 - Math.abs(M - m);
   }

   /**
    * Starting at Double.MAX_VALUE lets the first envelope's a replace it.
    */
   private double computem(ArrayList<TrapezoidalFunction> envelopes_pair) {
      double min = Double.MAX_VALUE;
      for (TrapezoidalFunction envelope : envelopes_pair) {
         if (envelope.getA() < min) {
            min = envelope.getA();
         }
      }
      return min;
   }

   /**
    * Largest right end d over the given envelopes.
    */
   private double computeM(ArrayList<TrapezoidalFunction> envelopes_pair) {
      double max = Double.MIN_VALUE;
      for (TrapezoidalFunction envelope : envelopes_pair) {
         if (envelope.getD() > max) {
            max = envelope.getD();
         }
      }
      return max;
   }

   /**
    * Average over the n(n−1)/2 upper-triangle pairs; with 4 alternatives the sum is divided by 6.
    */
   private Double computeCohesionCluster(Double[][] cohesion_pairs) {
      double clusterCohesion = 0.0;
      //compute the sum of the cohesion of all pair of alternatives
      for (int i = 0; i < (numberOfAlternatives - 1); i++) {
         for (int j = i + 1; j < numberOfAlternatives; j++) {
            clusterCohesion += cohesion_pairs[i][j];
         }
      }
      //compute the cohesion cluster
      return clusterCohesion
            / (numberOfAlternatives * (numberOfAlternatives - 1) / 2.0);
   }

   /**
    * Each non-empty cluster gets sigma = sqrt(A^alpha · size^beta). For example, A = 0.8, size = 4
    * and alpha = beta = 1 give sqrt(3.2) ≈ 1.789. Empty clusters get 0 and add nothing to the
    * total used for normalisation.
    */
   private Map<Integer, Double> computeWeights() {
      double A, sigma, acumSigma = 0.0, size;
      Map<Integer, Double> nonNormalizedWeights = new HashMap<>();
      //for each cluster
      for (Integer clusterId : this.clustersCohesion.keySet()) {
         size = postClusters.get(clusterId).getSize();
         //compute < sigma_c > of cluster c
         if (size == 0.0) {
            nonNormalizedWeights.put(clusterId, 0.0);
         } else {
            A = this.clustersCohesion.get(clusterId);
            sigma = Math.sqrt(Math.pow(A, alpha) * Math.pow(size, beta));
            nonNormalizedWeights.put(clusterId, sigma);
            acumSigma += sigma;
         }
      }
      //normalize weights
      return normalizeWeights(nonNormalizedWeights, acumSigma);
   }

   /**
    * Divides each raw weight by the total; if every cluster is empty the total is 0 and each
    * weight becomes NaN. The weights field is replaced here and the same map is returned.
    */
   private Map<Integer, Double> normalizeWeights(Map<Integer, Double> nonNormalizedWeights,
                                                 double acumSigma) {
      List<Double> weight_clusters = new ArrayList<>();
      weights = new HashMap<>();

      //normalized weight_c (called weight_cluster)
      for (Integer clusterId : nonNormalizedWeights.keySet()) {
         weights.put(clusterId, nonNormalizedWeights.get(clusterId) / acumSigma);
         weight_clusters.add(clusterId, weights.get(clusterId));
      }

      return weights;
   }

   /**
    * The order is required: each step reads the field set by the step before it. The collective
    * slot is refreshed last, from the current expert values.
    */
   private void computeConsensusDegree() {
      transformValuationIntoTrapezoidalFunctions();
      computeSimilarityMatrices();
      computeConsensusMatrix();
      computeConsensusAlternatives();
      computeOverallConsensusDegree();
      computeCollective();
   }

   /**
    * The last slot is excluded, so list index equals expert index; diagonal cells are converted as
    * well.
    */
   private void transformValuationIntoTrapezoidalFunctions() {

      Structure[] auxPreferences =
            Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1);

      this.trapezoidalPreferences = new ArrayList<>();

      TrapezoidalFunction[][] trapezoidalMatrix;

      for (Structure hlpr : auxPreferences) {

         trapezoidalMatrix = new TrapezoidalFunction[numberOfAlternatives][numberOfAlternatives];
         for (int i = 0; i < numberOfAlternatives; i++) {
            for (int j = 0; j < numberOfAlternatives; j++) {
               trapezoidalMatrix[i][j] = ConsensusEngine
                     .calculateFuzzyEnvelope((FuzzySet) hlpr.getDomain(),
                           (HesitantLinguisticValuation) hlpr.getValue(i, j));
            }
         }

         trapezoidalPreferences.add(trapezoidalMatrix);
      }
   }

   /**
    * For each expert pair (i, t) with i < t it fills only cells l < k and mirrors them, leaving
    * the diagonal null. n experts give n(n−1)/2 matrices, kept in insertion order.
    */
   private void computeSimilarityMatrices() {
      Float[][] similarityMatrix;
      Pair<Integer, Integer> pairExperts;
      Float similarityValue;
      this.similarityMatrices = new LinkedHashMap<>();

      //similarity sim(Xl,Xk) for each expert pair
      for (int i = 0; i < numberOfExperts - 1; i++) {

         for (int t = i + 1; t < numberOfExperts; t++) {

            similarityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];

            pairExperts = new Pair(i, t);

            for (int l = 0; l < numberOfAlternatives - 1; l++) {
               for (int k = l + 1; k < numberOfAlternatives; k++) {

                  similarityValue = computeSimilarity(trapezoidalPreferences.get(i)[l][k],
                        trapezoidalPreferences.get(t)[l][k]);
                  similarityMatrix[l][k] = similarityValue;
                  similarityMatrix[k][l] = similarityValue;
               }
            }
            this.similarityMatrices.put(pairExperts, similarityMatrix);
         }
      }
   }

   /**
    * @param trp1
    * @param trp2
    * @return similarity sim between two trapezoidal functions
    */
   private Float computeSimilarity(TrapezoidalFunction trp1, TrapezoidalFunction trp2) {
      // Similarity is one minus the trapezoid distance computed with argument 1.
      return (float) (1 - trp1.distance(trp2, 1));
   }

   /**
    * Each off-diagonal cell is the mean similarity over all expert pairs; the diagonal is fixed at
    * 1. The list is cleared for every cell so that values do not carry over.
    */
   private void computeConsensusMatrix() {
      List<Float> sim = new LinkedList<>();
      this.cm = new CM(numberOfAlternatives);
      for (int l = 0; l < numberOfAlternatives; l++) {
         for (int k = 0; k < numberOfAlternatives; k++) {
            sim.clear();
            if (l != k) {
               for (Pair<Integer, Integer> pairExperts : similarityMatrices.keySet()) {
                  sim.add(similarityMatrices.get(pairExperts)[l][k]);
               }
               cm.setValue(l, k, aggregateSIMValues(sim));
            } else {
               cm.setValue(l, k, 1F);
            }
         }
      }
   }

   /**
    * Plain arithmetic mean; an empty list, as happens with a single expert, yields 0/0, which is
    * NaN.
    */
   private Float aggregateSIMValues(List<Float> sim) {
      Float arithmeticMean = 0F;

      for (Float simValue : sim) {
         arithmeticMean += simValue;
      }

      return arithmeticMean / sim.size();
   }

   private void computeConsensusAlternatives() {
      this.consensusAlternatives =
            ConsensusEngine.computeAlternativesConsensus(this.numberOfAlternatives, this.cm);
   }

   /**
    * Overall consensus degree, rounded to four decimals
    */
   private void computeOverallConsensusDegree() {
      // Rounding to four decimals: 0.83456 becomes 8345.6, rounds to 8346, then 0.8346.
      this.cr =
            Math.round(ConsensusEngine.consensusBasedOnAlternativesConsensus(this.numberOfAlternatives,
                  this.consensusAlternatives) * 10000f) / 10000f;
   }

   /**
    * Overwrites the last slot so that saving and visualisation see the collective of the edited
    * expert values.
    */
   private void computeCollective() {
      this.preferencesAux[preferencesAux.length - 1] = preferencesAux[0].groupPreferences(
         numberOfExperts, numberOfAlternatives, numberOfCriteria,
         Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1)); //colectiva
   }

   /**
    * Labels the saved round as one more than the number of advice rounds already done, and
    * attaches the clusters for the next reclustering.
    */
   @Override protected void preSaveRoundResults() {

      this.preSaveRoundResult(round + 1, preferencesAux, obtainVisualizeValues(),
         this.cr); //colectiva
      this.roundsResults.get(roundsResults.size() - 1).put(ERoundResult.clusters, postClusters);
   }

   /**
    * Advice is given only when cr < mu, and delta picks its kind. With mu = 0.85 and delta = 0.7:
    * cr = 0.6 advises clusters, cr = 0.78 advises individual experts, and cr = 0.9 changes nothing
    * and leaves round unchanged.
    */
   @Override protected void consensusRound() {
      this.advises = null;
      computeConsensusDegree();
      // Must run before either feedback branch, since proximities and change directions compare
      // against this collective; it uses the weights from the previous clustering.
      computeTrapezoidalCollective();
      if (this.cr < this.mu) {
         if (this.cr < this.delta) {
            //Feedback grupo
            groupAdviceGeneration();
         } else {
            //Feedback individual
            individualAdviceGeneration();
         }
         // Refreshes the clustering input from the edited preferences before reclustering from the
         // previous clusters.
         computePreferencesWithoutCollective();
         this.postClusters = generateClusters(alternatives, experts, this.preferencesWithoutCollective,
            2f); //se calcula el clustering a partir del anterior
         computeClustersWeights(); //se calculan los pesos de los clusters
         this.round++;
      }
   }

   /**
    * Proximities must exist before identifyChangesToDoByGroup reads them.
    */
   private void groupAdviceGeneration() {
      computeProximityMatrices(); //Se calculan las proximidades
      computeGroupChanges();
   }

   /**
    * Collective preference as the weighted sum of the cluster centroids
    */
   private void computeTrapezoidalCollective() {

      // Each off-diagonal cell starts at the zero trapezoid and adds weight times centroid for
      // every cluster. For example, weights 0.6 and 0.4 with centroid left ends 0.2 and 0.5 give a
      // left end of 0.32.
      this.collective = new TrapezoidalFunction[numberOfAlternatives][numberOfAlternatives];
      TrapezoidalFunction envelope, weightedEnvelope;

      for (int l = 0; l < numberOfAlternatives; l++) {
         for (int k = 0; k < numberOfAlternatives; k++) {

            if (l != k) {
               //initialize collective
               this.collective[l][k] = new TrapezoidalFunction(new double[] { 0, 0, 0, 0 });
               for (ClusterHLPR cluster : postClusters) {
                  //compute envelope centroid
                  envelope = cluster.getCentroid()[l][k];
                  //affect weight
                  weightedEnvelope = envelope.multiplicationScalar(weights.get(cluster.getId()));
                  //addition
                  this.collective[l][k] = this.collective[l][k].addition(weightedEnvelope);
               }
            } else {
               // Diagonal cells take the middle label of the first cluster's label set; e.g.
               // cardinality 7 gives index 3, (7-1)/2.
               LabelSet labels = postClusters.get(0).getDomain().getLabelSet();
               collective[l][k] = labels
                     .getLabel((labels.getCardinality() - 1) / 2).getSemantic();
            }

         }
      }
   }

   /**
    * Uses the collective of this round, so computeTrapezoidalCollective must have run first.
    */
   private void computeProximityMatrices() {

      this.proximityMatrices = new ArrayList<>();

      Float[][] proximityMatrix;

      for (int i = 0; i < postClusters.size(); i++) {
         proximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
         for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
               proximityMatrix[l][k] = computeSimilarity(
                     postClusters.get(i).getCentroid()[l][k],
                     this.collective[l][k]);
            }
         }
         this.proximityMatrices.add(proximityMatrix);
      }
   }

   /**
    * Selects clusters and pairs, turns them into directions, applies the edits and counts advice
    * per expert, in that order.
    */
   private void computeGroupChanges() {
      List<Integer> clustersLessCohesion = getClustersWithLessCohesion();
      Map<Integer, List<Pair<Integer, Integer>>> changesToDo =
            identifyChangesToDoByGroup(clustersLessCohesion);
      EChangeType[][][] changesDirection = computeGroupChangesDirection(changesToDo);
      makeChanges(changesDirection);
      computeIndividualNumberOfAdvises(changesDirection);
   }

   /**
    * Returns every cluster id in the cohesion map, so every cluster is examined.
    */
   private List<Integer> getClustersWithLessCohesion() {
      List<Integer> clustersWithLessCohesion = new ArrayList<>();
      for (Integer cluster : this.clustersCohesion.keySet()) {
         clustersWithLessCohesion.add(cluster);
      }
      return clustersWithLessCohesion;
   }

   /**
    * Marks cell (alt, j) for a cluster when alt is below mu, j > alt and the cluster's proximity
    * is below the cluster average. For example, with alternative 2 below mu, pair (2,0) is never
    * taken, and pair (0,2) is taken only if alternative 0 is also below mu. The cluster id is used
    * as the index into proximityMatrices.
    */
   private Map<Integer, List<Pair<Integer, Integer>>> identifyChangesToDoByGroup(
         List<Integer> clustersLessCohesion) {
      Map<Integer, List<Pair<Integer, Integer>>> changes = new HashMap<>();
      List<Integer> alternativesToChange = getAlternativesToChange();
      Float[][] overallProximityMatrix = computeOverallProximityValues();

      //for each cluster
      for (Integer cluster : clustersLessCohesion) {
         //for each pair l,k with cAl<<mu
         for (int alt : alternativesToChange) {
            for (int j = 0; j < numberOfAlternatives; j++) {
               //if cl[l][k]<prox[l][k]
               if (j > alt && proximityMatrices.get(cluster)[alt][j] < overallProximityMatrix[alt][j]) {
                  Pair<Integer, Integer> pair = new Pair(alt, j);
                  if (changes.get(cluster) == null) {
                     List<Pair<Integer, Integer>> pairsAlternatives = new LinkedList<>();
                     pairsAlternatives.add(pair);
                     changes.put(cluster, pairsAlternatives);
                  } else {
                     List<Pair<Integer, Integer>> pairsAlternatives = changes.get(cluster);
                     pairsAlternatives.add(pair);
                  }
               }
            }
         }
      }
      return changes;
   }

   /**
    * Only alternatives strictly below mu are selected.
    */
   private List<Integer> getAlternativesToChange() {
      List<Integer> alternativesToChange = new LinkedList<>();
      //alternatives with consensus below mu
      for (int l = 0; l < numberOfAlternatives; l++) {
         Float consensusAlternative = consensusAlternatives[l];
         if (consensusAlternative < mu) {
            alternativesToChange.add(l);
         }
      }
      return alternativesToChange;
   }

   /**
    * Each cell is the mean proximity over all clusters, empty ones included.
    */
   private Float[][] computeOverallProximityValues() {
      Float[][] overallProximityMatrix = new Float[numberOfAlternatives][numberOfAlternatives];
      //for each alternative pair li,lj
      for (int l = 0; l < numberOfAlternatives; l++) {
         for (int j = 0; j < numberOfAlternatives; j++) {
            float acum = 0;
            //sum cs[li,lj]
            for (int u = 0; u < postClusters.size(); u++) {
               Float[][] proximityMatrix = proximityMatrices.get(u);
               acum += proximityMatrix[l][j];
            }
            //average cs[li,lj]: prox[li,lj]
            overallProximityMatrix[l][j] = acum / postClusters.size();
         }
      }
      return overallProximityMatrix;
   }

   /**
    * Compares the defuzzified centroid with the collective: below −epsilon, every expert in the
    * cluster gets Increase; above epsilon, Decrease; within the band, the cell stays NotChange.
    * With epsilon 0.05, a centroid of 0.3 against a collective of 0.4 gives −0.1, so Increase.
    * Every expert direction adds one to numberOfChanges.
    */
   private EChangeType[][][] computeGroupChangesDirection(
         Map<Integer, List<Pair<Integer, Integer>>> groupsToChange) {
      // Also resets numberOfChanges to zero, so the count starts fresh.
      EChangeType[][][] result = initializeIndividualChanges();
      //for each cluster
      for (Integer group : groupsToChange.keySet()) {
         List<Pair<Integer, Integer>> pairAlternativesToChange = groupsToChange.get(group);
         //for each <alternative i,alternative j>, i<j
         for (Pair<Integer, Integer> pairAlternatives : pairAlternativesToChange) {
            int a1 = pairAlternatives.getLeft();
            int a2 = pairAlternatives.getRight();
            //difference between centroid and collective defuzzified values
            Float difference =
                  (float) (postClusters.get(group).getCentroid()[a1][a2]
                        .getSimpleDefuzzifiedValue()
                        - collective[a1][a2].getSimpleDefuzzifiedValue());
            //direction if < - epsilon
            if (difference < -epsilon) {
               //for each expert of cluster
               for (Integer exp : postClusters.get(group).getExperts()) {
                  result[exp][a1][a2] = EChangeType.Increase;
                  //count change
                  numberOfChanges++;
               }
            } else if (difference > epsilon) {
               //for each expert of cluster
               for (Integer exp : postClusters.get(group).getExperts()) {
                  result[exp][a1][a2] = EChangeType.Decrease;
                  //count change
                  numberOfChanges++;
               }
            }
         }
      }
      return result;
   }

   /**
    * Walks experts, then rows, then columns. Each directed cell takes the next amount from the
    * list sized by numberOfChanges, and an amount of zero skips that cell. setValueSymmetrically
    * writes the cell together with its mirror.
    */
   private void makeChanges(EChangeType[][][] changes) {
      //for each expert, select its changes
      EChangeType change;

      double[] changesToMake = getNChanges(numberOfChanges);
      float ch;
      int currentChange = 0;
      //for each l != k
      for (int i = 0; i < numberOfExperts; i++) {
         for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
               if (l != k) {
                  change = changes[i][l][k];
                  //make to change
                  if (change != EChangeType.NotChange) {
                     //execute changes on preferences
                     ch = (float) changesToMake[currentChange++];
                     //make if != 0
                     if (ch != 0) {
                        HesitantLinguisticValuation value =
                              (HesitantLinguisticValuation) this.preferencesAux[i].getValue(l, k);
                        if (change == EChangeType.Increase) {
                           value = increaseCase(i, l, k);
                        } else if (change == EChangeType.Decrease) {
                           value = decreaseCase(i, l, k);
                        }
                        ((HLPR) (this.preferencesAux[i])).setValueSymmetrically(l, k, value);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Edits the valuation object in place and returns it. A single label moves up one unless it is
    * already the last. A unary AtMost or LowerThan term whose new position passes
    * (cardinality+1)/2 becomes a single label; with 7 labels the threshold is 4, so a term at 4
    * becomes label 5. A GreaterThan term reaching the second-to-last position becomes the last
    * label; otherwise the term moves up one. A binary range loses its lower end, so [2,5] becomes
    * [3,5] and [4,5] becomes label 5.
    */
   private HesitantLinguisticValuation increaseCase(int i, int l, int k) {
      int posLabel;
      FuzzySet fuzzySet;
      HesitantLinguisticValuation hlv =
            (HesitantLinguisticValuation) this.preferencesAux[i].getValue(l, k);
      fuzzySet = hlv.getDomain();

      // label
      if (hlv.isPrimary()) {
         posLabel = fuzzySet.getLabelSet().getPos(hlv.getLabel());
         // The label is raised while the new position stays within the scale, up to the last
         // index.
         if (posLabel + 1 <= fuzzySet.getLabelSet().getCardinality() - 1) {
            hlv.setLabel(posLabel + 1);
         }
         // unary
      } else if (hlv.isUnary()) {
         int posTerm = fuzzySet.getLabelSet().getPos(hlv.getTerm());
         int cardinality = fuzzySet.getLabelSet().getCardinality();
         if (posTerm + 1 <= cardinality - 1) {
            if (((hlv.getUnaryRelation().equals(EUnaryRelationType.AtMost)) || (hlv.getUnaryRelation()
                  .equals(EUnaryRelationType.LowerThan))) && (
                  posTerm + 1 > (cardinality + 1) / 2)) {
               hlv.setLabel(posTerm + 1);
            } else if ((posTerm + 1 == cardinality - 1) && hlv.getUnaryRelation()
                  .equals(EUnaryRelationType.GreaterThan)) {
               hlv.setLabel(cardinality - 1);
            } else {
               hlv.setUnaryRelation(hlv.getUnaryRelation(), posTerm + 1);
            }
         }
         // binary
      } else {
         int posTerm1 = fuzzySet.getLabelSet().getPos(hlv.getLowerTerm());
         int posTerm2 = fuzzySet.getLabelSet().getPos(hlv.getUpperTerm());
         if (posTerm1 + 1 == posTerm2) {
            hlv.setLabel(posTerm2);
         } else if (posTerm1 + 1 < posTerm2) {
            hlv.setBinaryRelation(posTerm1 + 1, posTerm2);
         }
      }
      return hlv;
   }

   /**
    * Mirror of increaseCase. A label moves down one unless it is already at 0. An AtLeast or
    * GreaterThan term whose new position falls below (cardinality+1)/2 − 1 becomes a single label;
    * with 7 labels that bound is 3, so a term at 3 becomes label 2. A LowerThan term reaching 0
    * becomes label 0. A binary range loses its upper end, so [2,5] becomes [2,4] and [2,3] becomes
    * label 2.
    */
   private HesitantLinguisticValuation decreaseCase(int i, int l, int k) {

      int posLabel;
      FuzzySet fuzzySet;
      HesitantLinguisticValuation hlv =
            (HesitantLinguisticValuation) this.preferencesAux[i].getValue(l, k);
      fuzzySet = hlv.getDomain();

      // label
      if (hlv.isPrimary()) {
         posLabel = fuzzySet.getLabelSet().getPos(hlv.getLabel());
         if (posLabel - 1 >= 0) {
            hlv.setLabel(posLabel - 1);
         }
         // unary
      } else if (hlv.isUnary()) {
         int posTerm = fuzzySet.getLabelSet().getPos(hlv.getTerm());
         int cardinality = fuzzySet.getLabelSet().getCardinality();
         if (posTerm - 1 >= 0) {
            if (((hlv.getUnaryRelation().equals(EUnaryRelationType.AtLeast)) || (hlv.getUnaryRelation()
                  .equals(EUnaryRelationType.GreaterThan))) && (
                  posTerm - 1 < (cardinality + 1) / 2 - 1)) {
               hlv.setLabel(posTerm - 1);
            } else if ((posTerm - 1 == 0) && hlv.getUnaryRelation()
                  .equals(EUnaryRelationType.LowerThan)) {
               hlv.setLabel(0);
            } else {
               hlv.setUnaryRelation(hlv.getUnaryRelation(), posTerm - 1);
            }
         }
         // binary
      } else {
         int posTerm1 = fuzzySet.getLabelSet().getPos(hlv.getLowerTerm());
         int posTerm2 = fuzzySet.getLabelSet().getPos(hlv.getUpperTerm());
         if (posTerm2 - 1 == posTerm1) {
            hlv.setLabel(posTerm1);
         } else if (posTerm2 - 1 >= posTerm1) {
            hlv.setBinaryRelation(posTerm1, posTerm2 - 1);
         }
      }
      return hlv;
   }

   /**
    * Same proximity step as group advice, followed by per-expert selection.
    */
   private void individualAdviceGeneration() {
      computeProximityMatrices();
      computeIndividualChanges();
   }

   private void computeIndividualChanges() {
      Map<Integer, List<Pair<Integer, Integer>>> changesToDo = identifyChangesToDoByIndividual();
      EChangeType[][][] changesDirection = computeIndividualChangesDirection(changesToDo);
      makeChanges(changesDirection);
      computeIndividualNumberOfAdvises(changesDirection);
   }

   /**
    * Visits each expert in each cluster; the expert id indexes trapezoidalPreferences. Pairs are
    * collected per expert in visit order.
    */
   private Map<Integer, List<Pair<Integer, Integer>>> identifyChangesToDoByIndividual() {
      List<Integer> alternativesToChange = getAlternativesToChange();
      Float[][] overallProximityMatrix = computeOverallProximityValues();
      Map<Integer, List<Pair<Integer, Integer>>> expertsToChange = new HashMap<>();
      //for each cluster
      for (ClusterHLPR cluster : postClusters) {
         //for each expert
         for (int exp : cluster.getExperts()) {
            //for each pair l,k with cAl<<mu
            for (int alt : alternativesToChange) {
               for (int j = 0; j < numberOfAlternatives; j++) {
                  //sim(trapezoidalCollective,expert preference)<=prox
                  Float similarity = computeSimilarity(collective[alt][j],
                        trapezoidalPreferences.get(exp)[alt][j]);
                  // An expert is advised on a pair when their similarity to the collective is at
                  // most the average cluster proximity; off the diagonal, and a pair whose both
                  // alternatives are to change only once, from its upper cell.
                  if (j != alt && (j > alt || !alternativesToChange.contains(j))
                        && similarity <= overallProximityMatrix[alt][j]) {
                     if (expertsToChange.get(exp) == null) {
                        //change pair
                        List<Pair<Integer, Integer>> pairAlternativesToChangeByGroup =
                              new LinkedList<>();
                        pairAlternativesToChangeByGroup.add(new Pair(alt, j));
                        expertsToChange.put(exp, pairAlternativesToChangeByGroup);
                     } else {
                        expertsToChange.get(exp).add(new Pair(alt, j));
                     }
                  }
               }
            }
         }
      }
      return expertsToChange;
   }

   /**
    * Same rule as the group case, compared against the expert's own trapezoid; a difference within
    * the band is set to NotChange explicitly.
    */
   private EChangeType[][][] computeIndividualChangesDirection(
         Map<Integer, List<Pair<Integer, Integer>>> expertsToChange) {
      EChangeType[][][] result = initializeIndividualChanges();
      //for each expert
      for (Integer i : expertsToChange.keySet()) {
         List<Pair<Integer, Integer>> pairAlternativesToChange = expertsToChange.get(i);
         //for each <alternative l,alternative k>
         for (Pair<Integer, Integer> pairAlternatives : pairAlternativesToChange) {
            int l = pairAlternatives.getLeft();
            int k = pairAlternatives.getRight();
            //difference between expert and collective defuzzified values
            Float difference = (float) ((float) trapezoidalPreferences.get(i)[l][k]
                  .getSimpleDefuzzifiedValue() - collective[l][k].getSimpleDefuzzifiedValue());
            //direction if < - epsilon, increase
            if (difference < -epsilon) {
               result[i][l][k] = EChangeType.Increase;
               //count change
               numberOfChanges++;
            } else if (difference > epsilon) {
               //decrease
               result[i][l][k] = EChangeType.Decrease;
               //count change
               numberOfChanges++;
            } else if (-epsilon <= difference && difference <= epsilon) {
               //dont change
               result[i][l][k] = EChangeType.NotChange;
            }
         }
      }
      return result;
   }

   /**
    * Creates a changes matrix with no changes and resets the number of changes
    *
    * @return
    */
   private EChangeType[][][] initializeIndividualChanges() {
      // Every cell, including the diagonal, starts as NotChange, so makeChanges and the advice
      // count skip cells that were never selected.
      EChangeType[][][] result = new EChangeType[numberOfExperts][numberOfAlternatives][numberOfAlternatives];
      //for each expert
      for (int i = 0; i < numberOfExperts; i++) {
         for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
               result[i][l][k] = EChangeType.NotChange;
            }
         }
      }
      numberOfChanges = 0;
      return result;
   }

   /**
    * Counts the directed cells of each expert; Increase on (0,2) and Decrease on (1,3) give 2.
    * Cells skipped by a zero amount in makeChanges are still counted.
    */
   private void computeIndividualNumberOfAdvises(EChangeType[][][] changesDirection) {
      this.advises = new int[numberOfExperts];
      for (int i = 0; i < numberOfExperts; i++) {
         advises[i] = 0;
         for (int l = 0; l < numberOfAlternatives; l++) {
            for (int k = 0; k < numberOfAlternatives; k++) {
               if (changesDirection[i][l][k] != EChangeType.NotChange) {
                  advises[i] = advises[i] + 1;
               }
            }
         }
      }
   }

   /**
    * Recomputes consensus after the edits so that the saved degree and collective match the
    * changed preferences; the last slot is passed as the collective.
    */
   @Override protected void posSaveRoundResults() {
      computeConsensusDegree();
      this.posSaveRoundResult(preferencesAux, obtainVisualizeValues(), cr, advises,
         preferencesAux[preferencesAux.length - 1]);
   }

   /**
    * Continues while consensus is below mu and fewer than h_max advice rounds have run; with h_max
    * 10, the process stops once round reaches 10.
    */
   @Override protected boolean mustBeCarriedOutAnotherRound() {
      if ((this.cr < this.mu) && (round < h_max)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Rows 0 to n−1 hold the experts and row n holds a freshly grouped collective, so
    * auxPreferences must hold at least numberOfExperts + 1 entries.
    */
   @Override protected Float[][][] obtainVisualizeValues() {
      Structure[] auxPreferences = clonePreferencesUnion(preferencesAux,
         preferencesAux[0].groupPreferences(numberOfExperts, numberOfAlternatives, numberOfCriteria,
            Arrays.copyOfRange(preferencesAux, 0, preferencesAux.length - 1))); //preferencia colectiva

      Float preferencesGroupVisualization[][][] =
            new Float[numberOfExperts + 1][numberOfAlternatives][numberOfAlternatives];

      for (int i = 0; i < numberOfExperts + 1; i++) {
         preferencesGroupVisualization[i] = auxPreferences[i].obtainVisualizeValues();
      }
      return preferencesGroupVisualization;
   }

   /**
    * Writes the edited preferences back into the configuration and reports the advice-round count
    * and the final degree.
    */
   @Override protected void saveExecutionResults() {
      this.configuration.setValue("preferences", preferencesAux);
      result.put(EResultElements.number_of_rounds_required, round);
      result.put(EResultElements.consensus_degree_achieved, cr);
   }
}
