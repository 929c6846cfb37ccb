/**
 * pairs the donor traces of a TraceList with its acceptor traces: registers the
 * acceptors onto the donors, then pairs each donor with its nearest registered acceptor
 */
public class MatchMaker {

	double dx, dy; // nominal offset of an acceptor from its donor
	double windowX, windowY; // search window around the nominal offset
	double centerX, centerY; // rotation center, the center of the acceptor half
	double rotation; // expected rotation
	double sigma; // spot sigma
	ComputeRegistration CR;

	public MatchMaker(double dx, double dy, double windowX, double windowY, double centerX, double centerY,
			double rotation, double sigma) {
		this.dx = dx;
		this.dy = dy;
		this.windowX = windowX;
		this.windowY = windowY;
		this.centerX = centerX;
		this.centerY = centerY;
		this.rotation = rotation;
		this.sigma = sigma;
	}

	/**
	 * registers the acceptors onto the donors (the translation, and the rotation too when
	 * doFindRotation), pairs each donor one to one with the nearest registered acceptor
	 * closer than sigma, keeps the pairs that pass the FRET rule and records them in tList
	 * @return the log text
	 */
	public String findDonorAcceptorPairs(TraceList tList, double minFretVal, double minDAmplitude,
			double minAAmplitude, boolean doFindRotation) {
		int numOfDonors = tList.getNumOfDonors(), numOfAcceptors = tList.getNumOfAcceptors();
		double[][] donorXY = new double[2][numOfDonors], acceptorXY = new double[2][numOfAcceptors];
		for (int i = 0; i < numOfDonors; i++) {
			donorXY[0][i] = tList.getDonor(i).getcX();
			donorXY[1][i] = tList.getDonor(i).getcY();
		}
		for (int j = 0; j < numOfAcceptors; j++) {
			acceptorXY[0][j] = tList.getAcceptor(j).getcX();
			acceptorXY[1][j] = tList.getAcceptor(j).getcY();
		}
		String log = " raw candidates: " + numOfDonors + " donors, " + numOfAcceptors + " acceptors\n";

		// the acceptor half lies right of dx, centered on (centerX, centerY)
		double diagonal = 2 * Math.sqrt((centerX - dx) * (centerX - dx) + (centerY - dy) * (centerY - dy));
		CR = new ComputeRegistration(acceptorXY, donorXY, rotation, dx, dy, centerX, centerY, diagonal,
				windowX, windowY, sigma);
		boolean registrationOK = doFindRotation ? CR.computeRotationAndTranslation() : CR.computeTranslation();
		log += " registration " + (registrationOK ? "found" : "unreliable") + ": rotation = " + CR.finalRotation
				+ ", dx = " + CR.finalDx + ", dy = " + CR.finalDy + "\n";

		// squared distances of the donors to the registered acceptors
		double[][] dist2 = new double[numOfDonors][numOfAcceptors];
		for (int j = 0; j < numOfAcceptors; j++) {
			double[] p = CR.registerPoint(acceptorXY[0][j], acceptorXY[1][j]);
			for (int i = 0; i < numOfDonors; i++) {
				double ex = p[0] - donorXY[0][i], ey = p[1] - donorXY[1][i];
				dist2[i][j] = ex * ex + ey * ey;
			}
		}
		for (int i = 0; i < numOfDonors; i++) {
			int j = nearest(dist2[i]);
			if (j < 0 || dist2[i][j] >= sigma * sigma) continue;
			// one to one: the donor must be the acceptor's nearest donor as well
			int nearestDonor = 0;
			for (int k = 1; k < numOfDonors; k++) if (dist2[k][j] < dist2[nearestDonor][j]) nearestDonor = k;
			if (nearestDonor != i) continue;
			if (PsmRegionPair.fretFrameFound(tList.getDonor(i), tList.getAcceptor(j), minDAmplitude, minAAmplitude,
					minFretVal))
				tList.addDAPair(tList.getDonor(i), tList.getAcceptor(j));
		}
		log += " pairs kept: " + tList.getNumOfDAPairs() + "\n";
		return log;
	}

	private int nearest(double[] d2) {
		int best = -1;
		for (int j = 0; j < d2.length; j++) if (best < 0 || d2[j] < d2[best]) best = j;
		return best;
	}

	/**
	 * @return {theta, cenX, cenY, deltaX, deltaY}: the acceptor of a donor at (x, y) lies at
	 *         (x + cenX + theta*(y + cenY) + deltaX, y - theta*(x + cenX) + cenY + deltaY)
	 */
	public double[] getResults() {
		double theta = CR.finalRotation;
		double x0 = centerX - dx, y0 = centerY - dy; // the center of the donor half
		double[] a0 = CR.inverseRegisterPoint(x0, y0);
		double deltaX = a0[0] - x0 - dx - theta * (y0 + dy);
		double deltaY = a0[1] - y0 + theta * (x0 + dx) - dy;
		return new double[] { theta, dx, dy, deltaX, deltaY };
	}
}
