import ij.IJ;

import java.text.DecimalFormat;
import java.util.Vector;

public  class PsmRegionPair { 
	PsmRegion donorRegion;
	PsmRegion acceptorRegion;
	double expectedRotation;
	boolean sourceIsDonor;
	boolean computeRotation;
	double[] expectedRegistration;
	boolean OKRegionPair=false;
	boolean registrationOK=false;

	ComputeRegistration CR;
	int numOfDonors;
	int numOfAcceptors;
	int numOfDAPairs=0;
	
	PsmRegionPair(PsmRegion aRegion, PsmRegion bRegion) {
		OKRegionPair=false;
		// Argument order decides sourceIsDonor; any pair that is not one donor and one acceptor
		// leaves OKRegionPair false, and matchRegions then refuses to run.
		if ((aRegion.isDonor())&&(bRegion.isAcceptor())) {
			sourceIsDonor=true;
			donorRegion=aRegion;
			acceptorRegion=bRegion;
		}
		else if ((aRegion.isAcceptor())&&(bRegion.isDonor())) {
			sourceIsDonor=false;
			donorRegion=bRegion;
			acceptorRegion=aRegion;
		}
		else {
			IJ.showMessage("bad parameters in region pair construction, should have one donor and one acceptor");
			return;
		}
		// the registration settings are taken from the second region given
		expectedRotation=bRegion.ExpectedRotation;
		computeRotation=bRegion.computeRotation;
		if (!computeRotation) expectedRegistration=bRegion.getExpectedRegistration();
		OKRegionPair=true;
	}

	/**
	 * computes the transformation between donor and acceptor traces 
	 * @return
	 */
	public boolean matchRegions() {
		if (!OKRegionPair) { myLog(" cannot match regions, region pair not ready"); return false;}
		registrationOK=false;
		// Counts and numOfDAPairs are reset here, so printThePValues reports only matches made
		// since the last call.
		CR=new ComputeRegistration(donorRegion, acceptorRegion, expectedRotation);
		numOfDonors=donorRegion.getNumOfTestedTraces();
		numOfAcceptors=acceptorRegion.getNumOfTestedTraces();
		numOfDAPairs=0;
		int expectedNumOfRandomPairs=getExpectedNumOfRandomPairs();
		myLog(" expected random pairs = "+expectedNumOfRandomPairs);
		if (computeRotation) registrationOK=CR.computeRotationAndTranslation();
		else {
			CR.setRotationAndTranslation(expectedRegistration);
			registrationOK=true;
		}
		return registrationOK;
	} 
	/**
	 * Tries to match the given trace in the "source" region to traces in the "target" region. 
	 * If markNew is true and no match is found, a new trace is marked at the registered position in the target region
	 * @param tdSource
	 * @param markNew
	 * @return
	 */
	public boolean matchSource(TraceData tdSource, boolean markNew) {
		int debugging=0;

		if (debugging!=0) IJ.log("xD, yD, bestX, bestY, minDist,  numMatch");        
		if (!registrationOK) return false;
		double sigma=psmParameters.fixedSigmaVal;

		// Sigma is held to at least one pixel.
		if (sigma<1) sigma=1;

		double sigma2=sigma*sigma;

		int matchesCount=0;
		TraceData targetTrace;
		double xd=0, yd=0, x=0, y=0;

		double bestX=-1, bestY=-1;

		if (sourceIsDonor) {
			xd = tdSource.getcX(); 
			yd = tdSource.getcY();
			double minDist=10000000000.0;
			int minIdx=-1;
			Vector<TraceData> possibleMatches= acceptorRegion.getCompiledTraces();
			int possibleMatchesCount=possibleMatches.size();
			for (int i=0;i<possibleMatchesCount;i++) {
				targetTrace=possibleMatches.get(i);
				if (targetTrace.tracePassedTest) {
					x=targetTrace.getcX(); y=targetTrace.getcY();
					double d2=traceDist(xd, yd, x,y);
					if (d2<sigma2) matchesCount++;
					if (d2<minDist) {
						minDist=d2; minIdx=i; bestX=x; bestY=y;
					}
				}
			}
			if (debugging!=0) IJ.log(""+xd+","+yd+","+bestX+","+bestY+","+minDist+", "+matchesCount);
			// A match is accepted only when exactly one acceptor trace lies within sigma; two or
			// more candidates inside the circle count as ambiguous and are rejected, even if one
			// is much closer.
			if ((minDist<sigma2)&&(matchesCount==1)) {
				targetTrace=possibleMatches.get(minIdx);
				if (tracePairOK(tdSource, targetTrace)) {
					acceptorRegion.markTrace(targetTrace);
					numOfDAPairs++; 
					return true;
				}
			}
		}
		else {
			x = tdSource.getcX(); 
			y = tdSource.getcY();
			double minDist=10000000000.0;
			int minIdx=-1;

			Vector<TraceData> possibleMatches= donorRegion.getCompiledTraces();
			int possibleMatchesCount=possibleMatches.size();
			for (int i=0;i<possibleMatchesCount;i++) {
				targetTrace=possibleMatches.get(i);
				xd=targetTrace.getcX(); yd=targetTrace.getcY();
				// traceDist always maps the donor coordinates forward, so the target donor
				// position goes first.
				double d2=traceDist(xd, yd, x,y);
				if (d2<sigma2) matchesCount++;
				if (d2<minDist) {
					minDist=d2; minIdx=i; bestX=xd; bestY=yd;
				}
			}
			if (debugging!=0) IJ.log(""+x+","+y+","+bestX+","+bestY+","+minDist+", "+matchesCount);
			if ((minDist<sigma2)&&(matchesCount==1)) {
				targetTrace=possibleMatches.get(minIdx);
				// tracePairOK always takes the donor trace first, so the arguments are swapped
				// here.
				if (tracePairOK(targetTrace, tdSource)) {
					donorRegion.markTrace(targetTrace);
					numOfDAPairs++; 
					return true;
				}
			}
		}
		// Returns true after marking a new trace even though no existing trace matched.
		if (markNew) {
			if (sourceIsDonor) {
				// In this branch the loop only writes x and y, so xd and yd still hold the source
				// position read above.
				double p[]=CR.registerPoint(xd, yd);
				acceptorRegion.markNewTrace(p[0], p[1]);
			} 
			else {
				double p[]=CR.inverseRegisterPoint(x, y);
				donorRegion.markNewTrace(p[0], p[1]);
			}
			return true;
		}
		return false;
	}
	/**
	 * creates a new trace in the target region, which is the result of applying the estimated transformation to the given trace
	 * @param tdSource
	 */
	public void createMatchedTrace(TraceData tdSource) {
		double x = tdSource.getcX(); 
		double y = tdSource.getcY();
		if (sourceIsDonor) {
			double p[]=CR.registerPoint(x, y);
			acceptorRegion.markNewTrace(p[0], p[1]);
		} 
		else {
			double p[]=CR.inverseRegisterPoint(x, y);
			donorRegion.markNewTrace(p[0], p[1]);
		}
	}
	/**
	 * finds out if the FRET and total (donor+acceptor) intensity levels for the given traces are high enough
	 * @param td
	 * @param ta
	 * @return
	 */
	private boolean tracePairOK(TraceData td, TraceData ta) {
		double d,a;
		int fretOK=0, sumOK=0;
		double minIntensityInDonor=donorRegion.MinIntensity;
		double minIntensityInAcceptor=acceptorRegion.MinIntensity;
		double minFret, minSum;
		// FRET and sum thresholds come from the target region, not the source.
		if (sourceIsDonor) {
			minFret=acceptorRegion.MinFret;
			minSum=acceptorRegion.minSumIntensities;
		}
		else {
			minFret=donorRegion.MinFret;
			minSum=donorRegion.minSumIntensities;
		}

		if (fretFrameFound(td, ta, minIntensityInDonor, minIntensityInAcceptor, minFret)) fretOK=1;
		// A minSum below 1 turns the summed-intensity test off.
		if (minSum<1) {
			sumOK=1;
		}
		else {
			for (int f=td.getFirstFrameId(); f<td.getLastFrameId(); f++) {
				d=td.getAmplitude(f); if (d<minIntensityInDonor) continue;
				a=ta.getAmplitude(f); if (a<minIntensityInAcceptor) continue;
				if ((a+d) >minSum) {sumOK=1; break;}
			}
		}
		return ((fretOK !=0) && (sumOK!=0));

	}
	/**
	 * true if minFret is 0 or some frame has donor and acceptor above their minimum
	 * intensities and a FRET value a/(a+d) above minFret
	 */
	static boolean fretFrameFound(TraceData td, TraceData ta, double minIntensityInDonor,
			double minIntensityInAcceptor, double minFret) {
		if (minFret<0.001) return true;
		for (int f=td.getFirstFrameId(); f<td.getLastFrameId(); f++) {
			double d=td.getAmplitude(f); if (d<minIntensityInDonor) continue;
			double a=ta.getAmplitude(f); if (a<minIntensityInAcceptor) continue;
			// The added 0.1 keeps the division finite when a+d is zero; a=30, d=70 gives 30/100.1,
			// about 0.2997.
			double fval=a/(a+d+0.1);
			if (fval>minFret) return true;
		}
		return false;
	}
	/**
	 * calculates the square of the distance between the two given traces, 
	 * after having applied the estimated transformation to one of them
	 * @param xd
	 * @param yd
	 * @param xa
	 * @param ya
	 * @return
	 */
	private double traceDist(double xd, double yd, double xa, double ya) {
		double[] p=CR.registerPoint(xd, yd);
		xd=p[0]-xa;
		yd=p[1]-ya;
		return xd*xd+yd*yd;
	}
	/**
	 * compares the coordinates of the given traces, after having applied the estimated transformation to one of them
	 * @param xd
	 * @param yd
	 * @param xa
	 * @param ya
	 * @return
	 */
	private boolean tracesMatch(double xd, double yd, double xa, double ya, double sigma) {
		double[] p=CR.registerPoint(xd, yd);
		xd=p[0]-xa;
		// Square window test: each axis is checked separately against sigma, unlike the circular
		// test in traceDist.
		if ((xd)>sigma||(xd)<-sigma) return false;
		yd=p[1]-ya;
		if ((yd)>sigma||(yd)<-sigma) return false;
		return true;
	}

	public void printThePValues() {
		myLog("");
		myLog("  pValues for regions \""+donorRegion.RegionName+"\" and \""+acceptorRegion.RegionName+"\"");
		if (!registrationOK) {
			myLog(" Error: registration between these regions is not available "); 
			return;
		}
		double sigma=psmParameters.fixedSigmaVal;

		if (sigma<1) sigma=1;
		int area=(donorRegion.getArea()+acceptorRegion.getArea())/2;
		printPValue(numOfDonors, numOfAcceptors, numOfDAPairs, sigma, area);		
	}

	private void printPValue(int nDonors, int nAcceptors, int mPairs, double sigma, int area) {
		// Example: sigma=2, area=800 gives 2*4/800 = 0.01.
		double pValFactor = sigma * sigma * 2 / area;
		myLog(" numOfDonors:" + nDonors + " numOfAcceptors:" + nAcceptors + " numOfPairs:" + mPairs);
		// At least 3 pairs keep mPairs-3 in the last betai call from going negative.
		if (mPairs < 3) {
			myLog(" numPairs<3, cannot compute pVal ");
			return;
		}
		DecimalFormat df = new DecimalFormat("0.####");
		int al = nDonors;
		int be = nAcceptors;
		// The larger count scales the factor, the smaller bounds the betai arguments.
		if (al < be) {be = nDonors; al = nAcceptors;} // use smaller number as "beta"

		specialFunctions sf = new specialFunctions();
		String pVal;
		pVal=df.format(-Math.log10(sf.betai(mPairs, be-mPairs+1, pValFactor*al)));
		myLog(" pVal ="+pVal);
		// Each fitted parameter removes one from the first betai argument and adds one to the
		// second: two for dx/dy, three with rotation.
		pVal=df.format(-Math.log10(sf.betai(mPairs-2, be-mPairs+3, pValFactor*al)));
		myLog(" pVal with auto dx/dy ="+pVal);  
		pVal=df.format(-Math.log10(sf.betai(mPairs-3, be-mPairs+4, pValFactor*al)));
		myLog(" pVal with auto rot/dx/dy="+pVal);  
	}

	private void myLog(String s) {
		zLog.getInstance().log(s);
	}
	private int getExpectedNumOfRandomPairs() {
		double sigma=psmParameters.fixedSigmaVal;

		if (sigma<1) sigma=1;
		int area=(donorRegion.getArea()+acceptorRegion.getArea())/2;
		// nD*nA*pi*sigma^2/area, truncated; 100 donors, 100 acceptors, sigma=2, area=10000 gives
		// 12.56, so 12.
		int ret = (int)(donorRegion.getNumOfTestedTraces()*acceptorRegion.getNumOfTestedTraces()*3.14*sigma*sigma/area);
		return ret;
	}
}
