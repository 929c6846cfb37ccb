/*
 * Holds one rectangular analysis region parsed from a comma-separated definition line and runs
 * per-frame spot detection within it. For each frame below initialFrames, analyzeFrame finds
 * candidate pixels, fits Gaussians, shifts their centres by the optional drift correction and
 * stores them in the shared SingletonSpotList, keeping their ids in spotIdList. compileTraces then
 * feeds those ids into a TraceList and merges and tests the traces; the trace getters need it to
 * have run first. Marked traces are kept separately, can be filled in frame by frame and
 * baseline-corrected, and an optional frame-to-frame noise histogram is gathered and logged per
 * intensity band.
 */
import ij.IJ;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;

public class PsmRegion {
	
	String RegionName;
	String DonorAcceptor;
	int regionId;
	
	int Top;
	int Left;
	int Bottom;
	int Right;
	int MinIntensity;
	
	/**
	 * Set true only by the parsing constructor, when top and left are non-negative, width and
	 * height are positive, and MinIntensity lies strictly between 0 and 65000.
	 */
	boolean OKRegion;
	
	
	double MinFret;
	double minSumIntensities;
	double ExpectedRotation;
	boolean computeRotation;
	boolean computeTranslation;
	int initialFrames;
	
	
	/**
	 * Set on each analyzeFrame call to the shared singleton; compileTraces reads spots through it,
	 * so at least one analyzeFrame call must come first.
	 */
	SingletonSpotList theGList = null;
	/**
	 * Ids of every accepted fit in this region, across all analysed frames, in detection order.
	 */
	Vector<Integer> spotIdList = new Vector<Integer>();
	TraceList TL;
	Vector<TraceData> markedTraces = new Vector<TraceData>();
	
	/**
	 * Count per frame of fits brighter than MinIntensity, indexed by frameIndex; sized
	 * initialFrames+1 so frame numbers up to initialFrames fit.
	 */
	int[] numOfSpotVec = null;

	boolean doNoiseHistogram = false;
	/**
	 * 256 intensity bands of 256 levels each, by 256 difference buckets of 16 levels each; created
	 * lazily by computePixelNoise.
	 */
	int[][] noiseHistogram;
	SigmaFinder sFinder = new SigmaFinder();
	
	spot debugSpot = null;
	
	/**
	 * Per-frame shift subtracted from fitted centres; entry i applies to frame i+1.
	 */
	public double[] driftCorrectionX = null;
	public double[] driftCorrectionY = null;
	
	
	/**
	 * Previous frame's pixels for the noise histogram; only the central part of the region is
	 * copied and read.
	 */
	short[] lastPixels;
	
	//=================================================
	
	PsmRegion(String p, int regionId) {
		// Fields come in the order type flag, donor/acceptor, name, top, left, bottom, right, min
		// intensity, then six optional ones; e.g.
		// "Region,Donor,R1,10,20,110,220,500,0.2,1000,0,true,false,50" gives a 200 by 100 region
		// with initialFrames 50.
		this.regionId = regionId;
		int startPosition = 0, endPosition=0;
		OKRegion = false;
		
		endPosition = p.indexOf(',', startPosition);
		String sourceFlag = p.substring(startPosition, endPosition);
		// Any other leading flag leaves OKRegion false and numOfSpotVec null.
		if (!sourceFlag.equals("Region") && ! sourceFlag.equals("SourceRegion")) return;
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		DonorAcceptor = p.substring(startPosition, endPosition);
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		RegionName = p.substring(startPosition, endPosition);
		
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		// The seven leading fields are required: a missing comma makes indexOf return -1 and
		// substring throw, and non-numeric text throws from Integer parsing.
		Top = new Integer(p.substring(startPosition, endPosition)).intValue();
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		Left = new Integer(p.substring(startPosition, endPosition)).intValue();
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		Bottom = new Integer(p.substring(startPosition, endPosition)).intValue();
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		Right = new Integer(p.substring(startPosition, endPosition)).intValue();
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		MinIntensity = new Integer(p.substring(startPosition, endPosition)).intValue();
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		// Optional fields: an empty entry such as ",," leaves endPosition equal to startPosition,
		// so the field keeps its default of 0 or false.
		if (endPosition > startPosition) 
			MinFret = new Double(p.substring(startPosition, endPosition)).doubleValue();
		

		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		if (endPosition > startPosition) minSumIntensities = new Double(p.substring(startPosition, endPosition)).doubleValue();
		

		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		if (endPosition > startPosition) ExpectedRotation = new Double(p.substring(startPosition, endPosition)).doubleValue();

		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		if (endPosition > startPosition) computeRotation = new Boolean(p.substring(startPosition, endPosition)).booleanValue();

		
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		if (endPosition > startPosition) computeTranslation = new Boolean(p.substring(startPosition, endPosition)).booleanValue();
		
		startPosition = endPosition + 1;
		endPosition = p.indexOf(',', startPosition);
		// The last field may end the string without a trailing comma.
		if (endPosition == -1) endPosition = p.length();
		if (endPosition > startPosition) initialFrames = new Integer(p.substring(startPosition, endPosition)).intValue();
		
		
		if (Top < Bottom && Top >= 0) 
			if (Left < Right && Left >=0) 
				if (MinIntensity > 0 && MinIntensity  < 65000) OKRegion = true; 

		// With initialFrames left at 0 this array has one slot and analyzeFrame processes no
		// frames.
		this.numOfSpotVec = new int[initialFrames+1];
	}
	
	
	// copy constructor. Copy everything except what depends on the frame split
	
	PsmRegion(PsmRegion old) {
		// Spot ids, traces, marked traces, drift correction and noise data start empty or null
		// from the field initialisers, and numOfSpotVec is reallocated rather than shared.
		RegionName = old.RegionName;
		DonorAcceptor = old.DonorAcceptor;
		regionId = old.regionId;
		
		Top = old.Top;
		Left = old.Left;
		Right = old.Right;
		Bottom = old.Bottom;
		MinIntensity = old.MinIntensity;
		OKRegion = old.OKRegion;

		MinFret = old.MinFret;
		minSumIntensities = old.minSumIntensities;
		ExpectedRotation = old.ExpectedRotation;
		computeRotation = old.computeRotation;
		computeTranslation = old.computeTranslation;
		initialFrames = old.initialFrames;
		this.numOfSpotVec = new int[initialFrames+1];

	}

	//===========================================
	
	public void setDebugSpot(int x, int y) {
		// Fits within one pixel of this point in x and y are appended to
		// psmParameters.spotDebugString; the string is started here only if it is still null.
		debugSpot = new spot(x,y);
		if (psmParameters.spotDebugString == null) 
			psmParameters.spotDebugString = "debug spot string: \n";
		return;
	}
	
	//==========
	
	public void analyzeFrame(short[] p, int frameIndex) {
		// Frames at or past initialFrames are ignored.
		if (frameIndex >= initialFrames) return;
		theGList = SingletonSpotList.getInstance();
		buildGaussianList(p,frameIndex);
		if (doNoiseHistogram) computePixelNoise(p);
	}
	
	public int compileTraces() {
		if (doNoiseHistogram) {
				IJ.log(" noise histogram, region = "+RegionName);
				logNoiseHistogram();
		}
		// Built afresh on every call, so calling again discards earlier traces and re-adds every
		// stored spot id.
		TL=new TraceList(psmParameters.fixedSigmaVal/2.0);
		int totalIds = spotIdList.size();
	    int c=0;
		for(Integer t : spotIdList) {
			int id = t.intValue();
			// c is tested before it is incremented, so progress shows at ids 1, 1001, 2001 and so
			// on, as c/totalIds.
			if (c++ % 1000 == 0) {
				IJ.showProgress(((double) c)/totalIds); 
				IJ.showStatus((" compiling traces in region: "+RegionName
						+", spot Id="+c+"/"+totalIds));
				
			}
			SpotData sData = theGList.getSpot(id);
			TL.addRealSpot(sData);
		}
		// Merging follows adding all spots, and testing against MinIntensity follows merging; the
		// return value counts only traces that passed.
		TL.mergeTraces();
		TL.testTraces(MinIntensity);
		return TL.getNumOfTestedTraces();
	}
	
	public void markTrace(TraceData t) {
		// The trace is completed before storing, unlike markNewTrace, which stores a bare trace at
		// the given point.
		t.completeTrace();
		markedTraces.add(t);
	}
	
	public void markNewTrace(double x, double y) {
		TraceData t= new TraceData(x, y);
		markedTraces.add(t);
	}
	
	private void buildGaussianList(short[] p, int frameIndex) {
		// When drift correction is set it is read at frameIndex-1, so frames are numbered from 1
		// and frame 0 would throw.
		if (frameIndex >= initialFrames) return;
		boolean debug = false;
		double shiftX = 0.0;
		double shiftY = 0.0;
		if (this.driftCorrectionX != null) {
			shiftX = this.driftCorrectionX[frameIndex-1];
			shiftY = this.driftCorrectionY[frameIndex-1];
		}
		int imageWidth = ImageParams.imageWidth;
		int imageHeight = ImageParams.imageHeight;
		
		GaussianFitter gf = new GaussianFitter(null);
		// Half-width passed to the spot detector; e.g. fixedSigmaVal 1.0 gives (int)3.5 = 3.
		int wingInt  = (int) ( 2.0 * psmParameters.fixedSigmaVal + 1.5);
		LowLevelSD lldt = new LowLevelSD(p, wingInt, Top, Left, Bottom, Right);
		
		// Full-image mask filled by the detector; nonzero entries mark candidate pixels.
		byte[] spotPixels = new byte[imageWidth*imageHeight];
		lldt.detectSpotPixels(spotPixels, false);
		int pixelCounter = 0;
		int goodFitCounter = 0;
		int t=Top,b=Bottom,l=Left,r=Right;

		// keep a 2 pixel margin from the image border
		if (t< 2) t=2;
		if (b>imageHeight - 2) b= imageHeight - 2;
		if (l< 2) l=2;
		if (r>imageWidth - 2) r= imageWidth - 2;
		
		if (debug) IJ.log(""+RegionName);
		// x0 and x1 are the linear indices of the row's first and end columns; both advance by
		// imageWidth per row, and x-x0+l recovers the column, e.g. l=20 and x=x0+5 give column 25.
		int x0 = t * imageWidth + l;
		int x1 = t * imageWidth + r;
		
		for (int y=t; y<b; y++) {
			boolean isDebugSpotY = false;
			if (this.debugSpot != null) {
				if (y <= this.debugSpot.y+1 && y >= this.debugSpot.y-1) isDebugSpotY = true;
			}
			
			for(int x = x0; x<x1; x++) {
				if (spotPixels[x] > 0) {
					float[] p2 = gf.fitGaussian(p,x-x0+l,y);
					if (isDebugSpotY) {
						if(x-x0+l<=this.debugSpot.x+1 && x-x0+l>=this.debugSpot.x-1) {
							int intensity = 0xffff & p[x];
							String outString = " GF,"+frameIndex+","+intensity+","+Arrays.toString(p2)+"\n";
							psmParameters.spotDebugString +=outString;
						}
					}
					boolean debugSpot = false;
					// A positive p2[3] marks an accepted fit; only such fits are stored, after
					// subtracting this frame's drift from the centre in p2[0] and p2[1].
					if (p2[3] > 0 ) {
						
						p2[0] -= shiftX;
						p2[1] -= shiftY;
						
						
						theGList.addSpot(frameIndex,p2);
						spotIdList.add(new Integer(theGList.getLastSpotId()));
						if (debug || debugSpot) {
							int intensity = 0xffff & p[0];
							IJ.log(" GF,"+frameIndex+","+intensity+","+theGList.getLastSpot().getSpotData());
						}
						// Only fits whose p2[5] exceeds MinIntensity count toward this frame's
						// spot number, though dimmer accepted fits are still stored.
						if (p2[5] > MinIntensity) goodFitCounter++;
					}
					pixelCounter++;	
				}
			}
			x0 +=imageWidth;
			x1 +=imageWidth;
		}
		numOfSpotVec[frameIndex] = goodFitCounter;
	}
	
	public Region getRegionCoords() {
		// Arguments go in the order top, left, right, bottom, unlike the t-l-b-r order used in
		// logRegionDesign.
		return new Region(Top,Left, Right, Bottom);
	}
	
	public int getWidth() { return (Right - Left);}
	public int getHeight() { return (Bottom  - Top); }
	public int getArea() {return getWidth() * getHeight(); }
	/**
	 * These trace getters dereference TL, which exists only after compileTraces.
	 */
	public int getNumOfTraces() {return TL.getNumOfTraces();}
	public int getNumOfTestedTraces() {return TL.getNumOfTestedTraces();}
	public int getNumOfMarkedTraces() {return markedTraces.size();}
	/**
	 * Matches by substring, so a value containing both words makes the region both donor and
	 * acceptor.
	 */
	public boolean isDonor() {return DonorAcceptor.contains("Donor");}
	public boolean isAcceptor() {return DonorAcceptor.contains("Acceptor");}
	public double getMinFret() {return MinFret;}
	public double getMinSumIntensities() {return minSumIntensities;}
	public double getExpectedRotation() {return ExpectedRotation;}
	public boolean getComputeRotation() {return computeRotation;}
	public boolean getComputeTranslation() {return computeTranslation;}
	
	public double getDiagonal() {
		double width = getWidth();
		double height = getHeight();
		return Math.sqrt(width * width + height * height);
	}
	
	public Vector<Integer> getDetectedSpotIds() {
		return spotIdList;
	}
	
	public Vector<TraceData> getCompiledTraces() {
		return TL.getTraces();
	}
	
	public double[][] getTraceCoordinates() {
		return TL.getTracesCoordinates();
	}
	
	public double[] getRegionCenter() {
		double[] returnVal = new double[2];
		returnVal[0] = ((double) (Left + Right))/2.0;
		returnVal[1] = ((double) (Top + Bottom))/2.0;
		return returnVal;
	}
	
	public void addMissingGaussiansToMarkedTraces(short[] pixels, int frameIndex) {
		// The noise estimate covers the whole frame, not only this region; drift is looked up at
		// frameIndex-1 as in buildGaussianList.
		int stdev = computeStdev(pixels);
		// The fitter receives this region's sFinder, the same object findSigma queries.
		GaussianFitter gf = new GaussianFitter(this.sFinder);
		double shiftX = 0.0;
		double shiftY = 0.0;
		if (this.driftCorrectionX != null) {
			shiftX = this.driftCorrectionX[frameIndex-1];
			shiftY = this.driftCorrectionY[frameIndex-1];
		}
		for (TraceData td : markedTraces) {
			td.addMissingGaussian(pixels, frameIndex, shiftX, shiftY, gf, stdev);
		}
	}
	
	public void findSigma() {
		// A negative result signals failure. The warning fires when either sigma exceeds the other
		// by more than 30 percent, e.g. 1.4 against a presumed 1.0.
		double bestSigma = this.sFinder.findSigma(0.7,1.5,10,false);
		if (bestSigma < 0.0) IJ.log(" Cannot compute Sigma in region \""+ RegionName+"\"");
		else IJ.log(" Sigma in region \"" +RegionName +"\" = "+bestSigma);
		if (bestSigma >= 0.0 && (bestSigma > 1.3 * psmParameters.fixedSigmaVal || psmParameters.fixedSigmaVal > bestSigma * 1.3))
			IJ.log("WARNING: best sigma significantly different than presumed sigma, "+bestSigma+" : "+psmParameters.fixedSigmaVal);
	}
	
	public void correctBaseline() {
		for (TraceData td: markedTraces) {
			td.correctBackground();
		}
	}

	public String getNumOfSpots(int frameNumber) {
       // Frames outside the array report "0".
       if (frameNumber >= this.numOfSpotVec.length) return "0";
       return ""+this.numOfSpotVec[frameNumber];
	}
	
	public void printCompiledTraces(PrintWriter pOut) {
		pOut.println("cX,cY,initialFrame");
		TL.printCompiledTraces(pOut);
	}
	
	public void logRegionDesign() {
		String logPrint = "Region Name ="+RegionName+"\n";
		logPrint += "donor acceptor: "+this.DonorAcceptor+"\n";
		logPrint += "regionId = "+this.regionId + "\n";
		logPrint += "geometry (t-l-b-r) : "+Top + ", "+ Left+", "+Bottom+", "+Right+"\n";
		logPrint += "Min Intensity = "+MinIntensity+"\n";
		logPrint += "MinFret = "+MinFret+"\n";
		logPrint += "minSumIntensities = "+minSumIntensities+"\n";
		logPrint += "Expected Rotation="+this.ExpectedRotation+"\n";
		logPrint += "compute rotation ="+computeRotation+"\n";
		logPrint += "initial frames ="+this.initialFrames+"\n";
		zLog.getInstance().log(logPrint);

	}
	
	// standard deviation of the differences between pixels two positions apart
	private int computeStdev(short[] p) {
		// Sample standard deviation over all index pairs i, i+2 of the whole array, including
		// pairs spanning a row end, truncated to int; needs at least four pixels. E.g. [10,0,14,2]
		// gives differences -4 and -2, so (20 - 36/2)/1 = 2 and sqrt truncates to 1.
		double counter = 0.0;
		double sum = 0.0;
		double sumOfSquares = 0.0;
		for (int i=0; i< p.length -2; i++) {
			int value = (0xffff & p[i]) - (0xffff & p[i+2]);
			counter++;
			sum += value;
			sumOfSquares += (double) value * value;
		}
		return (int) Math.sqrt((sumOfSquares - sum * sum / counter)/ ( counter - 1.0));
	}
	
	private int computeBackground(short[] pixels) {
		
		// A quarter of the width and height is trimmed from every side; e.g. a 200 by 100 region
		// samples columns Left+50 to Right-50 and rows Top+25 to Bottom-25.
		int w = Right-Left;
		int h = Bottom - Top;
		int area = w*h;
		// 1024 bins of 64 levels cover the full unsigned 16-bit range.
		int[] hist = new int[1024];
		int imageWidth = ImageParams.imageWidth;
		
		int left3 = w / 4;
		int right3 = w / 4;
		int top3 = h / 4;
		int bottom3 = h / 4;
		
		// intensity histogram of the central part of the region, 64 levels per bin
		for (int y = Top + top3; y < Bottom - bottom3; y++) {
			int offset = y * imageWidth;
			for (int x = Left + left3; x < Right - right3; x++) {
				int intensity = 0xffff & (int) pixels[offset+x];
				hist[intensity>>6]++;
			}
		}
		
		// bkCutoff becomes the first bin at which the running count from bin 0 exceeds a quarter
		// of the whole region's area.
		int crit = area/ 4;
		int bkCutoff=0;
		int sum = hist[0]+hist[1];
		int peakSum = sum + hist[2];
		int maxPeakSum = peakSum;
		int peakBin = 1;
		// peakSum is a sliding sum over three bins; the bin with the largest one is taken as background
		for (int i=3; i<hist.length-1;i++) {
			sum+= hist[i];
			if (sum > crit && bkCutoff == 0) bkCutoff = i;
			// At loop index i, peakSum still holds bins i-3 to i-1, and peakBin stores i for the
			// largest such window; the result is that index times 64.
			if (peakSum > maxPeakSum) {
				maxPeakSum = peakSum;
				peakBin=i;
			}
			peakSum += hist[i] - hist[i-3];
		}
		int background = peakBin << 6;
		int cutoffBackground = bkCutoff << 6;
		return background;
	}
	
	private void computePixelNoise(short[] pixelData) {
		// The first call only records the central pixels; each later call bins the absolute change
		// since the previous call's frame.
		if (this.noiseHistogram == null) this.noiseHistogram = new int[256][256];
		
		int w = Right-Left;
		int h = Bottom - Top;
		
		int left3 = w / 4;
		int right3 = w / 4;
		int top3 = h / 4;
		int bottom3 = h / 4;
		
		int imageWidth = ImageParams.imageWidth;
		if (lastPixels == null) {
			lastPixels= new short[pixelData.length];
			for (int y = Top + top3; y < Bottom - bottom3; y++) {
				int offset = y * imageWidth;
				for (int x = Left + left3; x < Right - right3; x++) {
					lastPixels[offset+x] = pixelData[offset+x];
				}
			}
		} else {
			for (int y = Top + top3; y < Bottom - bottom3; y++) {
				int offset = y * imageWidth;
				for (int x = Left + left3; x < Right - right3; x++) {
					int currentIntensity = 0xffff & (int) pixelData[offset+x];
					int lastIntensity = 0xffff & (int) lastPixels[offset+x];
					lastPixels[offset+x] = pixelData[offset+x];
					int diff = currentIntensity - lastIntensity;
					if (diff < 0) diff = -diff;
					// Differences are bucketed at 16 levels and clamped to bucket 255; the band is
					// the current intensity in steps of 256. E.g. 1000 after 900 gives 100>>4 = 6,
					// counted at [3][6].
					diff = diff >> 4;
					if (diff >= 256) this.noiseHistogram[currentIntensity >> 8][255]++;
					else this.noiseHistogram[currentIntensity >> 8][diff]++;
				}
			}
		}
		
		
	}
	
	private void logNoiseHistogram() {
		// Needs computePixelNoise to have run at least once, since noiseHistogram is created
		// there. For each band it logs the lowest intensity, the count and the median bucket
		// scaled back by 16; the median is the first bucket where the running count exceeds half
		// the total, and an empty band reports 0.
		int numOfColumns = this.noiseHistogram.length;
		int numOfRows = this.noiseHistogram[0].length;
		for (int column=0; column < numOfColumns; column++) {
			int rowSum = 0;
			for (int row=0; row<numOfRows; row++) rowSum += this.noiseHistogram[column][row];
			int pointer = rowSum/2;
			int row=0;
			if (rowSum > 0) {
				int sum = 0;
				for (; row < numOfRows; row++) {
					sum += this.noiseHistogram[column][row];
					if (sum > pointer) break;
				}
			}
			IJ.log(""+(column << 8)+", "+rowSum+", "+(row << 4));
		}
	}
	
	public void setDriftCorrection(double[] x, double[] y) {
		// Only the first call takes effect; later calls log an error and keep the existing arrays.
		if (this.driftCorrectionX != null || this.driftCorrectionY != null){
			IJ.log("ERROR: drift correction should be null at this point");
			return;
		}
		// Both arrays are copied to x's length, so y must be at least as long.
		int vecSize = x.length;
		this.driftCorrectionX = new double[vecSize];
		for (int i=0; i < vecSize; i++) this.driftCorrectionX[i] = x[i];
		this.driftCorrectionY = new double[vecSize];
		for (int i=0; i < vecSize; i++) this.driftCorrectionY[i] = y[i];
	}
	
}
