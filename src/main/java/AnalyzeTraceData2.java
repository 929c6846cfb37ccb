import ij.IJ;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class AnalyzeTraceData2 {

	int numOfDataPoints;
	String donorTraceName;
	String acceptorTraceName;
	double[] donor;
	double[] acceptor;
	int numOfEvents; // Number of events found
	int[] eventPoints; // Points where events start
	double[] donorAvgVal; // Average donor value during event
	double[] donorStdevVal; // Stdev of donor value during event
	double[] acceptorAvgVal ;
	double[] acceptorStdevVal ;

	public AnalyzeTraceData2(int maxDataSize) {
		// Example: maxDataSize 1000 allows 200 boundaries, including 0 and the end.
		int maxEvents = maxDataSize / 5;
		donor = new double[maxDataSize];
		acceptor = new double[maxDataSize];
		numOfDataPoints = 0;
		eventPoints = new int[maxEvents];
		donorAvgVal = new double[maxEvents];
		donorStdevVal = new double[maxEvents];
		acceptorAvgVal = new double[maxEvents];
		acceptorStdevVal = new double[maxEvents];
		numOfEvents = 0;
	}

	// Set the real names of the donor and acceptor traces
	public void setDANames(String donorName,String acceptorName){
		donorTraceName = donorName;
		acceptorTraceName = acceptorName;
	}

	// Add a point to the donor and acceptor arrays
	public boolean addPoint(double d, double a){
		// When the arrays are full, the point is dropped and false is returned.
		if (numOfDataPoints >= donor.length) {
			// too many points, oops!
			return false;
		}
		donor[numOfDataPoints] = d;
		acceptor[numOfDataPoints] = a;
		numOfDataPoints++;

		return true;
	}
	
	// Write statistics for each event, one line per event
	public void writeStats(PrintWriter out,String filenameBase) {
		// Consecutive boundaries bound one segment, so N boundaries give N-1 segments.
		for (int i = 0; i < numOfEvents - 1 ; i++ ) {
			double effic = 0.0;
			// Rejected segments keep a zero stdev, so their efficiency is printed as 0. Example:
			// acceptor 300, donor 700 gives 300/1000 = 0.3.
			if (donorStdevVal[i] > 0.01) {
				effic = acceptorAvgVal[i]/(acceptorAvgVal[i]+donorAvgVal[i]);
			}
			out.println(filenameBase + ", " + i + ", " + eventPoints[i] + ", " + eventPoints[i+1]
					+", "+donorAvgVal[i]
					+", "+donorStdevVal[i]
					+", "+acceptorAvgVal[i]
					+", "+acceptorStdevVal[i]
					+", "+effic);
		}
	}


	public void analyzeTrace(String filenameBase) {
		numOfEvents = findFretEvents(donor,acceptor);
		printEvents(filenameBase + "-anlz.csv",donor,acceptor,eventPoints,numOfEvents);
	}


	private void printEvents(String filename, double[] donor,double[] acceptor,int[] eventPoints,int numOfEvents) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(filename));
			out.println("donor,acceptor,dEvent,aEvent");
			double[] danda;
			for (int i = 0; i < numOfEvents-1 ; i++ ) {
				danda = getAverageAndStdev(donor,eventPoints[i],eventPoints[i+1]);
				double donorAverage = danda[0];
				double donorStdev = danda[1];
				danda = getAverageAndStdev(acceptor,eventPoints[i],eventPoints[i+1]);
				double acceptorAverage = danda[0];
				double acceptorStdev = danda[1];
				// don't make events for bad parts
				if ((acceptorAverage < acceptorStdev/2.0) || (donorAverage < donorStdev/2.0)) {
					for (int j = eventPoints[i]; j < eventPoints[i+1] ; j++ ) {
						out.println(donor[j]+", "+acceptor[j]);
					}
				} else {
					for (int j = eventPoints[i]; j < eventPoints[i+1] ; j++ ) {
						out.println(donor[j]+", "+acceptor[j]+", "+donorAverage+", "+acceptorAverage);
					}
					// The statistics arrays are filled only here, so writeStats gives real values
					// only after analyzeTrace has run.
					donorAvgVal[i] = donorAverage;
					donorStdevVal[i] = donorStdev;
					acceptorAvgVal[i] = acceptorAverage;
					acceptorStdevVal[i] = acceptorStdev;
				}
			}
		} catch(IOException e) {
			IJ.showMessage("Can't write file "+filename);
			// just leave it 

		} finally {
			if (out != null){
				out.close();
			}
		} // writing
	}


	// return average and stdev of an array
	private double[] getAverageAndStdev(double[] list, int start,int end) {
		double sum = 0.0;
		double sumsq = 0.0;
		int n = 0;
		for (int i = start; i < end; i++ ) {
			double val = list[i];
			// we want non nan values outside of -1..1
			if ((val> 1.0) || (val < -1.0)) {
				sum = sum + val;
				sumsq = sumsq + val*val;
				n = n + 1;
			}
		}
		double[] sigs = new double[2];
		// Fewer than three kept values return {0, 0}.
		if (n > 2) {
			sigs[0] = sum/n;
			// This is the population variance (divide by n). Example: values 2, 4, 6 give sum 12,
			// sumsq 56, variance (56 - 144/3)/3 = 8/3.
			double variance = (sumsq-(sum*sum)/n)/n;
			sigs[1] = Math.sqrt(variance);
		}
		return sigs;
	}


	/*
	The basic idea is to find the statistical significance by using T-tests attached to all points in a trace 

	A window is passed from left to right. At each point the data to the left and the data to the right are compared. We determine the statistical significance with a two-sample t-test
	sig = ttest(data[i-w],data[i+w])

	if this is a low probability then the line likely to have changed states between i-w and i+w

	 */

	private int findFretEvents(double[] donor,double[] acceptor) {
		// define a window that will be run across the acceptor and donor arrays
		int windowSize = 8;

		// sums for the donor on the left (X) and right (Y) side of a point
		// sumX2 is the sum of x^2 sumY2 is sum of y^2
		double sumX = 0.0;
		double sumY = 0.0;
		double sumX2 = 0.0;
		double sumY2 = 0.0;
		int n = numOfDataPoints;
		// ttest metric for each point, the local minima are the events
		double sigDIni = 1.0;
		double[] sigD = new double[n];
		for ( int i = 0; i < n; i++) {
			sigD[i] = sigDIni;
		}
		// here we combine all data to get an estimate of the noise levels
		double[] combinedData = new double[n * 2];
		for ( int i = 0; i < n; i++) {
			combinedData[i] = donor[i];
			combinedData[n + i] = acceptor[i];
		}
		findKthLargest kthLarge = new findKthLargest();
		double splitLevel = 0.05 ;
		double upperLimit = kthLarge.findKthLargestVal(combinedData,splitLevel);
		// now the lowerLimit
		double lowerLimit = kthLarge.findKthLargestVal(combinedData,1.0-splitLevel);
		// the smallest change we accept is a twentieth of the range of data
		double range =  (upperLimit - lowerLimit) / 20.0;

		// intialize the sums for all points to the right of dummy window
		for (int i = 0; i < windowSize ; i++ ) {
			// This needs at least 2*windowSize points. The left window is donor[0..7] and the
			// right is donor[8..15].
			double leftVal = donor[i];
			double rightVal = donor[i + windowSize];
			sumX = sumX + leftVal;
			sumY = sumY + rightVal;
			sumX2 = sumX2 + leftVal * leftVal;
			sumY2 = sumY2 + rightVal * rightVal;
		}
		// After the update at index i, the left window covers i-7..i and the right covers
		// i+1..i+8. The acceptor windows below use the same indices.
		for (int i = windowSize ; i < n - windowSize; i++ ) {
			// adjust the sums for the donor and acceptor sums
			// first the donor sums
			sumX = sumX + donor[i] - donor[i - windowSize];
			sumY = sumY + donor[i + windowSize] - donor[i];
			sumX2 = sumX2 + donor[i] * donor[i] - donor[i - windowSize] * donor[i - windowSize];
			sumY2 = sumY2 + donor[i + windowSize] * donor[i + windowSize] - donor[i] * donor[i];
			// if the donor prob is low move on to the acceptor
			double sigval = getTprob(sumX,sumY,sumX2,sumY2,windowSize);
			if (sigval < 0.01) {
				// do the initial integration for the acceptor
				double sumXA = 0.0;
				double sumYA = 0.0;
				double sumXA2 = 0.0;
				double sumYA2 = 0.0;
				for (int j = 0; j < windowSize ; j++ ){
					double aValLeft = acceptor[i - j];
					double aValRight = acceptor[i + 1 + j];
					sumXA = sumXA + aValLeft;
					sumYA = sumYA + aValRight;
					sumXA2 = sumXA2 + aValLeft * aValLeft;
					sumYA2 = sumYA2 + aValRight * aValRight;
				}
				// now do a very basic test to make sure the a and d changse match
				if ((sumX - sumY)*(sumXA-sumYA) > 0) {
					// if the acceptor change is in the same direction as the donor we ignore it
					// it could also be 0 in which case we let it through
					continue ;
				}
				// we want a measure of how big the change is
				// the donor change
				double donorChange = (sumY - sumX)/windowSize;
				// the acceptor change, measured in the opposite direction
				double acceptorChange = (sumXA - sumYA)/windowSize;
				// make the donor change positive
				if (donorChange < 0) {
					donorChange = -donorChange;
					acceptorChange = -acceptorChange;
				}
				// if a change is too small in either channel just continue
				if  ((donorChange < range) || (acceptorChange < range)) {
					continue;
				}
				// if the changes in the donor and the acceptor are too different in any direction just skip
				if ((donorChange > acceptorChange * 4) || (acceptorChange > donorChange *4)) {
					continue;
				}
				// if the Acceptor behaves badly just continue
				double sigvalAcceptor = getTprob(sumXA,sumYA,sumXA2,sumYA2,windowSize);
				if (sigvalAcceptor > 0.01){
					continue;
				}
				// sigD stays at 1.0 unless every test passes, so only such points can be strict
				// local minima.
				sigD[i] = sigvalAcceptor*sigval;
			}// end of the donor acceptor test
		}// end of scanning through windows

		// final step is to find local minima in sigD and call those the events
		int eventCount = 0;
		eventPoints[eventCount++] = 0 ;

		for (int i = windowSize; i < n - windowSize; i++ ){
			// if this is a local min then we have an event
			if ((sigD[i] < sigD[i-1])&&(sigD[i] < sigD[i + 1])) {
				// but we have to check to make sure we aren't past the end of the array
				if (eventCount < eventPoints.length){
					// The boundary is the first index of the right window, which is where the new
					// state begins.
					eventPoints[eventCount++] = i + 1 ;
				}
			}
		} // end for loop of samples
		// if there is room for the final point do to the end 
		if (eventCount < eventPoints.length){
			// If eventPoints is already full, the end boundary is not written, and the last
			// segment is not closed.
			eventPoints[eventCount++] = n ;
		}
		return eventCount; // return the number of events
	} // end findFretEvents


	// given the sums of vectors x and y and the sums of x^2 and y^2 the length n and get the pvalue of the ttest.
	private double getTprob(double sumX,double sumY,double sumX2,double sumY2, int n) {
		// calculate t from the variancas
		specialFunctions specFuncs = new specialFunctions();
		double avgX = sumX/n;
		double avgY = sumY/n;

		// Both windows have n points, so the pooled variance is the mean of the two sample
		// variances, divided by n.
		double spooled = Math.sqrt(((sumX2-n*avgX*avgX)/(n-1)+(sumY2-n*avgY*avgY)/(n-1))/n);
		// note that spooled now has the form of a standard deviation.
		double tt = (avgX-avgY)/spooled;
		// the pvalue is described by a T distribution with 2n-2 df, computed with the incomplete beta function
		double betaArg = 2.0*n-2.0;
		double a = betaArg*0.5 ;
		double b = 0.5 ;
		// For n = 8, df = 14, so the call is betai(7, 0.5, 14/(14 + t*t)).
		double x = betaArg/(betaArg+tt*tt);
		return specFuncs.betai(a,b,x);
	}
}
