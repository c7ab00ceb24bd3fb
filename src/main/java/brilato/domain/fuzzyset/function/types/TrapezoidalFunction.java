/*
 * An immutable trapezoid (a, b, c, d), with a distance, a mean-based defuzzification and
 * component-wise arithmetic that each return new objects.
 */
package brilato.domain.fuzzyset.function.types;

/**
 * Trapezoidal membership function (a, b, c, d)
 */
public class TrapezoidalFunction {

   private final double a, b, c, d;

   /**
    * Reads the first four entries, so limits needs at least four; their order is not checked.
    */
   public TrapezoidalFunction(double[] limits) {
      this.a = limits[0];
      this.b = limits[1];
      this.c = limits[2];
      this.d = limits[3];
   }

   public double getA() {
      return a;
   }

   public double getB() {
      return b;
   }

   public double getC() {
      return c;
   }

   public double getD() {
      return d;
   }

   /**
    * Distance of parameter p: ((|da|^p + |db|^p + |dc|^p + |dd|^p) / 4)^(1/p)
    */
   public double distance(TrapezoidalFunction other, double p) {
      double sum = Math.pow(Math.abs(a - other.a), p) + Math.pow(Math.abs(b - other.b), p)
            + Math.pow(Math.abs(c - other.c), p) + Math.pow(Math.abs(d - other.d), p);
      // With p = 1 this is the mean absolute difference of the four limits; p = 2 gives the root
      // mean square.
      return Math.pow(sum / 4, 1 / p);
   }

   public double getSimpleDefuzzifiedValue() {
      // Example: (0.5, 0.75, 1, 1) gives 0.8125.
      return (a + b + c + d) / 4;
   }

   public TrapezoidalFunction multiplicationScalar(double w) {
      return new TrapezoidalFunction(new double[] { w * a, w * b, w * c, w * d });
   }

   public TrapezoidalFunction addition(TrapezoidalFunction other) {
      return new TrapezoidalFunction(new double[] { a + other.a, b + other.b, c + other.c, d + other.d });
   }
}
