/*
 * Pairs one donor region with one acceptor region, works out a registration between them, matches
 * single traces across the two, and logs the statistics of those matches. The constructor sorts
 * its two regions into donor and acceptor roles and sets OKRegionPair. matchRegions must then
 * succeed, because it builds the ComputeRegistration and sets registrationOK, and matchSource,
 * createMatchedTrace and printThePValues all rely on both. matchSource adds each accepted pair to
 * numOfDAPairs, and printThePValues later combines that count with the trace counts to compute
 * beta-function p-values.
 */
import ij.IJ;

import java.text.DecimalFormat;
import java.util.Vector;

public class PsmRegionPair {

	PsmRegion donorRegion, acceptorRegion;
	double expectedRotation;
	double [] expectedRegistration;
	/**
	 * sourceIsDonor records whether the constructor's first argument was the donor; it decides
	 * which region's traces matchSource searches and which region gets new marks.
	 */
	boolean sourceIsDonor,computeRotation;
	
	/**
	 * OKRegionPair becomes true only when the constructor received exactly one donor and one
	 * acceptor; matchRegions refuses to run otherwise.
	 */
	boolean OKRegionPair = false;
	boolean registrationOK = false;
	ComputeRegistration CR;
	/**
	 * These trace counts are captured in matchRegions and reused by printThePValues, so later
	 * changes to the regions do not affect the p-values.
	 */
	int numOfDonors,numOfAcceptors;
	int numOfDAPairs = 0;

	/**
	 * The rotation, the computeRotation flag and any fixed registration are always read from a,
	 * the second argument, whichever role that region plays.
	 */
	PsmRegionPair ( PsmRegion d, PsmRegion a ) {
		
		OKRegionPair = false;
		if ( (d.isDonor())&&(a.isAcceptor()) ) {
			// region d is the donor, region a should be the acceptor
			sourceIsDonor = true;
			this.donorRegion = d;
			this.acceptorRegion = a;
		}
		else if ( (d.isAcceptor())&&(a.isDonor()) ) {
			sourceIsDonor = false;
			this.donorRegion = a;
			this.acceptorRegion = d;
		}
		else {
			// Returning here leaves OKRegionPair false, which blocks every later matching step.
			IJ.showMessage("bad parameters in region pair construction, should have one donor and one acceptor");
			return;
		}
		
		expectedRotation = (double)a.ExpectedRotation;
		computeRotation = a.getComputeRotation();
		if (!computeRotation) expectedRegistration = a.getExpectedRegistration();
		
		OKRegionPair = true;
	}
	
	/**
	 * Each call builds a fresh ComputeRegistration and resets the pair counter to zero. It then
	 * either solves for rotation and translation or installs the fixed registration, and returns
	 * whether a registration is available.
	 */
	public boolean matchRegions(){
		int expectedNumOfRandomPairs;

		if ( !OKRegionPair ) {
			myLog(" cannot match regions, region pair not ready" );
			return false;
		}
		
		registrationOK = false;
		CR = new ComputeRegistration(donorRegion,acceptorRegion,expectedRotation);
		
		numOfDonors = donorRegion.getNumOfTestedTraces();
		numOfAcceptors = acceptorRegion.getNumOfTestedTraces();
		numOfDAPairs = 0;
		expectedNumOfRandomPairs = getExpectedNumOfRandomPairs();

		myLog( " expected random pairs = "+ expectedNumOfRandomPairs);
		
		if ( computeRotation ) registrationOK = CR.computeRotationAndTranslation();
		else {
			CR.setRotationAndTranslation(expectedRegistration);
			registrationOK = true;
		}
		return registrationOK;
	}
	
	/**
	 * A match is accepted only when the nearest trace lies under minMatchDist and no other trace
	 * does; two candidates both under the limit reject the match even if one is very close. The
	 * limit is compared with squared distances, so with minMatchDist 4, squared distances of 1 and
	 * 3 give two candidates and no pair.
	 */
	public boolean matchSource ( TraceData t, boolean markNewTraces ) {
		int i;
		TraceData trace, closestTrace = null;
		double sigma,minMatchDist,traceDistance,mindist;
		double sourcex,sourcey,x,y, bestMatchX,bestMatchY;
		int numOfCandidates;
		boolean printEveryMatchData = true;
		int minDistIndex = -1;
		
		if (!registrationOK) return false;
		
		if (psmParameters.fixedSigmaVal<1.0) sigma = 1.0;
		else sigma = psmParameters.fixedSigmaVal;
		
		minMatchDist = psmParameters.minMatchDist;
		
		numOfCandidates = 0;
		sourcex = sourcey = 0;
		x = y = 0;
		bestMatchX = bestMatchY = -1;
		
		if ( sourceIsDonor ) {
			sourcex = t.getcX();
			sourcey = t.getcY();
			// The huge starting value lets the first scanned trace become the nearest one.
			mindist = 10000000000.0;
			Vector traces = acceptorRegion.getCompiledTraces();
			for ( i = 0 ; i < traces.size(); i++) {
				trace = (TraceData)traces.get(i);
				// Only acceptor traces that passed their test are candidates, while the acceptor
				// branch scans every donor trace.
				if ( trace.tracePassedTest ) {
					x = trace.getcX();
					y = trace.getcY();
					
					traceDistance = traceDist(sourcex,sourcey,x,y);
					if (traceDistance < minMatchDist ) numOfCandidates++;
					if (traceDistance<mindist) {
						mindist = traceDistance;
						minDistIndex = i;
						closestTrace = trace;
						bestMatchX = x;
						bestMatchY = y;
					}
				}
			}
			if ( printEveryMatchData ) {
				// When there is exactly one candidate, the log row also carries the index the pair
				// will get.
				if ( numOfCandidates  ==1 )
					IJ.log(String.format("%10.3f, %10.3f, %10.3f, %10.3f, %10.3f, %d, %d",sourcex,sourcey,bestMatchX,bestMatchY,mindist,numOfCandidates,numOfDAPairs+1 ));
				else 
					IJ.log(String.format("%10.3f, %10.3f, %10.3f, %10.3f, %10.3f, %d",sourcex,sourcey,bestMatchX,bestMatchY,mindist,numOfCandidates ));
			}
			if (( mindist < minMatchDist )&&(numOfCandidates == 1)) {
				// check if this is a good pair, in terms of fret and amplitude
				if ( tracePairOK( t, closestTrace) ){
					acceptorRegion.markTrace(closestTrace);
					numOfDAPairs++;
					return true;
				}
			}			
		}
		else {  // acceptor  source trace, match it with donor traces . 
			// For an acceptor source, each donor trace is registered into acceptor space inside
			// traceDist, so distances are measured where t lives.
			x = t.getcX();
			y = t.getcY();
			mindist = 10000000000.0;
			Vector traces = donorRegion.getCompiledTraces();
			for ( i = 0 ; i < traces.size(); i++) {
				trace = (TraceData)traces.get(i);
				sourcex = trace.getcX();
				sourcey = trace.getcY();
				traceDistance = traceDist(sourcex,sourcey,x,y);
				if (traceDistance < minMatchDist ) numOfCandidates++;
				if (traceDistance<mindist) {
					mindist = traceDistance;
					minDistIndex = i;
					bestMatchX = sourcex;
					bestMatchY = sourcey;
				}
			}
			if ( printEveryMatchData ) {
				IJ.log(String.format("%10.3f, %10.3f, %10.3f, %10.3f, %10.3f, %d",sourcex,sourcey,bestMatchX,bestMatchY,mindist,numOfCandidates ));
			}
			if (( mindist < minMatchDist )&&(numOfCandidates == 1)) {
				// check if this is a good pair, in terms of fret and amplitude
				if ( tracePairOK( (TraceData)traces.get(minDistIndex), t) ){
					donorRegion.markTrace((TraceData)traces.get(minDistIndex));
					numOfDAPairs++;
					return true;
				}
			}
		}
		// With no accepted pair, a hypothetical partner is marked at the registered position and
		// the call still returns true. sourcex/sourcey still hold t in the donor branch, and x/y
		// hold t in the acceptor branch, mapped back with the inverse.
		if ( markNewTraces ) {
			if (sourceIsDonor) {
				double [] p = CR.registerPoint(sourcex, sourcey);
				acceptorRegion.markNewTrace(p[0],p[1]);
			}
			else {
				double [] p = CR.inverseRegisterPoint(x,y);
				donorRegion.markNewTrace(p[0],p[1]);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * This does the same marking as the fallback in matchSource but without searching, so CR must
	 * already exist from matchRegions.
	 */
	public void createMatchedTrace( TraceData t ) {
		// create a hypothetical matching trace in the other region,
		// assuming the FRET pair is in fact colocalized
		double x = t.getcX();
		double y = t.getcY();
		if (sourceIsDonor) {
			double [] p = CR.registerPoint(x, y);
			acceptorRegion.markNewTrace(p[0],p[1]);
		}
		else {
			double [] p = CR.inverseRegisterPoint(x, y);
			donorRegion.markNewTrace(p[0],p[1]);
		}
	}

	/**
	 * Both tests walk frames from the donor trace's first frame id up to, but not including, its
	 * last frame id. They skip frames where either amplitude is below its region's MinIntensity
	 * and stop at the first qualifying frame. The FRET and sum thresholds come from the region
	 * being searched.
	 */
	private boolean tracePairOK(TraceData donorTrace,TraceData acceptorTrace){
		// check if the acceptor trace pass threshold for fret and for minimal
		// intensity, in comparison to the donor channel
		boolean FretOK = false;
		boolean IntensityOK = false;
		double donorAmp,acceptorAmp,fretVal;
		double minPairAmp;
		double DonorMinIntensity,acceptorMinIntensity,Fret,minSumIntensities;
		int i;
		
		DonorMinIntensity = donorRegion.MinIntensity;
		acceptorMinIntensity = acceptorRegion.MinIntensity;
		
		
		if ( sourceIsDonor ) {
			Fret = acceptorRegion.MinFret;
			minSumIntensities = acceptorRegion.minSumIntensities;
		}
		else {
			Fret = donorRegion.MinFret;
			minSumIntensities = donorRegion.minSumIntensities;
		}
		
		// A FRET threshold under 0.001 turns the FRET test off. Otherwise, for example, donor 100
		// and acceptor 50 give 50/150.1 ≈ 0.333, which passes a threshold of 0.3; the 0.1 keeps
		// the divisor non-zero.
		if (Fret<0.001) FretOK = true;
		else {
			i = donorTrace.getFirstFrameId();
			while ( i < donorTrace.getLastFrameId() ) {
				donorAmp = donorTrace.getAmplitude(i);
				if (donorAmp<DonorMinIntensity) {
					i++;
					continue;
				}
				acceptorAmp = acceptorTrace.getAmplitude(i);
				if (acceptorAmp < acceptorMinIntensity) {
					i++;
					continue;
				}
				fretVal = acceptorAmp/(acceptorAmp+donorAmp+0.1);
				if (fretVal>Fret) {
					FretOK = true;
					break;
				}
				i++;
			}
		}

		// A sum threshold under 1 turns this test off; otherwise 100+50=150 passes a threshold of
		// 120.
		if (minSumIntensities<1.0) IntensityOK = true;
		else {
			i = donorTrace.getFirstFrameId();
			while ( i < donorTrace.getLastFrameId() ) {
				donorAmp = donorTrace.getAmplitude(i);
				if (donorAmp<DonorMinIntensity) {
					i++;
					continue;
				}
				acceptorAmp = acceptorTrace.getAmplitude(i);
				if (acceptorAmp < acceptorMinIntensity) {
					i++;
					continue;
				}
				minPairAmp = donorAmp+acceptorAmp;
				if (minPairAmp >minSumIntensities) {
					IntensityOK = true;
					break;
				}
				i++;
			}
		}
		return ( (FretOK) && (IntensityOK) );
	}

	/**
	 * Maps (x1,y1) through the registration and returns the squared distance without a square
	 * root; registered (3,4) against (0,0) gives 25.
	 */
	private double traceDist(double x1,double y1,double x2,double y2) {
		double [] p = CR.registerPoint(x1, y1);
		double dx = p[0] - x2;
		double dy = p[1] - y2;
		return dx*dx+dy*dy;
	}
	
	/**
	 * Per-axis box test: the x offset is checked first, so y is only compared when x is within
	 * ±maxDx.
	 */
	private boolean tracesMatch(double x1,double y1,double x2,double y2,double maxDx){
		// assume registration is known, and check if traces a and b from source and target overlap
		// note that this matching is not necessarily a function mapping! 
		double [] p;
		
		p = CR.registerPoint(x1, y1);
		double dx = p[0] - x2;
		if ( (dx>maxDx)|| (dx<-maxDx)) {
			return false;
		}
		
		double dy = p[1] - y2;
		return ( !((dy>maxDx)||(dy<-maxDx) ));

	}

	// ****** after matching is done traces are marked in the region, and now we compute pValues for the matching ******
	
	public void printThePValues(){
		myLog("");
		myLog("pValues for regions \"" + donorRegion.RegionName + "\" and \"" + acceptorRegion.RegionName + "\"" );
		if (!registrationOK) {
			myLog(" Error: registration between these regions is not available ");
			return;
		}
		
		// Sigma is floored at 1 and the area is the integer mean of the two region areas, the same
		// rules getExpectedNumOfRandomPairs uses.
		double sigma = psmParameters.getInstance().fixedSigmaVal;
		if (sigma <1) sigma = 1;
		int area = (donorRegion.getArea() + acceptorRegion.getArea() )/2;
		printPValue(numOfDonors, numOfAcceptors, numOfDAPairs, sigma, area); 
		
	}
	
	private void printPValue(int numOfDonors,int numOfAcceptors,int numOfDAPairs,double sigma,int area ) {
		String str;
		double p;
		// pSquare = 2σ²/area; σ=1 and area 200 give 0.01, and n*pSquare becomes betai's x
		// argument.
		double pSquare = sigma*sigma*2.0/(double)area;
		myLog("numOfDonors:"+numOfDonors+", numOfAcceptors:"+numOfAcceptors+", numOfPairs:"+numOfDAPairs);
		// Requiring at least 3 pairs keeps the first betai argument, numOfDAPairs-3, from going
		// negative in the last p-value.
		if ( numOfDAPairs < 3 ) {
			myLog(" numPairs<3, cannot compute pVal ");
			return;
		}
		DecimalFormat df = new DecimalFormat("0.####");
		int n,k;
		// n is the larger trace count, k the smaller one
		if ( numOfDonors < numOfAcceptors ) {
			n = numOfAcceptors;
			k = numOfDonors;
		}
		else {
			n = numOfDonors;
			k = numOfAcceptors;
		}

		specialFunctions sf = new specialFunctions();
		
		// The three p-values lower the first betai argument by 0, 2 and 3 and raise the second by
		// the same amounts; each is logged as -log10(p).
		p = sf.betai(numOfDAPairs,k-numOfDAPairs+1,n*pSquare);
		str = df.format(-Math.log10(p));
		myLog("pVal =" + str);

		p = sf.betai(numOfDAPairs-2,k-numOfDAPairs+3,n*pSquare);
		str = df.format(-Math.log10(p));
		myLog("pVal with auto dx/dy =" + str);

		p = sf.betai(numOfDAPairs-3,k-numOfDAPairs+4,n*pSquare);
		str = df.format(-Math.log10(p));
		myLog("pVal with auto rot/dx/dy=" + str);
		
	}
	
	/**
	 * Summary lines go through the zLog singleton, while the per-match rows in matchSource go
	 * straight to IJ.log.
	 */
	private void myLog( String str ) {
		zLog.getInstance().log(str);
	}
	
	/**
	 * Computes donors × acceptors × πσ² / area, truncated to an int: 50 × 40 × 3.14 × 1 / 1000 =
	 * 6.28 gives 6.
	 */
	private int getExpectedNumOfRandomPairs(){
		double sigma = psmParameters.fixedSigmaVal;
		if (sigma <1) sigma = 1;
		int area = (donorRegion.getArea() + acceptorRegion.getArea() )/2;
		return (int)(donorRegion.getNumOfTestedTraces()*acceptorRegion.getNumOfTestedTraces()*3.14*sigma*sigma/area);
	}

	
}
