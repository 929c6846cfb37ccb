import ij.IJ;

import java.io.PrintWriter;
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
	private double minDist = 1.0; 
	
	
	public TraceList(double d) {
		minDist = d; 
		if (minDist < 1) minDist = 1;
		traceDataArray = new Vector<TraceData>(); 
	}   

	public void cleanup() {
		traceDataArray.clear();
		System.gc();
	}   
	

	public boolean addRealSpot(SpotData sd) {
		for (TraceData td : traceDataArray) {
			if (td == null) {
				myLog(" Error: td=null in addRealSpot, numOfTraces="+traceDataArray.size());
				return false;
			}
			// add, if distance condition satisfied
			if (td.addRealSpot(sd)) return true; 		
		}
		// starting a new trace
		TraceData tdNew = new TraceData(sd,minDist,traceDataArray.size());
		traceDataArray.add(tdNew);
		
		return true;
	}

	public void testTraces(int minThreshold) {
		
		for (TraceData td : traceDataArray) {
			td.testTrace(minThreshold); 
		}
	}
	
		
	public int getNumOfTraces() {
		return traceDataArray.size();
	}
	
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
				IJ.showProgress((double)i/(double)nTr);
				IJ.showStatus(" merging the traces "+i+"  / "+nTr);
			}
			for (int k=i+1; k<getNumOfTraces(); k++) {
				TraceData td1 = getTrace(i);
				TraceData td2 = getTrace(k);
				double d1 = td1.getcX() - td2.getcX();
				if (d1 < 0) d1 = -d1;
				double d2 = td1.getcY() - td2.getcY();
				if (d2 < 0) d2 = -d2;
				if (d1+d2 > minDist) continue;
				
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
	private void myLog(String s) {
		zLog.getInstance().log(s);
	}
}
