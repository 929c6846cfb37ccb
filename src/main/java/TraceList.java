/*
 * Groups detected spots into traces by position, merges traces with nearby centers, splits them
 * into donor and acceptor channels, and keeps donor/acceptor pairs for scoring and output.
 * addRealSpot gives each spot to the first trace that accepts it, or starts a new trace.
 * mergeTraces folds nearby traces into the earlier one. compileDandATraces fills donors and
 * acceptors by center x, and addDAPair appends pairs to two parallel vectors. completeTraces,
 * countAndSortFretEvents and printDAData read those pairs by shared index.
 */
import ij.IJ;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * 
 * this list keeps all traces
 *
 */

public class TraceList {

	/** 
	 * dynamic array for active trace objects
	 */
	private Vector<TraceData> traceDataArray = null; 
	/**
	 * max distance between successive spots in a Trace 
	 */
	private double maxDist = 1.0; 
	/**
	 * compiled donor (left half) and acceptor traces, and the donor/acceptor pairs
	 */
	private Vector<TraceData> donors = new Vector<TraceData>();
	private Vector<TraceData> acceptors = new Vector<TraceData>();
	/**
	 * Index i of donorPairMembers and index i of acceptorPairMembers together form pair i, so both
	 * vectors must always grow, reorder and be replaced together.
	 */
	private Vector<TraceData> donorPairMembers = new Vector<TraceData>();
	private Vector<TraceData> acceptorPairMembers = new Vector<TraceData>();
	
	/**
	 * @param numOfTraces - the expected number of traces
	 */
	public TraceList(int numOfTraces, double d) {
		// Delegating first applies the lower bound on maxDist; ensureCapacity only preallocates
		// space.
		this(d);
		traceDataArray.ensureCapacity(numOfTraces);
	}

	public TraceList(double d) {
		maxDist = d; 
		// Distances below one pixel are raised, e.g. d=0.5 becomes 1.0.
		if (maxDist < 1) maxDist = 1;
		traceDataArray = new Vector<TraceData>(); 
	}   

	public void cleanup() {
		traceDataArray.clear();
		System.gc();
	}   
	

	public boolean addRealSpot(SpotData sd) {
		// A spot joins the earliest trace within maxDist, even if a later trace lies closer.
		for (TraceData td : traceDataArray) {
			if (td == null) {
				myLog(" Error: td=null in addRealSpot, numOfTraces="+traceDataArray.size());
				return false;
			}
			// add, if distance condition satisfied
			if (td.addRealSpot(sd)) return true; 		
		}
		// starting a new trace
		TraceData tdNew = new TraceData(sd,maxDist,traceDataArray.size());
		traceDataArray.add(tdNew);
		
		return true;
	}

	public void testTraces(int minThreshold) {
		
		for (TraceData td : traceDataArray) {
			// testTrace only ever sets tracePassedTest to true, so a trace that passed earlier
			// stays passed.
			td.testTrace(minThreshold, psmParameters.minNumOfSpots); 
		}
	}
	
		
	public int getNumOfTraces() {
		return traceDataArray.size();
	}
	
	/**
	 * Computed on the first call and cached; later changes to tracePassedTest do not update it.
	 */
	int numOfTestedTraces = -1;
	public int getNumOfTestedTraces() {
		if (numOfTestedTraces < 0) {
		int n = 0;
		for (TraceData td : traceDataArray) {
			if (td.tracePassedTest) n++;
		}
		numOfTestedTraces = n;
		}
		return numOfTestedTraces;
	}
	public void printCompiledTraces(PrintWriter pw) {
		for (TraceData td : traceDataArray) {
			if (td.tracePassedTest) pw.println(td.getcX()+","+td.getcY()+","+
					td.getInitialFrame()); 
		}
	}
	public TraceData getTrace(int i) {
		return traceDataArray.get(i);
	}
	public TraceData getLastTrace() {
		return traceDataArray.lastElement();
	}
	
	public Vector<TraceData> getTraces() {
		return traceDataArray;
	}

	public double[][] getTracesCoordinates() {
		
		int nTr = getNumOfTraces();
		
		// Sized from the cached count; the loop writes one column per passing trace, in list
		// order.
		double[][] trCoords = new double[2][getNumOfTestedTraces()];
		int n = 0;
		for (int i=0; i<nTr; i++) if (getTrace(i).tracePassedTest) {
			trCoords[0][n] = getTrace(i).getcX();
			trCoords[1][n] = getTrace(i).getcY();
			n++;
		}
			
		return trCoords;
	}
	public void mergeTraces() {
		int nMerged = 0;
		int nTr = getNumOfTraces();
		for (int i=0; i<nTr; i++) {
			if (i%100 == 0) {
				IJ.showProgress((double)i/nTr);
				IJ.showStatus(" merging the traces "+i+"  / "+nTr);
			}
			// The size is reread here because each merge removes an element.
			for (int k=i+1; k<getNumOfTraces(); k++) {
				TraceData td1 = getTrace(i);
				TraceData td2 = getTrace(k);
				double d1 = td1.getcX() - td2.getcX();
				if (d1 < 0) d1 = -d1;
				double d2 = td1.getcY() - td2.getcY();
				if (d2 < 0) d2 = -d2;
				// Uses the sum of the axis distances: dx=0.6 and dy=0.5 give 1.1, so with maxDist
				// 1.0 these traces stay apart.
				if (d1+d2 > maxDist) continue;
				
				// eatUp only fills frames where td1 has no spot, so td2's spots in frames td1
				// already covers are dropped. td1's center moves, which changes later comparisons.
				td1.eatUp(td2);
				traceDataArray.remove(k);
				// the next trace has moved to index k
				k--;
				nMerged++;
			}
		}
		IJ.showProgress(1.0);
		IJ.showStatus(" merging the traces "+nTr+"  / "+nTr);
		myLog(" num Merged = "+nMerged);
	}
	/**
	 * sorts the traces into donors (center x < xSplit) and acceptors, keeping those with
	 * at least minNumOfSpots consecutive frames above their channel's minimum amplitude
	 */
	public void compileDandATraces(int minNumOfSpots, int xSplit, double minDAmplitude, double minAAmplitude) {
		for (TraceData td : traceDataArray) {
			// With xSplit 256, a center at x=255.9 is a donor and one at 256.0 is an acceptor.
			boolean isDonor = td.getcX() < xSplit;
			// The cast truncates the threshold, e.g. 150.7 becomes 150.
			td.testTrace((int)(isDonor ? minDAmplitude : minAAmplitude), minNumOfSpots);
			if (!td.tracePassedTest) continue;
			if (isDonor) donors.add(td); else acceptors.add(td);
		}
	}
	public int getNumOfDonors() {
		return donors.size();
	}
	public int getNumOfAcceptors() {
		return acceptors.size();
	}
	public TraceData getDonor(int i) {
		return donors.get(i);
	}
	public TraceData getAcceptor(int i) {
		return acceptors.get(i);
	}
	public void addDAPair(TraceData donor, TraceData acceptor) {
		donorPairMembers.add(donor);
		acceptorPairMembers.add(acceptor);
	}
	public int getNumOfDAPairs() {
		return donorPairMembers.size();
	}
	public TraceData getDonorPairMember(int i) {
		return donorPairMembers.get(i);
	}
	public TraceData getAcceptorPairMember(int i) {
		return acceptorPairMembers.get(i);
	}

	/**
	 * fills both members of each pair with placeholder spots from traceMargin frames
	 * before the pair's first frame to traceMargin frames after its last
	 */
	public void completeTraces(int traceMargin, int numOfFrames) {
		for (int i=0; i<getNumOfDAPairs(); i++) {
			TraceData td = getDonorPairMember(i), ta = getAcceptorPairMember(i);
			// A donor covering 20..80 and an acceptor covering 25..90 with traceMargin 10 give
			// frames 10..100; the result is clamped to 1..numOfFrames.
			int first = Math.max(1, Math.min(td.getFirstFrameId(), ta.getFirstFrameId()) - traceMargin);
			int last = Math.min(numOfFrames, Math.max(td.getLastFrameId(), ta.getLastFrameId()) + traceMargin);
			td.completeTrace(first, last);
			ta.completeTrace(first, last);
		}
	}

	/**
	 * scores the step events of each pair as PsmExperimentDesign scores a trace
	 * and sorts the pairs by descending score
	 */
	public String countAndSortFretEvents() {
		int nPairs = getNumOfDAPairs();
		if (nPairs == 0) return " no donor/acceptor pairs found";
		final int[] score = new int[nPairs];
		Integer[] order = new Integer[nPairs];
		for (int i=0; i<nPairs; i++) {
			// Rows have the same length as each trace's spotId array, frame 0 included.
			int[][] stepEvents = new int[2][ImageParams.numOfFrames+1];
			getDonorPairMember(i).findStepEvents(stepEvents[0]);
			getAcceptorPairMember(i).findStepEvents(stepEvents[1]);
			score[i] = PsmExperimentDesign.getTraceScore(stepEvents);
			order[i] = i;
		}
		// Sorts indices by descending score. Arrays.sort on objects is stable, so equal scores
		// keep their original pair order.
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) { return score[b] - score[a]; }
		});
		Vector<TraceData> sortedDonors = new Vector<TraceData>(), sortedAcceptors = new Vector<TraceData>();
		for (int i : order) {
			sortedDonors.add(getDonorPairMember(i));
			sortedAcceptors.add(getAcceptorPairMember(i));
		}
		// Replacing both vectors from the same order keeps donor i matched with acceptor i.
		donorPairMembers = sortedDonors;
		acceptorPairMembers = sortedAcceptors;
		// order[0] holds the highest score and order[nPairs-1] the lowest.
		return " FRET events: " + nPairs + " pairs sorted by step event score, scores " + score[order[0]]
				+ " .. " + score[order[nPairs-1]];
	}

	/** one line per pair: number, donor x,y, acceptor x,y, first and last frame */
	public void printDAData(String fileName) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(fileName));
			pw.println("pair,donorX,donorY,acceptorX,acceptorY,firstFrame,lastFrame");
			for (int i=0; i<getNumOfDAPairs(); i++) {
				TraceData td = getDonorPairMember(i), ta = getAcceptorPairMember(i);
				// Pair numbers start at 1. The frame range is the union of both members' spans.
				pw.println((i+1)+","+td.getcX()+","+td.getcY()+","+ta.getcX()+","+ta.getcY()+","
						+Math.min(td.getFirstFrameId(), ta.getFirstFrameId())+","
						+Math.max(td.getLastFrameId(), ta.getLastFrameId()));
			}
		} catch (IOException e) {
			// The error is only logged, so the file may be missing or partly written.
			myLog(" ERROR: Can't write file " + fileName);
		} finally {
			if (pw != null) pw.close();
		}
	}

	/** every compiled donor and acceptor, in baseName+"Donors.csv" and baseName+"Acceptors.csv" */
	public void printAllDonorsAndAcceptors(String baseName) {
		// Writes the compiled donors and acceptors, not just the paired members.
		printTraces(baseName+"Donors.csv", donors);
		printTraces(baseName+"Acceptors.csv", acceptors);
	}

	private void printTraces(String fileName, Vector<TraceData> traces) {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileWriter(fileName));
			pw.println("cX,cY,firstFrame,lastFrame");
			for (TraceData td : traces) {
				pw.println(td.getcX()+","+td.getcY()+","+td.getFirstFrameId()+","+td.getLastFrameId());
			}
		} catch (IOException e) {
			myLog(" ERROR: Can't write file " + fileName);
		} finally {
			if (pw != null) pw.close();
		}
	}

	private void myLog(String s) {
		zLog.getInstance().log(s);
	}
}
