/*
 * Groups experts by fuzzy c-means, with one cluster per alternative. Each expert's HLPR becomes a
 * vector holding the four limits of every cell's fuzzy envelope. Centroids start from earlier
 * clusters or from evenly spread experts. Centroid updates and membership recomputation then
 * alternate until memberships stop moving or the iteration cap is reached. Each expert finally
 * joins the cluster where its membership is largest, and each cluster gets its centroid back as a
 * trapezoid matrix.
 */
package brilato.consensusmodel.clustering;

import brilato.consensusmodel.ConsensusEngine;
import brilato.consensusmodel.cluster.ClusterHLPR;
import brilato.domain.fuzzyset.function.types.TrapezoidalFunction;
import brilato.hlpr.HLPR;
import brilato.pr.PR;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Fuzzy c-means clustering (fuzzifier 2) of experts by the fuzzy envelopes of their HLPRs
 */
public class FuzzyCMeansHLPR {

   /**
    * Caps the number of update rounds; the loop may stop earlier once memberships settle.
    */
   private static final int MAX_ITERATIONS = 100;

   private FuzzyCMeansHLPR() {
   }

   /**
    * One cluster for each alternative, started from previousClusters' centroids when given; each
    * expert joins the cluster of its highest membership
    */
   public static List<ClusterHLPR> doClusteringFuzzyCMeansClusterForEachAlternative(
         String[] alternatives, String[] experts, HLPR[] preferences,
         List<ClusterHLPR> previousClusters, float clusterAccuracyThreshold) {
      // K and n both equal the number of alternatives: there are K clusters, and each HLPR has n x
      // n cells.
      int K = alternatives.length, N = experts.length, n = alternatives.length;
      double[][] x = new double[N][];
      for (int e = 0; e < N; e++) {
         x[e] = toVector(preferences[e], n);
      }
      double[][] centroids = new double[K][];
      for (int k = 0; k < K; k++) {
         // previousClusters, when given, must hold at least K clusters with n x n centroids.
         // Otherwise the seeds are experts k*N/K: with N = 5 and K = 3 these are experts 0, 1 and
         // 3. Cloning keeps centroid updates from writing into an expert's vector.
         centroids[k] = previousClusters != null ? toVector(previousClusters.get(k).getCentroid())
               : x[k * N / K].clone();
      }

      // Memberships are computed once before the loop, so each iteration can compare the new
      // memberships with the previous ones.
      double[][] u = computeMemberships(x, centroids);
      for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
         updateCentroids(x, u, centroids);
         double[][] previous = u;
         u = computeMemberships(x, centroids);
         // The threshold is read as a percentage: a value of 5 stops the loop once every
         // membership moved by less than 0.05.
         if (maxDifference(previous, u) < clusterAccuracyThreshold / 100) {
            break;
         }
      }

      List<SortedMap<Integer, PR>> members = new ArrayList<>();
      for (int k = 0; k < K; k++) {
         members.add(new TreeMap<>());
      }
      // Ties go to the lower cluster index, because only a strictly larger membership replaces
      // best. A cluster may end up with no experts.
      for (int e = 0; e < N; e++) {
         int best = 0;
         for (int k = 1; k < K; k++) {
            if (u[e][k] > u[e][best]) {
               best = k;
            }
         }
         members.get(best).put(e, preferences[e]);
      }
      List<ClusterHLPR> clusters = new ArrayList<>();
      for (int k = 0; k < K; k++) {
         // The first expert's domain is used for every cluster, so preferences must be non-empty.
         clusters.add(new ClusterHLPR(k, preferences[0].getDomain(), toMatrix(centroids[k], n),
               members.get(k)));
      }
      return clusters;
   }

   /**
    * The four limits of the fuzzy envelope of every cell
    */
   private static double[] toVector(HLPR hlpr, int n) {
      // Diagonal cells are included, so every vector has 4*n*n entries, matching the vectors built
      // from centroid matrices.
      TrapezoidalFunction[][] envelopes = new TrapezoidalFunction[n][n];
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < n; j++) {
            envelopes[i][j] = ConsensusEngine.calculateFuzzyEnvelope(hlpr.getDomain(),
                  hlpr.getHesitantLinguisticValuation(i, j));
         }
      }
      return toVector(envelopes);
   }

   private static double[] toVector(TrapezoidalFunction[][] matrix) {
      int n = matrix.length;
      double[] vector = new double[4 * n * n];
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < n; j++) {
            TrapezoidalFunction t = matrix[i][j];
            // Cell (i, j) uses entries p..p+3, with p = 4*(i*n + j). For n = 3, cell (1, 2) starts
            // at entry 20.
            int p = 4 * (i * n + j);
            vector[p] = t.getA();
            vector[p + 1] = t.getB();
            vector[p + 2] = t.getC();
            vector[p + 3] = t.getD();
         }
      }
      return vector;
   }

   /**
    * Reverses toVector for an n x n matrix.
    */
   private static TrapezoidalFunction[][] toMatrix(double[] vector, int n) {
      TrapezoidalFunction[][] matrix = new TrapezoidalFunction[n][n];
      for (int i = 0; i < n; i++) {
         for (int j = 0; j < n; j++) {
            int p = 4 * (i * n + j);
            matrix[i][j] = new TrapezoidalFunction(
                  new double[] { vector[p], vector[p + 1], vector[p + 2], vector[p + 3] });
         }
      }
      return matrix;
   }

   /**
    * u(e,k) = 1 / sum_j (d(e,k) / d(e,j))^2; an expert on a centroid belongs wholly to the first such
    */
   private static double[][] computeMemberships(double[][] x, double[][] centroids) {
      double[][] u = new double[x.length][centroids.length];
      for (int e = 0; e < x.length; e++) {
         double[] d = new double[centroids.length];
         // An expert at distance 0 from a centroid would make the ratio formula divide by zero, so
         // it is given membership 1 in that cluster instead.
         int onCentroid = -1;
         for (int k = 0; k < centroids.length; k++) {
            d[k] = distance(x[e], centroids[k]);
            if (d[k] == 0 && onCentroid < 0) {
               onCentroid = k;
            }
         }
         for (int k = 0; k < centroids.length; k++) {
            if (onCentroid >= 0) {
               u[e][k] = k == onCentroid ? 1 : 0;
            } else {
               double sum = 0;
               for (int j = 0; j < centroids.length; j++) {
                  // Example with two centroids at distances 1 and 2: u = 1/(1 + 0.25) = 0.8 and
                  // 1/(4 + 1) = 0.2. An expert's memberships sum to 1.
                  sum += Math.pow(d[k] / d[j], 2);
               }
               u[e][k] = 1 / sum;
            }
         }
      }
      return u;
   }

   /**
    * Centroid k = sum_e u(e,k)^2 x_e / sum_e u(e,k)^2, kept as it was when that sum is 0
    */
   private static void updateCentroids(double[][] x, double[][] u, double[][] centroids) {
      // Centroids are updated in place, so the array passed in holds the new values after the
      // call.
      for (int k = 0; k < centroids.length; k++) {
         double[] numerator = new double[centroids[k].length];
         double denominator = 0;
         for (int e = 0; e < x.length; e++) {
            // Squaring the memberships matches the fuzzifier of 2.
            double w = u[e][k] * u[e][k];
            denominator += w;
            for (int p = 0; p < numerator.length; p++) {
               numerator[p] += w * x[e][p];
            }
         }
         if (denominator > 0) {
            for (int p = 0; p < numerator.length; p++) {
               centroids[k][p] = numerator[p] / denominator;
            }
         }
      }
   }

   /**
    * Euclidean distance; both vectors must have the same length.
    */
   private static double distance(double[] v, double[] w) {
      double sum = 0;
      for (int p = 0; p < v.length; p++) {
         sum += (v[p] - w[p]) * (v[p] - w[p]);
      }
      return Math.sqrt(sum);
   }

   /**
    * Returns the largest absolute change of any membership between two iterations.
    */
   private static double maxDifference(double[][] u, double[][] v) {
      double max = 0;
      for (int e = 0; e < u.length; e++) {
         for (int k = 0; k < u[e].length; k++) {
            max = Math.max(max, Math.abs(u[e][k] - v[e][k]));
         }
      }
      return max;
   }
}
