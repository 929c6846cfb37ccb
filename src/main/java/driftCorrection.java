import ij.IJ;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Estimates the frame-to-frame drift of a TIFF stack from intensity gradients and turns it into a
 * per-frame correction for each region.
 */
public class driftCorrection {

	boolean alexStyle = false;
	
	public driftCorrection (boolean alex){
		alexStyle = alex;
	}
	
	/**
	 * computeDriftCompensation 
	 * 
	 * @param path
	 * @param fileName
	 * @param regions regions to compute the shift for, or null for the whole image
	 * @return an array by [Regions][X or Y][Frame Number] of shifts
	 */

	public double [][][] computeDriftCompensation (String path, String fileName, Region [] regions){

		myLog ("computing drift correction ");

		ZTiffOpener zTiffOpener = new ZTiffOpener (path, fileName);
		if (!zTiffOpener.fileIsReadyToRead()) {
			myLog ("canot read file " + path + "/" + fileName);
			return null;
		}
		int width = zTiffOpener.getWidth();
		int height = zTiffOpener.getHeight();
		
		if (regions == null){
			Region r0 = new Region (0, 0, height, width);
			regions = new Region [1];
			regions[0] = r0;
		}
		
		int totalFrames = zTiffOpener.getNumOfFrames();
		int noFrames = totalFrames;
		// In alex style only the first half of the frames is analysed; an odd count leaves the
		// last frame out of that half, e.g. 7 frames give 3.
		if (alexStyle)
			noFrames  = noFrames / 2;
		int nRegions = regions.length;
		// Index 0 of every series stays 0 because the first frame is the reference that the shifts
		// accumulate from.
		double [][][] driftCorrectionXY = new double [nRegions][2][totalFrames]; // we need to keep score for each requested region
		int frameNo = 0;
		short [] previousP = zTiffOpener.getNextFrame();
		for (frameNo = 1; frameNo < noFrames; frameNo++) {
			short [] newP = zTiffOpener.getNextFrame();
			IJ.showProgress ((double) (frameNo-1)/  noFrames);
			IJ.showStatus(" file: " + fileName + " computing shift: " + frameNo + "/" + noFrames);
			if (previousP == null || newP == null) {
				myLog ("could not get frame " + frameNo + ", goodbye ");
				// The entries after this frame stay 0, so the accumulated position keeps its last
				// value from here on.
				break;
			}
		
			for (int rNo = 0; rNo < nRegions; rNo ++){
				double [] shift = findShift (previousP, newP, regions[rNo], width);
				driftCorrectionXY [rNo][0][frameNo] = shift[0];
				driftCorrectionXY [rNo][1][frameNo] = shift[1];
			}
			previousP = newP;
		}
		
		for (int rNo = 0; rNo < nRegions; rNo ++){
			// The range starts at 1 because each step adds the previous frame's position.
			computeCorrection (driftCorrectionXY [rNo][0], driftCorrectionXY [rNo][1], 1, noFrames);
		}
		// if alex style, the remaining frames reuse the correction of the first noFrames frames
		if (alexStyle){
			for (int fNo = noFrames; fNo < totalFrames; fNo++) {
				for (int rNo = 0; rNo < nRegions; rNo ++){
					for (int dir = 0; dir < 2; dir++)
						driftCorrectionXY [rNo][dir][fNo]  = driftCorrectionXY [rNo][dir][fNo-noFrames];
				}
			}
		}
		IJ.showProgress (1.0);IJ.showStatus(" done (drift compensation) ");
		
		return driftCorrectionXY;
	}
	
	private void myLog (String s){ zLog.getInstance().log (s);}
	
	/**
	 * compute Correction: accumulates the frame-to-frame shifts and turns them into the offset from the average shift.
	 * @param x
	 * @param y
	 * @param first
	 * @param numOfFrames
	 */
	private void computeCorrection (double [] x, double [] y, int first,/** inclusive */int numOfFrames/** exclusive */){
		double sumX=0, sumY=0;
		for (int f = first; f < numOfFrames; f++){
			x[f] = x[f] +x[f-1];
			y[f] = y[f] +y[f-1];
			sumX += x[f];
			sumY += y[f];
		}
		// The average covers frames 0..numOfFrames-1. Frame 0 adds nothing to the sum because its
		// position is 0.
		double avgX = sumX/numOfFrames;
		double avgY = sumY/numOfFrames;
		for (int f = 0; f < numOfFrames; f++){
			x[f] = avgX - x[f];
			y[f] = avgY - y[f];
		}
	}
	
	/**
	 * find the shift vector between two images 
	 * @param oldP
	 * @param newP
	 * @param region
	 * @param width
	 * @return 
	 */
	private double [] findShift (short [] oldP, short [] newP, Region region, int width){
		int size = oldP.length;
		int rowOffset = width;
		int safT = getSaf (oldP, region, width);
		int count =0;
		ZSVD svd = new ZSVD (2,1);
		double [] d0 = new double [1];
		double [] d1 =  new double [2];
		// getSaf measures a single pixel difference, but dx and dy each sum four differences,
		// hence the factor 4.
		safT = safT << 2;
		for (int y = region.top; y < region.bottom; y++){
			int p0 = y * width;
			// Stops before a row whose lower neighbours would reach past the end of the frame.
			if ((p0+width+rowOffset)>= oldP.length) break;
			for (int x = region.left; x < region.right; x++){
				int p1 = p0 + x;
				int v000 = oldP [p1] & 0xFFFF;
				int v010 = oldP [p1+1] & 0xFFFF;
				int v100 = oldP [p1+rowOffset] & 0xFFFF;
				int v110 = oldP [p1+rowOffset+1] & 0xFFFF;
				
				int v001 = newP [p1] & 0xFFFF;
				int v011 = newP [p1+1] & 0xFFFF;
				int v101 = newP [p1+rowOffset] & 0xFFFF;
				int v111 = newP [p1+rowOffset+1] & 0xFFFF;
				
				// dx is the right column minus the left column over both frames, and dy is the
				// lower row minus the upper row.
				int dx = (v010+v110+v011+v111) - (v000+v100+v001+v101);
				int dy = (v110+v100+v111+v101) - (v010+v000+v011+v001);
				if ((dx > safT) || (dx < -safT) || (dy> safT) || (dy < -safT)){
					// The new frame minus the old frame, summed over the four pixels.
					d0[0] =  (v011+v001+v111+v101) - (v010+v000+v110+v100);
					d1[0] = dx;
					d1[1] =  dy;
					svd.collect(d1, d0);
					count++;
				}
			}
		}
		return svd.solveVec();
	}
	
	/**
	 * get the gradient threshold above which pixels are used for the shift computation
	 * @param p
	 * @param region
	 * @param width
	 * @return
	 */
	private int getSaf (short [] p, Region region, int width){
		int size = p.length;
		int maxd = 128 * 8;
		// 1024 bins of 128 reach beyond the largest 16-bit difference, 65535, which falls in bin
		// 511.
		int [] hist = new int [maxd]; // one bin per 128 intensity levels
		int diagonalOffset = width + 1;
		// compute histo
		for (int y = region.top; y < region.bottom; y++){
			int p0 = y * width;
			if ((p0+width+diagonalOffset)>= p.length) break;
			for (int x = region.left; x < region.right; x++){
				int p1 = p0 + x;
				int lDiff1 = (p[p1] & 0xFFFF) - (p[p1+diagonalOffset] & 0xFFFF);
				if (lDiff1 < 0) lDiff1 = -lDiff1;
				hist [lDiff1 >> 7]++;
			}
		}
		// size counts the whole frame, not just the region. Example: 512x512 gives 262144 pixels
		// and a threshold of 5242.
		int threshold = size/50;
		if (threshold < 100) threshold = 100;
		int pixelAcc = 0;
		int binNo;
		for (binNo = hist.length-1; binNo >=0; binNo--){
			pixelAcc += hist[binNo];
			if (pixelAcc > threshold) break;
		}
		// If no bin collects enough pixels, binNo ends at -1 and safT is -128, which the lower
		// clamp raises to 100.
		int safT = binNo  << 7; // compute threshold, limited to the range 100..10000
		if (safT > 10000) safT = 10000;
		if (safT < 100){
			IJ.log ("WARNING: drift correction computation threshold too low, = " + safT + " should be at least 100");
			safT = 100;
		}
		return safT;		
	}

	public void printDriftCorrection (String path, String fileName, double [][][] dcm){

		// path is joined to fileName without a separator, so it must end with one.
		String driftFileName = path + fileName + "-DriftCorrection.csv";
		PrintWriter  printOut = null;
		try {
			printOut = new PrintWriter (new FileWriter (driftFileName));
			if (printOut == null) {
				myLog ("ERROR:  printOut = null, cannot write the spot numbers file  " + driftFileName);
				return;
			}
			String line = "frameId, ";
			for (int rNo = 0; rNo < dcm.length; rNo++){
				line = line + "X" + rNo + " , " + "Y" + rNo + " , ";
			}
			printOut.println(line);
			// The row count is taken from the first region, so dcm needs at least one region.
			// Every line ends with a trailing ", ".
			for (int fr = 0; fr < dcm[0][0].length; fr++){
				line = "" + fr + ", ";
				for (int rNo = 0; rNo < dcm.length; rNo++){
					line = line + dcm[rNo][0][fr] + ", " + dcm[rNo][1][fr] + ", ";
				}
				printOut.println(line);
			}
		}catch(IOException e) { myLog("ERROR: Can't write file " + driftFileName); return;}
		finally 			 { if(printOut != null) printOut.close(); }
	}
}
