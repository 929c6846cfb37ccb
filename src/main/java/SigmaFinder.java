import ij.IJ;

import java.util.Vector;

/**
 * finds the spot sigma that best fits the windows a GaussianFitter hands it
 */
public class SigmaFinder {

	private Vector<double[]> windows = new Vector<double[]>(); // pixel values, then the centre's dx, dy
	private int side;

	/** one square window of side*side pixels around a spot at (dx, dy) from its middle pixel */
	public void addWindow(double[] pixels, int side, double dx, double dy) {
		this.side = side;
		double[] window = new double[pixels.length + 2];
		System.arraycopy(pixels, 0, window, 0, pixels.length);
		window[pixels.length] = dx;
		window[pixels.length + 1] = dy;
		windows.add(window);
	}

	/**
	 * scans steps sigmas from minFactor to maxFactor times psmParameters.fixedSigmaVal
	 * @return the sigma whose Gaussian fits the windows best (highest summed R2), negative when nothing was collected
	 */
	public double findSigma(double minFactor, double maxFactor, int steps, boolean logScores) {
		if (windows.isEmpty()) return -1;
		int n = side * side, half = side / 2;
		double[] g = new double[n];
		ZMatrixUtilities zmu = new ZMatrixUtilities();
		double bestSigma = -1, bestScore = -1;
		for (int k = 0; k < steps; k++) {
			double sigma = psmParameters.fixedSigmaVal * (minFactor + (maxFactor - minFactor) * k / (steps - 1));
			double score = 0;
			for (double[] window : windows) {
				for (int i = 0; i < n; i++) {
					double x = i % side - half - window[n], y = i / side - half - window[n + 1];
					g[i] = Math.exp(-(x * x + y * y) / (2 * sigma * sigma));
				}
				score += zmu.getABR2(g, window, n)[2];
			}
			if (logScores) IJ.log(" sigma = " + sigma + " score = " + score);
			if (score > bestScore) {
				bestScore = score;
				bestSigma = sigma;
			}
		}
		return bestSigma;
	}
}
