/*
 * Holds one rectangular analysis region of an image stack, configured from a comma-separated
 * definition, and turns its frames into fitted spots and then traces. For each frame below
 * initialFrames, analyzeFrame marks candidate pixels inside the rectangle, fits each one with
 * GaussianFitter, stores the fits in singleton spot lists and keeps the ids of the accepted fits.
 * compileTraces then passes those ids to a TraceList, which merges and tests them. Marked traces
 * are handled on their own path: they can be filled with fits for frames where they lack one,
 * baseline-corrected, and they feed the SigmaFinder. Drift correction shifts accepted positions
 * only in frames analysed after it is set.
 */
import ij.IJ;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Vector;

public class PsmRegion {
	String RegionName;
	String DonorAcceptor;
	/**
	 * Chooses the fit-histogram lists in buildGaussianList: id 0 uses its own pair, and every
	 * other id shares the second pair.
	 */
	int regionId;
	/**
	 * The loops treat Bottom and Right as exclusive, so getWidth and getHeight are plain
	 * differences. MinIntensity is compared against index 5 of each fit.
	 */
	int Top, Left, Bottom, Right, MinIntensity;
	boolean OKRegion;
	double  MinFret,  minSumIntensities, ExpectedRotation, expectedTranslationX, expectedTranslationY;
	boolean computeRotation; 
	int initialFrames;
	
	SingletonSpotList theGList = null; 
	Vector<Integer> spotIdList = null;
	TraceList TL;
	Vector<TraceData> markedTraces = null; 
	/**
	 * Accepted spot count per frame, indexed by the 1-based frame number; sized initialFrames+1 by
	 * allocateBuffers.
	 */
	int[] numOfSpotVec = null;
	boolean doNoiseHistogram = false; 
	/**
	 * Rows are current intensity divided by 256; columns are the frame-to-frame change divided by
	 * 16, with the last column collecting every larger change.
	 */
	int[][] noiseHistogram; 
	SigmaFinder sFinder = new SigmaFinder(); 
	spot debugSpot = null;
	
	public double[] driftCorrectionX = null, driftCorrectionY = null;
		
	/**
	 * Previous frame's pixels, copied only for the middle of the region, used by
	 * computePixelNoise.
	 */
	short[] lastPixels;
	
    PsmRegion(String regionString, int regionId){
    	this.regionId = regionId;
    	int ind1=0, ind2=0;  		
    	OKRegion = false;
    
    	// name
    	ind2 = regionString.indexOf(',',ind1);
    	// A record whose first field is not "Region" or "SourceRegion" returns here, so OKRegion
    	// stays false and the buffers are never allocated. Each later field is read by moving ind1
    	// just past the last comma found.
    	String recordName = regionString.substring(ind1, ind2);
    	if((!recordName.equals("Region")) && !(recordName.equals("SourceRegion")))
    		return; 

    	//donor acceptor
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1);
    	DonorAcceptor= regionString.substring(ind1, ind2);
    	
    	// region name
    	ind1 = ind2 + 1;
    	ind2 = regionString.indexOf(',',ind1);
    	RegionName= regionString.substring(ind1, ind2);
    	
    	// Top
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1);
    	// For "Region,Donor,Left,10,0,500,250,300,..." this gives Top=10, Left=0, Bottom=500,
    	// Right=250 and MinIntensity=300.
    	Top = Integer.parseInt(regionString.substring(ind1, ind2));

    	// Left
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1);
    	Left = Integer.parseInt(regionString.substring(ind1, ind2));

    	// Bottom
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1);
    	Bottom = Integer.parseInt(regionString.substring(ind1, ind2));
    	
    	//Right
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1);
    	Right = Integer.parseInt(regionString.substring(ind1, ind2));
    	
    	//Intensity
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1);
    	MinIntensity = Integer.parseInt(regionString.substring(ind1, ind2));
    	
        // minimum Fret
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1); 
    	// this experiment may not have the MinFret option. 
    	if(ind2 > ind1)
    		MinFret = Double.parseDouble(regionString.substring(ind1, ind2));
    	
    	// Minimum of Donor + Acceptor: 
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1); 
    	// this experiment may not have the minSumIntensities option. 
    	if(ind2 > ind1)
    		minSumIntensities = Double.parseDouble(regionString.substring(ind1, ind2));
    			
    	
    	// expected rotation for this region
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1); 
    	// this experiment may not have the input rotation. 
    	if(ind2 > ind1)
    		ExpectedRotation = Double.parseDouble(regionString.substring(ind1, ind2));

    	// attempt to compute rotation later on 
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1); 
    	// this experiment may not have the input rotation. 
    	if(ind2 > ind1)
    		computeRotation = Boolean.parseBoolean(regionString.substring(ind1, ind2));
		
    	// fixed translation if computeRotation is not set:
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1); 
    	// this experiment may not have the input translation
    	if(ind2 > ind1 ){
    		// The translation is read only when computeRotation is false. The substring starts one
    		// character past the comma, so the character right after the comma is not part of x:y.
    		if(!computeRotation) {
    			String translationStr = regionString.substring(ind1+1, ind2);
    			String[] subStrings = translationStr.split(":"); 
    			if(subStrings.length != 2) {
    				IJ.log("ERROR: translation string  should have the format x:y, instead is "+translationStr);
    				return;
    			}
    			expectedTranslationX = Double.parseDouble(subStrings[0]);
    			expectedTranslationY = Double.parseDouble(subStrings[1]);		
    		}
    	}
    	ind1 = ind2+1;
    	ind2 = regionString.indexOf(',',ind1);
    	// the last parameter string may not have a ',' after it. 
    	if(ind2 == -1) ind2= regionString.length();
    	if(ind2 > ind1)
    		initialFrames = Integer.parseInt(regionString.substring(ind1, ind2));
    
 
    	
    	// A region is usable only if its rectangle has positive size, starts at non-negative
    	// coordinates, and has MinIntensity strictly between 0 and 65000.
    	if (Top>=Bottom || Top < 0 || Left >= Right || Left < 0|| MinIntensity <=0 || MinIntensity >= 65000){
        	OKRegion= false;
    	}
    	else 
    		OKRegion= true; 
    	
    	// allocate arrays or reset them if not null 
    	allocateBuffers();
    		 	
    }
    
	/**
	 * Copies only the configuration. Spots, traces, drift correction, the debug spot and the noise
	 * state start empty in the copy.
	 */
	PsmRegion(PsmRegion other){
		this.RegionName = other.RegionName;
		this.DonorAcceptor = other.DonorAcceptor;
		this.regionId = other.regionId;
		this.Top = other.Top;
		this.Left = other.Left;
		this.Right = other.Right;
		this.Bottom = other.Bottom;
		this.MinIntensity = other.MinIntensity;
		this.OKRegion = other.OKRegion;
		this.MinFret = other.MinFret;	
		this.minSumIntensities = other.minSumIntensities;
		this.ExpectedRotation = other.ExpectedRotation;
		this.expectedTranslationX = other.expectedTranslationX;
		this.expectedTranslationY = other.expectedTranslationY;
		this.computeRotation = other.computeRotation;
		this.initialFrames = other.initialFrames;
		
		allocateBuffers();
		
	}
	private void allocateBuffers(){
		spotIdList = null;
		numOfSpotVec= null;  
		markedTraces = null; 
		System.gc();
		
		spotIdList = new Vector<Integer>();
		// Frames are numbered from 1 and analyzeFrame stops below initialFrames, so
		// initialFrames+1 slots cover every index written.
		numOfSpotVec = new int[initialFrames+1];  
		markedTraces = new Vector<TraceData> (); 
	} 
	public void setDebugSpot(int x, int y){
		debugSpot = new spot(x,y);
		// Starts the shared debug text once. buildGaussianList appends to it every fit within one
		// pixel of this spot.
		if(psmParameters.spotDebugString==null) psmParameters.spotDebugString="debug spot string: \n";
	}
	
	public  void analyzeFrame(short[] pixels, int frameNum){
		// Frames at or past initialFrames are ignored, so no spots are recorded for them.
		if (frameNum >= initialFrames) return;
		
		theGList = SingletonSpotList.getInstance();
		buildGaussianList(pixels, frameNum);
		
		if(doNoiseHistogram)
			computePixelNoise(pixels); 
	}
	public int compileTraces(){
		
    	if(doNoiseHistogram){
    		IJ.log(" noise histogram, region = "+ RegionName);
	    	logNoiseHistogram();
    	}
		// at this point gList has all gaussians. need to compile traces here:
		TL = new TraceList ( psmParameters.fixedSigmaVal/2);
		
		int totalGaussians =  spotIdList.size(), gaussNum=0;
		for (Integer spot0 : spotIdList) {
			int spotId = spot0;
			// Post-increment makes the first update show 1/total, then 1001/total, and so on, once
			// every 1000 spots.
			if((gaussNum++%1000) == 0 ) {
				IJ.showProgress( (double) gaussNum / totalGaussians);
				IJ.showStatus(" compiling traces in region: "+RegionName+", spot Id="+gaussNum+"/"+totalGaussians);
				
			}
			SpotData gd = theGList.getSpot(spotId);

			TL.addRealSpot(gd);
			
		}
		TL.mergeTraces();
		// The tests use MinIntensity and the result is the count of traces that pass them; merging
		// happens first, so the tests see the merged traces.
		TL.testTraces(MinIntensity);
		int numOfTestedTraces = TL.getNumOfTestedTraces();
		return numOfTestedTraces;
		
	}

	public void markTrace (TraceData td){
		// A trace is completed before it is stored, unlike markNewTrace, which stores a bare
		// position.
		td.completeTrace();
		markedTraces.add(td);
		
	}
	public void markNewTrace(double x, double y) {
		TraceData td = new TraceData(x,y);
		markedTraces.add(td);
		
		
	}
	
	private void buildGaussianList(short[] pixels, int frameNum) {
		if (frameNum >= initialFrames) return;
		boolean TMP  = false;
		double dx=0, dy=0; 
		if(driftCorrectionX!=null){
			// Drift arrays are indexed from 0 while frames start at 1, so frame 1 reads index 0.
			dx = driftCorrectionX[frameNum-1];
			dy = driftCorrectionY[frameNum-1];
		}
		
		int imageWidth = ImageParams.imageWidth;
		int imageHeight = ImageParams.imageHeight;
		GaussianFitter fitter = new GaussianFitter(null);  
		// every fit and the bright fits, for the amplitude histograms
		SingletonSpotList allFits = (regionId == 0) ? Singleton0TSpotList.getInstance() : Singleton1TSpotList.getInstance();
		SingletonSpotList brightFits = (regionId == 0) ? Singleton0BSpotList.getInstance() : Singleton1BSpotList.getInstance();
		// Region 1 clears the shared lists at frame 1, so it must analyse frame 1 before regions 2
		// and up; otherwise their frame-1 fits would be erased.
		if (frameNum == 1 && regionId <= 1) { // regions 1, 2, ... share the "other regions" lists
			allFits.setZeroSpots();
			brightFits.setZeroSpots();
		}
		// Truncation gives 3 for a sigma of 1.0 and 4 for a sigma of 1.3 (2.6+1.5=4.1).
		int windowRadius = (int) (2*psmParameters.fixedSigmaVal + 1.5);
		LowLevelSD lowLevelSD = new LowLevelSD(pixels, windowRadius, Top, Left, Bottom, Right);
		// The mask covers the whole image; LowLevelSD sets a positive byte at each candidate pixel
		// inside the rectangle.
		byte[] spotPixels = new byte[imageWidth*imageHeight];
		
		lowLevelSD.detectSpotPixels(spotPixels, false);
		int x, y, _pixelInd=0, spotsFoundCurrentFrame = 0;
		
		int _top=Top, _left=Left, _right=Right, _bottom=Bottom;
		
		// Clamping keeps candidates at least two pixels from the top and left image edges, and
		// stops the exclusive bottom and right bounds at size minus 2.
		if(_top < 2) _top=2; 
		if(_bottom > imageHeight-2) _bottom = imageHeight-2; 
		if(_left < 2) _left = 2;
		if(_right > imageWidth-2) _right = imageWidth-2;
		
		if(TMP)IJ.log(""+RegionName);
		for (y=_top; y< _bottom; y++){
			_pixelInd = y*imageWidth + _left;
			
			// add debug data: 
			boolean debugRow= false; 
			if(debugSpot != null && y <= debugSpot.y +1 && y >= debugSpot.y -1) debugRow = true;
			
			for (x=_left; x< _right; x++, _pixelInd++){
				
				if (spotPixels[_pixelInd] > 0){
					// localMax, now do gaussian fit
					float[] gaussianData =  fitter.fitGaussian(pixels, x ,y);
					if(debugRow && x<=debugSpot.x+1 && x>= debugSpot.x-1){
						// Masking with 0xFFFF reads the stored short as an unsigned 16-bit
						// intensity.
						int intensity = (0xFFFF & pixels[_pixelInd]);
						
						String debugStr=" GF,"+frameNum+","+intensity+","+Arrays.toString(gaussianData)+"\n";
						psmParameters.spotDebugString += debugStr;
					}
						
					boolean debugOut = false;
					// Histogram lists get every fit with a positive sigma, before the intensity
					// cut and before drift correction, so they hold uncorrected positions.
					if (gaussianData[3] > 0) {
						allFits.addSpot(frameNum, gaussianData);
						if (gaussianData[5] > MinIntensity) brightFits.addSpot(frameNum, gaussianData);
					}
		    		// A fit whose index-5 value equals MinIntensity exactly passes this test, yet
		    		// it was left out of brightFits, which needs a strictly greater value.
		    		if ( gaussianData[5] <  MinIntensity){
		    			continue;
		    		}
		    		// index 3 holds sigma, indices 0 and 1 the x and y position
		    		if(gaussianData[3] > 0){
			    		// Drift is subtracted only from accepted fits, so stored positions are in
			    		// the drift-corrected frame.
			    		gaussianData[0] -= dx;
			    		gaussianData[1] -= dy; 

						theGList.addSpot(frameNum, gaussianData);
					
						// Keeping the id in this region's list is what lets compileTraces find
						// this region's spots in the shared singleton list.
						spotIdList.add(theGList.getLastSpotId());
					
						if(TMP || debugOut){
							int intensity = (0xFFFF & pixels[0]);
							
							IJ.log(" GF,"+frameNum+","+intensity+","+theGList.getLastSpot().getSpotData());
						}
					
						spotsFoundCurrentFrame ++;
		    		}
				}
			}
		}
		
		// Counts only fits that passed both the intensity test and the sigma test.
		this.numOfSpotVec[frameNum] = spotsFoundCurrentFrame;
	}

	public Region getRegionCoords (){
		return new Region(Top, Left, Bottom, Right);
	}
	public int getWidth(){
		return Right-Left;
	}
	public int getHeight(){
		return Bottom-Top;
	}
	public int getArea(){
		return getWidth() * getHeight();
	}

	public int getNumOfTraces(){
		return TL.getNumOfTraces();
	}

	public int getNumOfTestedTraces(){
		return TL.getNumOfTestedTraces();
	}
	
	public int getNumOfMarkedTraces(){
		return markedTraces.size();
	}

	public boolean isDonor(){
		// Matching is by substring, so a value containing both words makes isDonor and isAcceptor
		// both true.
		return DonorAcceptor.contains("Donor");
	}
	public boolean isAcceptor(){
		return DonorAcceptor.contains("Acceptor"); 
	}
	public double getMinFret(){
		return MinFret;
	}
	public double getMinSumIntensities(){
		return minSumIntensities;
	}
	/**
	 * Order is rotation, translation x, translation y; a field absent from the definition stays 0.
	 */
	public double[] getExpectedRegistration(){
		double[] registration = new double[3]; 
		registration[0] = ExpectedRotation;
		registration[1] = expectedTranslationX; 
		registration[2] = expectedTranslationY; 
		return registration;  
	}
	public boolean getComputeRotation(){
		return computeRotation;
	}
	public double getDiagonal(){
		double width = getWidth();
		double height = getHeight();
		// For example, a 300 by 400 region gives 500.
		return Math.sqrt(width*width+height*height); 
	}
	public Vector<Integer> getDetectedSpotIds() {
		// Returns the live vector, so later frames keep adding to what the caller holds.
		return spotIdList;
	}
	public Vector<TraceData> getCompiledTraces(){
		return TL.getTraces();
	}
	public double[][] getTraceCoordinates(){
		return TL.getTracesCoordinates();	
	}
	public double[] getRegionCenter(){
		double[] center = new double[2]; 
		center[0] = (Left + Right)/2.0;
		// With Left=0 and Right=255 the x centre is 127.5; dividing by 2.0 keeps the half pixel.
		center[1] = (Top + Bottom)/2.0; 

		return center;  
	}
	
	public void addMissingGaussiansToMarkedTraces(short[] pixels, int frameNumber) { 
		// The noise estimate is taken over the whole frame, not just this region, and is passed to
		// each trace's fit.
		int stdv = computeStdev(pixels);
		// Uses the same SigmaFinder that findSigma queries later.
		GaussianFitter fitter = new GaussianFitter(sFinder);
		double dx = 0, dy=0;
		if(driftCorrectionX!=null){
			dx = driftCorrectionX[frameNumber-1];
			dy = driftCorrectionY[frameNumber-1];
		}
		for(TraceData td: markedTraces){
			// Traces that report themselves as not inside get no fit for this frame.
			if(!td.isInside()) continue;
			td.addMissingGaussian(pixels, frameNumber, dx, dy,  fitter, stdv);
		}
	}
	
	public void findSigma(){
		// a negative sigma means it could not be computed
		double sigma=sFinder.findSigma( 0.7, 1.5, 10, false);
		if(sigma < 0)
			IJ.log(" Cannot compute Sigma in region \""+RegionName+"\"");
		else
			IJ.log(" Sigma in region \""+RegionName+"\" = "+sigma);
				
		// Warns when either sigma is over 1.3 times the other; with a fixed sigma of 1.0, a found
		// 1.4 warns and 1.25 does not.
		if(sigma >= 0 && (sigma > 1.3*psmParameters.fixedSigmaVal  || psmParameters.fixedSigmaVal > 1.3 * sigma))
			IJ.log("WARNING: best sigma significantly different than presumed sigma, "+sigma+" : "+psmParameters.fixedSigmaVal);  	
		
	}
	public void correctBaseline() {
		for (TraceData td: markedTraces) {
			td.correctBackground();
		}
	}

	public String getNumOfSpots(int frame){
		// Frames past the array report "0" instead of failing.
		if(frame >= numOfSpotVec.length) return "0"; 
		else return ""+numOfSpotVec[frame];
	}
	public void printCompiledTraces(PrintWriter pw) {
		pw.println("cX,cY,initialFrame");
		TL.printCompiledTraces(pw);
	}
	
	
	public void logRegionDesign(){
		String logStr  = "Region Name ="+RegionName+"\n";
		logStr += "donor acceptor: "+DonorAcceptor+"\n";
		logStr += "regionId = "+regionId+"\n";
		logStr += "geometry (t-l-b-r) : "+Top+", "+Left+", "+Bottom+", "+Right+"\n";
		logStr += "Min Intensity = "+MinIntensity+"\n";
		logStr += "MinFret = "+MinFret+"\n";
		logStr += "minSumIntensities = "+minSumIntensities+"\n";
		logStr += "Expected Rotation="+ExpectedRotation+"\n";
		logStr += "compute rotation ="+computeRotation+"\n";
		logStr += "initial frames ="+ initialFrames+"\n";
		
		zLog.getInstance().log(logStr);
		
	}
	private int computeStdev(short[] pixels) {
		double variance, pixelDiff, averageSum=0, pixelDiffSq, sumDiffSq = 0, number=0;
		for(int ind=0; ind< pixels.length-2; ind++){
			// Takes the difference between each pixel and the pixel two positions later. For
			// pixels 10,0,12,0 the differences are -2 and 0, so the variance is (4-4/2)/1=2 and
			// the result truncates to 1. Fewer than four pixels leave number-1 at zero or below.
			pixelDiff = ( (pixels[ind]& 0x0FFFF) -(pixels[ind+2] & 0x0FFFF));
			number ++;
			averageSum += pixelDiff;
			pixelDiffSq = pixelDiff*pixelDiff;
			sumDiffSq += pixelDiffSq;
		}
		variance = ( sumDiffSq - (averageSum*averageSum/number))/(number-1);
		return ( (int) Math.sqrt(variance));
	}

	private int computeBackground(short[] pixels){
		int width = Right - Left, height = Bottom-Top, area = width*height;
		int histogram[] = new int[1024];
		int imageWidth = ImageParams.imageWidth;
		
		// Only the middle half of the region in each direction is sampled, since a quarter of the
		// width and height is trimmed from each side.
		int w_edge = width/4, h_edge = height/4;
		int rInd;
		// intensity histogram of the middle of the region, 64 intensity levels per bin
		for(int r=Top+h_edge; r<Bottom-h_edge; r++){
			rInd = r*imageWidth;
			for(int c=Left+w_edge; c<Right-w_edge; c++){
				// Shifting right by 6 gives 1024 bins of 64 levels each, covering the full 16-bit
				// range.
				histogram[(pixels[rInd+c] & 0x0FFFF)>>6]++;
			}
		}
		int quarterArea = area/4;
		int q1Ind=0, sum=histogram[0]+histogram[1];
		int max2 = sum + histogram[2];
		int maxCounterVal = max2, maxCounterInd = 1;
		// background is taken where a sliding 3-bin window holds the most pixels
		for(int binNum=3; binNum< histogram.length-1; binNum++){
			sum += histogram[binNum];
			if(sum > quarterArea && q1Ind==0) q1Ind=binNum;
			if(max2 > maxCounterVal){
				maxCounterVal=max2;
				maxCounterInd = binNum;
			}
			max2 += (histogram[binNum] - histogram[binNum-3]);
		}
		
		int intensityVal = maxCounterInd<<6;
		int q1Val = q1Ind<<6;
		return intensityVal;
	}

	private void computePixelNoise(short[] pixels) {
		if(noiseHistogram==null)
			noiseHistogram = new int[1<<8][1<<8];
		int width = Right - Left, height = Bottom - Top;
    	int w_edge = width/4, h_edge = height/4;  // use only the middle of the region
		int imageWidth = ImageParams.imageWidth;
		int  rInd;
		int curPixVal, lastPixVal, delta; 
		// The first call only stores the middle pixels as the baseline; differences start with the
		// second frame analysed.
		if( lastPixels ==null){
			lastPixels = new short[pixels.length];

			for(int r=Top+h_edge; r<Bottom-h_edge; r++){
				rInd = r*imageWidth;
				for(int c=Left+w_edge; c<Right-w_edge; c++){
					lastPixels[rInd+c] = pixels[rInd+c];
				}
			}
		}
		else{
			for(int r=Top+h_edge; r<Bottom-h_edge; r++){
				rInd = r*imageWidth;
				for(int c=Left+w_edge; c<Right-w_edge; c++){
					curPixVal = pixels[rInd+c] & 0x0FFFF;
					lastPixVal = lastPixels[rInd+c] & 0x0FFFF;
					lastPixels[rInd+c] = pixels[rInd+c];
				    delta = curPixVal - lastPixVal;
					if(delta < 0) delta = -delta;
					// For example, a current value of 1000 and a previous value of 960 give delta
					// 40, so column 2 in row 3. A delta of 4096 or more goes to column 255.
					int histArrayInd = delta>>4;
					if(histArrayInd >= 1<<8){
						int intensBin =  curPixVal>>8;
						noiseHistogram[intensBin][(1<<8)-1]++;
					}
					else{
						int intensBin =  curPixVal>>8;
						noiseHistogram[intensBin][histArrayInd]++;
					}

				}
			}
		}
	}

	private void logNoiseHistogram(){
		int dim1 = noiseHistogram.length;  
		int dim2 = noiseHistogram[0].length;
		for(int intensVal=0; intensVal < dim1; intensVal++){
			int total=0;
			for(int noiseVal=0; noiseVal < dim2; noiseVal++){
				total += noiseHistogram[intensVal][noiseVal];
			}
			int halfTotal = total/2, lastIntensBin = 0;
			
			if(total >0){
				int binSum=0,intensBin=0; 
				for(intensBin=0; intensBin< dim2; intensBin++){
					binSum += noiseHistogram[intensVal][intensBin];
					// Finds the median noise bin of each intensity row: the first bin where the
					// running count passes half the row total. A row with a total of 0 logs a bin
					// of 0.
					if(binSum > halfTotal){
						lastIntensBin = intensBin;
						break;
					}
				}
				lastIntensBin = intensBin;
			}
			// Each line is the intensity at the row's lower bound, the sample count, and the
			// median change at its bin's lower bound.
			IJ.log(""+(intensVal<<8)+", "+total+", "+(lastIntensBin<<4));
		}
		
	}

	public void setDriftCorrection(double[] dxStack, double[] dyStack) {
		// Drift can be set only once per region; a second call logs an error and leaves the first
		// arrays in place.
		if( !(driftCorrectionX == null  && driftCorrectionY == null )){
			IJ.log("ERROR: drift correction should be null at this point");
			return;
		}
		// Both copies are sized by dxStack, and index i holds the shift for frame i+1.
		int frames = dxStack.length;
		driftCorrectionX = new double[frames]; 
		for(int i=0; i< frames; i++) driftCorrectionX[i] = dxStack[i]; 
		driftCorrectionY = new double[frames]; 
		for(int i=0; i< frames; i++) driftCorrectionY[i] = dyStack[i];
	
	}
	
}
