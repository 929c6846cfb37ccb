import org.apache.commons.math3.special.Beta;

/**
 * special functions for the statistics of the traces and the pairs
 */
public class specialFunctions {

	/**
	 * the regularized incomplete beta function I_x(a,b) (Numerical Recipes' betai)
	 */
	public double betai(double a, double b, double x) {
		if (Double.isNaN(x)) return 1.0; // a flat stretch (t = 0/0) shows no difference
		if (x <= 0) return 0.0;
		if (x >= 1 || a <= 0) return 1.0; // I_x(a,b) tends to 1 as a tends to 0
		return Beta.regularizedBeta(x, a, b);
	}
}
