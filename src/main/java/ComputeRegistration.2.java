import ij.IJ;

import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Registers donor points onto acceptor points using a small-angle (linearized) rotation about the
 * donor region centre plus a shift. The rotation value is the angle in radians and serves directly
 * as the rotation factor.
 */
public class ComputeRegistration {

	int numOfDonors ;
	int numOfAcceptors ;
	int numOfDAPairs = 0;

	Vector<Double> donorX = null, donorY = null;       // pair list
	Vector<Double> acceptorX = null, acceptorY = null;

	double imageDiagonal;     // two-dim diagonal
	double expectedRotation;  // as provided by user
	double expectedDx, expectedDy;
	
	double finalRotation,finalDx, finalDy;
	
	private double rotationCenterX, rotationCenterY;
	private double rotationCorrectionX, rotationCorrectionY; 
	
	private double maxOffsetX = 10, maxOffsetY = 10;
	private double rotationUncertainty = 0.1;
	boolean logit = false;
	
	private double minDistSquare = 1.0;  // squared clustering distance


	// ==========================================================================
	
	public ComputeRegistration( PsmRegion donorReg, PsmRegion acceptorReg, double expectedRot) {

		expectedRotation = expectedRot;
		
    	// The pair filter measures offsets relative to this expected shift (donor centre minus
    	// acceptor centre).
    	expectedDx = donorReg.getRegionCenter()[0] - acceptorReg.getRegionCenter()[0];
    	expectedDy = donorReg.getRegionCenter()[1] - acceptorReg.getRegionCenter()[1];
    	// we translate by the difference of existing shifts
    	
    	rotationCenterX = donorReg.getRegionCenter()[0];
    	// Rotation is applied to donor coordinates, so it pivots on the donor centre.
    	rotationCenterY = donorReg.getRegionCenter()[1];

		imageDiagonal = donorReg.getDiagonal();

		numOfDonors = donorReg.getNumOfTraces();
		numOfAcceptors = acceptorReg.getNumOfTraces();

    	maxOffsetX = psmParameters.registrationUncertaintyX;
    	maxOffsetY = psmParameters.registrationUncertaintyY;

    	rotationUncertainty = psmParameters.registrationUncertaintyAlpha;
    	
    	logit =  psmParameters.registrationLog;
    	
    	// Clustering radius: with sigma 1.5 the half is 0.75, raised to the 1.0 floor, giving 1.0
    	// squared. With sigma 4 the radius is 2, giving 4.0 squared.
    	double minDist = psmParameters.fixedSigmaVal/2.0;  // a cautious, but still tight limit
    	if ( minDist < 1.0) minDist = 1.0; 
    	minDistSquare = minDist*minDist;  

		donorX = new Vector<Double>();
		donorY = new Vector<Double>();
		acceptorX = new Vector<Double>();
		acceptorY = new Vector<Double>();
		
    	int nPairs = preparePairList(donorReg.getTraceCoordinates(), acceptorReg.getTraceCoordinates());
    	
    	myLog("number of raw pairs = " + nPairs +  "  expected dx/dy = " + expectedDx + ", " + expectedDy);

	}

	// ==============================================================================
	
	public void setRotationAndTranslation(double[] rotationTranslation) {
		finalRotation = rotationTranslation[0];
		finalDx = rotationTranslation[1];
		finalDy = rotationTranslation[2];

		myLog("registration is set: rotation =" + finalRotation + " dx/dy =" + finalDx + " " + finalDy);
		
		// Keeps the pivot correction in step with the rotation, because registerPoint and
		// inverseRegisterPoint read it.
		computeRotationCorrection(finalRotation);
	}

	// ==============================================================================
	
	public boolean computeRotationAndTranslation()  
	// we find the best rotation: 
	// we run the 2-dimensional Hough analysis for a given rotation
	// and search numerically for the highest-scoring rotation 
	// Returns true on success
	{
		IJ.showStatus(" finding the best rotation and translation...");


		DecimalFormat df = new DecimalFormat("#0.0000");

		double bestRot = 0.0, bestScore = 0.0;
		double[] result = null, bestResult = null;
		   
		// 1st loop (broad search) around expected rotation +- uncertainty

		double step = 3.0;
		double min = expectedRotation - rotationUncertainty;
		double max = expectedRotation + rotationUncertainty;

		// Example: diagonal 1000 and step 3 give 0.006 rad. A range of ±0.1 then makes (int)(0.5 +
		// 0.2/0.006) = 33 steps.
		double dAlpha = computeStepSize(imageDiagonal, step);

		int nSteps = (int)(0.5 + (max-min)/dAlpha);
		if (logit) myLog("finding rotation - coarse phase, step=" + dAlpha);
		
		for(double alphaRad = min; alphaRad <= max; alphaRad=alphaRad+dAlpha){
			IJ.showProgress((alphaRad-min)/dAlpha/(double)nSteps);
			IJ.showStatus(" finding rotation - coarse phase: "
					      +(int) ((alphaRad-min)/dAlpha) + "/"+nSteps);
			
			result = doHoughTransform(alphaRad, false);
			// Strict comparison, so on a tie the first angle tested keeps the lead.
			if (result[0] > bestScore) {
				bestScore = result[0];
				bestRot = alphaRad;
				bestResult = result;
			}
			if (logit) myLog("alpha= "+ alphaRad + " dx= " +df.format(result[2])+" dy= " + df.format(result[3])+ " score= " + result[0]);
		}
		
		// 2nd loop (fine) around bestValue

		min = bestRot - dAlpha*2;  // arbitrary; 2*broad step is sufficient anyway
		max = bestRot + dAlpha*2;

		step = 0.5;  // fine

		dAlpha = computeStepSize(imageDiagonal, step);

		nSteps = (int)(0.5 + (max-min)/dAlpha);
		if (logit) myLog("finding rotation - fine phase, step=  " + dAlpha);
		
		for(double alphaRad = min; alphaRad <= max; alphaRad=alphaRad+dAlpha){
			IJ.showProgress((alphaRad-min)/dAlpha/(double)nSteps);
			IJ.showStatus(" finding rotation - fine phase: "
					          +(int) ((alphaRad-min)/dAlpha) + "/"+nSteps);
			
			result = doHoughTransform(alphaRad, false);
			// With diagonal 1000, step 0.5 gives 0.001 rad, so about 24 fine steps.
			if (result[0] > bestScore) {
				bestScore = result[0];
				bestRot = alphaRad;
				bestResult = result;
			}
			if (logit) myLog("alpha= "+ alphaRad + " dx= " +df.format(result[2])+" dy= " + df.format(result[3])+ " score= " + result[0]);
		}
		
		// Any pair yields a score of at least 1, so this is null only when no angle scored, e.g.
		// when no pairs were compiled.
		if (bestResult == null) {
			myLog(" ERROR: Rotation finding unsuccessful ");
			return false;
		}
		
		// Required: each Hough call left the correction set for the last angle it tested, not for
		// bestRot.
		computeRotationCorrection(bestRot);  // for the current rotation
		double bestDx = bestResult[2];
		double bestDy = bestResult[3];

		finalRotation = bestRot;
		finalDx = bestDx;
		finalDy = bestDy;


		String s1 = df.format(finalRotation);
		String s2 = df.format(finalDx);
		String s3 = df.format(finalDy);
		myLog("Alignment: rotationFactor =" + s1 + ", dx =" + s2 + ", dy=" + s3);
		
		myLog("Hough: bestScore:" + bestResult[0] +  ", nextScore:" + bestResult[1] );

		// The best peak must beat the best distant peak twofold. Example: best 30 with next 18
		// gives a warning only (30 < 36 but 30 ≥ 27). Next 21 fails (30 < 31.5). If no distant
		// peak exists, next is 0 and the test passes.
		if (bestResult[0] < 2.0*bestResult[1] ) { // ad hoc but quite strict decision rule
			if (bestResult[0] < 1.5*bestResult[1] ) {
				myLog("WARNING: UNRELIABLE HOUGH SCORE ");
				return false;
			}
			else {
				myLog("Warning: suspicious Hough score ");
			}
		}
		
		return true; // ok
	}
	
	// ==============================================================================
	
	private int preparePairList( double[][] donorCoords, double[][] acceptorCoords )
	// fills the arrays donorX, donorY, acceptorX and acceptorY
	// with all DA pairs (every donor against every acceptor)
	// whose offset lies within the expected registration error
	// returns the number of pairs
	{
		IJ.showStatus(" compiling pairs...");
		SingletonSpotList.getInstance();
		SingletonSpotList.getInstance();

		// Coordinates are laid out as [0][i] = x and [1][i] = y.
		int numD = donorCoords[0].length;
		int numA = acceptorCoords[0].length;
		
		double dX, dY, dOffX, dOffY, aX, aY;

		for (int iD=0; iD<numD; iD++) {
			dX = donorCoords[0][iD];
			dY = donorCoords[1][iD]; 

			// Every donor is tested against every acceptor inside the offset box, so one donor may
			// appear in several pairs.
			for (int iA=0; iA<numA; iA++) {
				aX = acceptorCoords[0][iA];
				aY = acceptorCoords[1][iA]; 

				// coordinates must be compatible, within expected registration error
				dOffX = dX - aX - expectedDx;
				if (dOffX > maxOffsetX || dOffX < -maxOffsetX) continue;
				dOffY = dY - aY - expectedDy;
				if (dOffY > maxOffsetY || dOffY < -maxOffsetY) continue;
				donorX.add(Double.valueOf(dX));
				donorY.add(Double.valueOf(dY));
				acceptorX.add(Double.valueOf(aX));
				acceptorY.add(Double.valueOf(aY));
			}
		}
		// The vectors were empty before this call, so their size equals the number of pairs added.
		return donorX.size();
	}

	// ================================================================================================
	public double[] registerPoint ( double x, double y){
		// returns the location in the same coordinate system as 
		// acceptor points. Will be used to display donor points before
		// the appropriate donor-acceptor pairs are finalized
		// Notice that a backwards transformation (from acceptor to donor coordinates)
		// is a little more complicated
		
		double[] result = new double[2];

		// Forward map: x' = x - a·y, y' = a·x + y, pivoted on the donor centre via the correction,
		// then shifted by the found dx/dy.
		result[0] = x - finalRotation*y -rotationCorrectionX - finalDx;
		result[1] = finalRotation*x + y -rotationCorrectionY - finalDy;
		
		return result;
	}
	
	public double[] inverseRegisterPoint ( double x, double y){
		// Given x,y, in acceptor coordinate system, compute
		// the donor coordinates of the same point
		// by inverting the linearized rotation and shift
		
		double[] result = new double[2];

		// Inverse of the matrix [1 -a; a 1] is 1/(1+a²)·[1 a; -a 1]. For example, a = 0.01 gives c
		// ≈ 0.9999.
		double c = 1.0/(1.0 + finalRotation*finalRotation);
		result[0] = c * (x +rotationCorrectionX + finalDx + (finalRotation* (y+ rotationCorrectionY + finalDy)));
		result[1] = c * (y +rotationCorrectionY + finalDy - (finalRotation* (x+ rotationCorrectionX + finalDx)));
		
		return result;
	}
	

	// ==============================================================================
	
	
	private double computeStepSize( double maxFeatureSize, double stepDeviation)
	{
		// computes an angular step whose maximum deviation (chord) 
		// leads to (stepDeviation) at
		// distance of (maxFeatureSize)
		double chord = stepDeviation; 
		// Chord length is approximately angle times radius, and the radius is taken as half the
		// diagonal. Hence the angle is chord / (diagonal/2).
		return 2.0*( chord / maxFeatureSize );
	}

	// ==============================================================================
	
	public boolean computeTranslation ( ) {
		// not implemented
		return false;
	}
	
	
	// ==============================================================================
	
	private void printRegisteredPairs( ) { // for debugging only
		
		IJ.log("printRegPairs " + donorX.size());
		
		for (int i=0; i< donorX.size(); i++){
			double[] result = registerPoint(donorX.get(i).doubleValue(), donorY.get(i).doubleValue());

			double x = acceptorX.get(i).doubleValue();
			double y = acceptorY.get(i).doubleValue();
			
			double dx = x - result[0];
			double dy = y - result[1];
			
			if ( (dx*dx + dy*dy) < minDistSquare)
               IJ.log("" + x + "," + y + "," +  result[0] + "," + result[1]);
		}
	}

	// ==============================================================================
	
	private double[] doHoughTransform(double alphaRad, boolean showImage )
	// expects rotation factor to be the only ROTATION angle
	// goes through the list of DA pairs,
	// rotates the donor by the given rotation and
	// clusters the resulting donor-acceptor shift vectors
	// returns an array Score:secondScore:dxFinal:dyFinal
	{
		double[] result = { 0, 0, 0 ,0 };  // score:secondScore:goodDx:goodDy

		// predetermine the Hough space maximum

		final int HOUGH_CELLS = 10000; // maximum number of shift clusters

		int[] scoreHough = new int[HOUGH_CELLS];
		double[] dxHough = new double[HOUGH_CELLS];
		double[] dyHough = new double[HOUGH_CELLS];
		
		int matchIndex = 0;    // match vector starts here
		double dx, dy;
		double deltaX, deltaY;

		computeRotationCorrection(alphaRad);
		
		int numOfPairs = donorX.size();

		for (int i=0; i<numOfPairs; i++) {
	
			// Shift vector from the rotated donor to its paired acceptor. It is compared with the
			// expected shift only through the pair preselection.
			dx = donorX.get(i).doubleValue() - alphaRad*donorY.get(i).doubleValue() - rotationCorrectionX
					- acceptorX.get(i).doubleValue();
			dy = alphaRad*donorX.get(i).doubleValue() + donorY.get(i).doubleValue() - rotationCorrectionY 
					    - acceptorY.get(i).doubleValue();

			/* existing vector match cluster? */
			double minDist = 1E100;

			for (int iv = 0; iv < matchIndex; iv++)
			{
				// Cluster centre is the running mean (sum/count). One vector may be added to every
				// cluster within range.
				deltaX = (dx - (double)(dxHough[iv]/scoreHough[iv]));
				deltaY = (dy - (double)(dyHough[iv]/scoreHough[iv]));
				double distSquare = (deltaX * deltaX + deltaY * deltaY);

				if (distSquare < minDistSquare)
				{
					dxHough[iv] += dx;  // dy,dx units in real world
					dyHough[iv] += dy;
					scoreHough[iv]++;
					if ( distSquare < minDist ) {
						  minDist = distSquare;

					}
				}
			}  // for... iv

			/* check if there was a close match to an existing vector... */
			if (minDist >= minDistSquare) /* no - create a new vector */
			{
				if (matchIndex < HOUGH_CELLS)
				{
					dxHough[matchIndex] = dx;  
					dyHough[matchIndex] = dy;
					scoreHough[matchIndex] = 1;
					matchIndex++;
				}
				else
				{
					myLog("WARNING: MatchVecIndex overflow ");
					// On overflow the remaining pairs are not processed, so the scores cover only
					// the pairs seen so far.
					break;
				}
			}

		}  // for... i = loop thru all pairs
		
		// now find the most frequent vector...
		double dxFinal = 0.0;
		double dyFinal = 0.0;
		int maxVotes = 0;
		int nextVotes;

		for (int iv = 0; iv < matchIndex; iv++)
		{
			if (maxVotes < scoreHough[iv])
			{
				maxVotes = scoreHough[iv]; 
				dxFinal = (double)(dxHough[iv]/scoreHough[iv]);
				dyFinal = (double)(dyHough[iv]/scoreHough[iv]);

			}
		}

		// but also find the highest score among sufficiently distant clusters...
		nextVotes = 0;
		// Only clusters more than twice the clustering radius away count as competing peaks, so
		// neighbours of the main peak are ignored.
		double distSquareFar = minDistSquare*4.0;

		for (int iv = 0; iv < matchIndex; iv++)
		{
			deltaX = dxFinal - (double)(dxHough[iv]/scoreHough[iv]);
			deltaY = dyFinal - (double)(dyHough[iv]/scoreHough[iv]);
			double distSquare = (deltaX * deltaX + deltaY * deltaY);

			if (distSquare > distSquareFar)   // find distant peaks
			if (nextVotes < scoreHough[iv])
				{
					nextVotes = scoreHough[iv]; // best peak
				}
		}

		result[0] = maxVotes;
		result[1] = nextVotes;
		result[2] = dxFinal;
		result[3] = dyFinal;

		return result;  // the final one
		}	
	
	// =====================================================================
	
	private void computeRotationCorrection(double alphaRad){
		//when we rotate counter-clockwise around the center of our circ/square
		//  rectangle image, we can imagine we first
		// shift the image by (-center.x, -center.y); then we rotate by alpha;
		// then we shift the origin back... The net correction is:
		rotationCorrectionX = - rotationCenterY * alphaRad;
		// Rotating about (cx, cy) instead of the origin adds (a·cy, -a·cx). Callers subtract these
		// values, which yields that offset.
		rotationCorrectionY =   rotationCenterX * alphaRad;
	}
	
	private void myLog(String msg){
		zLog.getInstance().log(msg);
	}

}
