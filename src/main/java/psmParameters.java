/**
 * the parameters of the PSM analysis: Z_PsmAnalysis's dialog sets most of them,
 * the experiment design file the registration ones
 */
public class psmParameters {

	static double fixedSigmaVal = 2;
	/**
	 * This is computed once, when the class loads, from the default sigma 2, giving (int) (3 * 2 +
	 * 1.5) = 7; Z_PsmAnalysis recomputes it after reading a new sigma.
	 */
	static int integrationSideLen = (int) (3 * fixedSigmaVal + 1.5);
	static int minNumOfSpots = 3;
	static int startOfAnalysisFrame = 1;
	static boolean ALEXstyle = false;
	static boolean singleTraceFiles = false;
	static boolean forcePairs = false;
	static boolean debugGaussianFitting = false;
	static boolean perRegionDriftCorrection = false;
	static boolean showSpotDebugImage = false;
	static boolean registrationLog = false;
	static int registrationUncertaintyX = 10;
	static int registrationUncertaintyY = 10;
	static float registrationUncertaintyAlpha = 0.1f;
	static String ioDir;
	static String spotDebugString;
	static double xHistLimit = 20000;
	static double yHistLimit = 200;

	private static psmParameters instance = null;

	private psmParameters() {
	}

	/**
	 * Every field is static, so the single lazily created instance carries no state of its own.
	 */
	public static psmParameters getInstance() {
		if (instance == null) instance = new psmParameters();
		return instance;
	}
}
