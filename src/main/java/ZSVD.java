import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * least squares solution of x.c = y over the collected rows, by singular value
 * decomposition of the normal equations (minimum norm when they are singular)
 */
public class ZSVD {

	private double[][] xtx; // sum of x x^T
	private double[][] xty; // sum of x y^T

	public ZSVD(int n, int m) {
		xtx = new double[n][n];
		xty = new double[n][m];
	}

	/** adds one row: x has n values, y has m */
	public void collect(double[] x, double[] y) {
		for (int i = 0; i < xtx.length; i++) {
			for (int j = 0; j < xtx.length; j++) xtx[i][j] += x[i] * x[j];
			for (int k = 0; k < xty[i].length; k++) xty[i][k] += x[i] * y[k];
		}
	}

	/** the n coefficients for the first y column, zeros when nothing was collected */
	public double[] solveVec() {
		SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(xtx));
		return svd.getSolver().solve(new Array2DRowRealMatrix(xty)).getColumn(0);
	}
}
