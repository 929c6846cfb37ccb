import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * linear fits of pixel values
 */
public class ZMatrixUtilities {

	/**
	 * fits pix = A*g + B over the first n entries
	 * @return {A, B, R2}; a degenerate fit gives A = 0, B = the mean, R2 = 0
	 */
	public double[] getABR2(double[] g, double[] pix, int n) {
		SimpleRegression regression = new SimpleRegression();
		double mean = 0;
		for (int i = 0; i < n; i++) {
			regression.addData(g[i], pix[i]);
			mean += pix[i];
		}
		double[] abr2 = { regression.getSlope(), regression.getIntercept(), regression.getRSquare() };
		if (Double.isNaN(abr2[0])) {
			abr2[0] = 0;
			abr2[1] = n > 0 ? mean / n : 0;
		}
		if (Double.isNaN(abr2[2])) abr2[2] = 0;
		return abr2;
	}
}
