/*
 * Loads an experiment design from a text file chosen in a dialog: a source region at index 0 and
 * further regions, each paired with the source. It then drives per-frame spot analysis and trace
 * compilation in every region, and matches the source region's tested traces across the pairs. The
 * match result decides, per region, whether its marked traces go into the CSV output, the drawn
 * overlays and the coordinate lists. getParameters must succeed before analysis or matching runs.
 * matchRegions or organizeSingleRegion must run before any method that reads hasMarkedTraces.
 * Settings are read from and written to the static psmParameters and ImageParams.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.io.OpenDialog;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/** Holds the experiment design: a source region, further regions, and the
 * pairs linking the source region to each of the others. Runs the per-region
 * analysis, the trace matching and the output of the traces.
 */
public class PsmExperimentDesign {

	/**
	 * Index 0 holds the region from the "SourceRegion" line; indices 1 and up hold the "Region"
	 * lines in file order.
	 */
	PsmRegion[] experimentRegions;
	/**
	 * While the file is first read this counts only "Region" lines; afterwards it also includes
	 * the source region and equals experimentRegions.length.
	 */
	int numOfRegions;
	PsmRegionPair[] DAPairs;	//region pairs, each from the source region to one other region
	/**
	 * After a successful read this is numOfRegions - 1, which matchRegions checks before matching.
	 */
	int numOfRegionPairs;
	/**
	 * Stays null until matchRegions or organizeSingleRegion runs; every output method that indexes
	 * it needs one of them first.
	 */
	boolean[] hasMarkedTraces; //per region: whether it holds the marked traces

	/**
	 * Gate checked by analyzeFrame, compileTraces, matchRegions and organizeSingleRegion; they log
	 * and return when it is false.
	 */
	boolean experimentDesignOK;

	spot debugSpot = null;

	public PsmExperimentDesign() {
		experimentDesignOK = false;
	}

	/**
	 * Forwards the spot to the regions that exist now, so call it after getParameters; before that
	 * numOfRegions is 0 and no region receives it.
	 */
	public void setDebugSpot(int x, int y){
		debugSpot = new spot(x, y);

		for (int i=0; i<numOfRegions; i++) {
			experimentRegions[i].setDebugSpot(debugSpot.x, debugSpot.y);
		}
	}

	public boolean getParameters() {
		// Cleared first so that a failed or cancelled read leaves the design unusable for
		// analysis.
		experimentDesignOK = false;
		if (true != readParametersFromFile() ) return false;

		experimentDesignOK = true;
		return true;
	}

	/**
	 * Each region is copied with PsmRegion's copy constructor, and the pairs are rebuilt from the
	 * new regions so they link the copies. hasMarkedTraces and debugSpot are not assigned and stay
	 * null, so matching must run on the copy before output.
	 */
	public PsmExperimentDesign(PsmExperimentDesign exdes) { //copy constructor

		numOfRegions = exdes.numOfRegions;
		experimentRegions = new PsmRegion[numOfRegions];
		numOfRegionPairs = exdes.numOfRegionPairs;
		DAPairs = new PsmRegionPair[numOfRegionPairs];

		for (int i=0; i< numOfRegions; i++) {
			experimentRegions[i] = new PsmRegion(exdes.experimentRegions[i]);
		}

		// Pair i-1 links source region 0 with region i, the same layout readParametersFromFile
		// builds.
		for (int i=1; i< numOfRegions; i++) {
			DAPairs[i-1] = new PsmRegionPair(experimentRegions[0],  experimentRegions[i]);
		}
		experimentDesignOK = exdes.experimentDesignOK;
	}

	public void analyzeFrame(short[] pixels, int width, int frameNum) {
		if (experimentDesignOK == false) {
			myLog("experiment Design not ready, goodbye");
			return;
		}
		// Every region gets the same full-frame pixel array and row width.
		for (int i=0; i<numOfRegions; i++) {
			experimentRegions[i].analyzeFrame(pixels, width, frameNum);
		}
	}

	public void compileTraces(PrintWriter logFile) {
		if (experimentDesignOK == false) {
			myLog("experiment Design not ready, goodbye");
			return;
		}
		// For each region: compile its traces, write the count to the log and to logFile, then
		// print that region's traces to logFile; logFile must not be null.
		for (int i=0; i<numOfRegions; i++) {
			int numOfGoodTraces = experimentRegions[i].compileTraces();
			String s = " region " + i + " , "+ numOfGoodTraces +" traces";
			myLog(s);
			logFile.println(s);
			experimentRegions[i].printCompiledTraces(logFile);
		}
	}

	/**
	 * Registers every pair, then walks the tested source traces and marks each one that some pair
	 * accepts, so that the regions' marked-trace lists can be read side by side by index.
	 */
	public void matchRegions() {

		//check for donor and acceptor traces in region 0
		//and test the other regions against these.
		boolean forcePairs = psmParameters.forcePairs;
		if (experimentDesignOK == false) {
			myLog("experiment Design not ready, goodbye");
			return;
		}

		// Guards the layout assumed below, in which pair i links region 0 to region i+1.
		if (numOfRegions - 1 != numOfRegionPairs) {
			myLog("something crazy here");
			return;
		}

		// first make some sanity tests

		for (int i=0; i<numOfRegionPairs; i++) {
			PsmRegionPair exRP = DAPairs[i];
			// Stops the whole match at the first pair whose widths or heights differ by more than
			// 20 %.
			if (true != testRegionCompatibility(exRP.donorRegion, exRP.acceptorRegion) ) {
				myLog("regions"+ exRP.donorRegion.RegionName+ " and " + exRP.acceptorRegion.RegionName+" are not compatible, goodbye");
				return;
			} else {
				myLog( "");
				myLog( "registering regions \""+DAPairs[i].acceptorRegion.RegionName+"\" and \""+DAPairs[i].donorRegion.RegionName+"\"");
				// A failed registration only logs a warning; trace matching still runs for this
				// pair.
				if (true != DAPairs[i].matchRegions()){
					myLog("Warning: did not compute registration");
				}
			}
		}

		//match each tested source trace across the region pairs

		PsmRegion DregionI = experimentRegions[0];
		// Used only as the denominator of the progress fraction.
		int numOfTestedTraces = DregionI.TL.numOfTestedTraces;

		IJ.log("       xD,             yD,      bestX,      bestY,      minDist,    numMatch  numFile");
		int trCount = 0;

		for ( TraceData trci : DregionI.TL.getTraces() ) {
			if (trci.tracePassedTest == false) continue;
			// Progress is updated every 100 tested traces; trCount counts only tested traces,
			// which is why it matches numOfTestedTraces.
			if (0==trCount%100) {
				IJ.showProgress((double) trCount / numOfTestedTraces);
				String tr = Integer.toString(trCount)+"/"+ Integer.toString(numOfTestedTraces);
				IJ.showStatus(" matching traces accross regions... "+tr);
			}
			trCount++;

			// Pairs are tried in order with the configured forcePairs. On the first success the
			// source trace is marked, the earlier pairs (which did not match) get
			// createMatchedTrace, and the later pairs get a forced matchSource. With 3 pairs and a
			// match on pair 1, pair 0 gets createMatchedTrace and pair 2 a forced match. A trace
			// that no pair accepts is not marked.
			for (int i=0; i<numOfRegionPairs; i++) {

				boolean result = DAPairs[i].matchSource(trci, forcePairs);
				if (result == true ) {
					DregionI.markTrace(trci);

					for (int j=0; j<i; j++) {
						DAPairs[j].createMatchedTrace(trci);
					}
					for ( int j=i+1; j<numOfRegionPairs; j++) {
						DAPairs[j].matchSource(trci, true);
					}
					break;  //stop at the first matching pair
				}
			}
		}
		for (int i=0; i<numOfRegionPairs; i++) {
			DAPairs[i].printThePValues(); // for debugging
		}

		// a region holds marked traces only if its count matches the source region

		hasMarkedTraces = new boolean[numOfRegions];
		hasMarkedTraces[0]=true;
		for (int i=1; i<numOfRegions; i++) {
			hasMarkedTraces[i]= (experimentRegions[i].getNumOfMarkedTraces()  ==experimentRegions[0].getNumOfMarkedTraces())  ;
		}
	}

	public void organizeSingleRegion() {	// called if the user had defined only a single region.

		if (experimentDesignOK == false) {
			myLog("experiment Design not ready, goodbye");
			return;
		}

		if (numOfRegions != 1) {
			myLog("something crazy here, should be one region and we have "+numOfRegions);
			return;
		}

		// Every tested trace of the only region is marked, with no matching step.
		PsmRegion DregionI = experimentRegions[0];
		int numOfTestedTraces = DregionI.TL.numOfTestedTraces;

		int trCount = 0;

		for ( TraceData trci : DregionI.TL.getTraces() ) {
			if (trci.tracePassedTest == false) continue;
			if (0==trCount%100) {
				IJ.showProgress((double) trCount / numOfTestedTraces);
				String tr = Integer.toString(trCount)+"/"+ Integer.toString(numOfTestedTraces);
				IJ.showStatus(" screening traces in a single region... "+tr);
			}
			trCount++;

			DregionI.markTrace(trci);
		}

		// The single entry is set true, so the output methods read the source region's marked
		// traces.
		hasMarkedTraces = new boolean[numOfRegions];
		hasMarkedTraces[0]=true;
	}


	/**
	 * Returns false when either region's width exceeds 1.2 times the other's, or likewise for
	 * height. Example: widths 100 and 121 give 121 > 120 and false; widths 100 and 120 pass
	 * because the test is strictly greater.
	 */
	private boolean testRegionCompatibility(PsmRegion exRi, PsmRegion exRii) {

		boolean widthOK = ((exRi.Right - exRi.Left) > 1.2*(exRii.Right - exRii.Left))
						|| ((exRii.Right -exRii.Left) > 1.2*(exRi.Right - exRi.Left));
		if (widthOK) return false;

		boolean heightOK = ((exRi.Bottom - exRi.Top) > 1.2*(exRii.Bottom - exRii.Top))
						|| ((exRii.Bottom -exRii.Top) > 1.2*(exRi.Bottom - exRi.Top));
		if (heightOK) return false;

		return true;
	}

	public Vector<Integer> getDetectedSpotIds() {
		Vector<Integer> id = new Vector<Integer> ();
		for (int i=0; i<numOfRegions; i++) {
			// Ids are appended region by region in index order; ids that occur in more than one
			// region are kept.
			id.addAll(experimentRegions[i].getDetectedSpotIds());
		}
		return id;
	}

	void showMatchedTraces(String ioDir, String inputFileName) { //draws the marked traces of all regions on every frame

		// The path is ioDir and the file name joined directly, so ioDir must end with a path
		// separator.
		ImagePlus impComp = new ImagePlus(ioDir + inputFileName);
		ImageStack iStackComp = impComp.getStack();
		ImageProcessor ip;

		double rawFixedSigmaVal = psmParameters.fixedSigmaVal;
		int numOfFrames = ImageParams.numOfFrames;
		// The box side is about 6 sigma plus rounding; for example sigma 1.5 gives (int)(9 + 1.5)
		// = 10. drawRectangle enlarges sides below 9 to 12.
		int rectSize = (int) (2*3*rawFixedSigmaVal + 1.5);
		// Stack frames are 1-based, while the drift-correction arrays are 0-based, hence i-1.
		for (int i=1; i<=numOfFrames; i++) {  //for frames
			ip = iStackComp.getProcessor(i);
			for (int j=0; j<numOfRegions; j++) {
				if (hasMarkedTraces[j] != true ) continue;

				double xShift=  experimentRegions[j].driftCorrectionX[i-1];
				double yShift = experimentRegions[j].driftCorrectionY[i-1];

				// The label k is the index in the marked list, so the same number marks matching
				// traces in all regions.
				for (int k=0; k<experimentRegions[j].getNumOfMarkedTraces() ; k++) {
					TraceData  exTr = experimentRegions[j].markedTraces.get(k);

					drawRectangle(
						ip, (int) (exTr.getcX() + xShift + 0.5), (int) (exTr.getcY() + yShift + 0.5),
						rectSize, ""+k
					);
				}
			}
		}
		impComp.show();
	}

	/**
	 * Returns one drift-corrected, rounded centre per marked trace, per flagged region and per
	 * frame, ordered frame by frame. The result is empty when there are fewer than two regions or
	 * matching has not run.
	 */
	public Vector<spot> getMatchedTraceCoords(String ioDir, String inputFileName) {
		Vector<spot> spotCoordVect = new Vector<spot>();
		IJ.log("numOfRegions "+numOfRegions+", hasMarkedTraces "+hasMarkedTraces);
		if (numOfRegions < 2 || hasMarkedTraces == null) {
			return spotCoordVect;
		}
		int numOfFrames = ImageParams.numOfFrames;
		for (int i=1; i<=numOfFrames; i++) {  //for frames
			for (int j=0; j<numOfRegions; j++) {
				IJ.log("region "+j + " framId " + i+" hasMarkedTraces[i] "+hasMarkedTraces[j]);
				if (hasMarkedTraces[j] != true ) continue;

				double xShift=  experimentRegions[j].driftCorrectionX[i-1];
				double yShift = experimentRegions[j].driftCorrectionY[i-1];

				for (int k=0; k<experimentRegions[j].getNumOfMarkedTraces() ; k++) {
					TraceData  exTr = experimentRegions[j].markedTraces.get(k);
					// Adding 0.5 before the int cast rounds non-negative values to nearest; for
					// example 12.6 + 0.3 + 0.5 = 13.4 gives 13.
					int cX = (int) (exTr.getcX() + xShift + 0.5);
					int cY = (int) (exTr.getcY() + yShift + 0.5);
					spotCoordVect.add(new spot(cX,cY));
				}
			}
		}
		return spotCoordVect;
	}

    void showCompiledTraces(String ioDir, String inputFileName) {

		// Opens the stack at ioDir plus file name and shows it.
		ImagePlus impComp = new ImagePlus(ioDir + inputFileName);
		ImageStack iStackComp = impComp.getStack();
		ImageProcessor ip;

		double rawFixedSigmaVal = psmParameters.fixedSigmaVal;
		int numOfFrames = ImageParams.numOfFrames;
		int rectSize = (int) (6* rawFixedSigmaVal/2 + 1.5);
		for (int i=1; i<=numOfFrames; i++) {  //for frames
			ip = iStackComp.getProcessor(i);
			for (int j=0; j<numOfRegions; j++) {
				for (int k=0; k< experimentRegions[j].TL.getNumOfTraces() ; k++) {
					TraceData trc = experimentRegions[j].TL.getTrace(k);
					if (trc.tracePassedTest == true){
						int cX = (int) (trc.getcX() + 0.5);
						int cY = (int) (trc.getcY() + 0.5);

						String numStr = ""+k;
					}
				}
			}
		}
		impComp.show();
	}


    public Vector<spot> getCompiledTraceCoordinates(String ioDir, String inputFileName) { //collects the centers of all tested traces of all regions

		// Unlike getMatchedTraceCoords, no drift correction is applied and the same centres repeat
		// for every frame, so the size is frames times tested traces.
		Vector<spot> spotCoordVect = new Vector<spot>();

		int numOfFrames = ImageParams.numOfFrames;
		for (int i=1; i<=numOfFrames; i++) {  //for frames
			for (int j=0; j<numOfRegions; j++) {
				TraceList exTl = experimentRegions[j].TL;
				for (int k=0; k< exTl.getNumOfTraces() ; k++) {
					TraceData trc = exTl.getTrace(k);
					if (trc.tracePassedTest == true){
						int cX = (int) (trc.getcX() + 0.5);
						int cY = (int) (trc.getcY() + 0.5);
						spotCoordVect.add(new spot(cX,cY));
					}
				}
			}
		}
		return spotCoordVect;
	}

    public void drawRectangle(ImageProcessor ip, int cX, int cY, int rectSize, String s) {

		// The box is skipped when its centre is within about rectSize of an edge. With rectSize 10
		// and width 512, cX must lie between 8 and 500. These tests use the size before it is
		// enlarged below.
		if (cX + 2 < rectSize) return;
		if (cX + rectSize + 2 > ip.getWidth()) return;

		if (cY + 2 < rectSize) return;
		if (cY + rectSize + 2 > ip.getHeight()) return;

		// For pixel depths under 24 bits, the colour is picked by comparing the pixel at the box's
		// lower-right corner with 75 % of the display range. With min 100 and max 500 the
		// threshold is 400; a brighter pixel gives black, otherwise white.
		int pSize = ip.getCurrentColorModel().getPixelSize();
		Color col = Color.green;
		int checkIntensity = (int) (ip.getMin() + 0.75*(ip.getMax()-ip.getMin()));
		if (pSize < 24) {
			int lineW = ip.getRoi().width;
			short[] pix16;
			pix16 = (short[]) ip.getPixels();


			// The value is masked with 0xFFFF so that the short is read as unsigned; the index is
			// row times lineW plus column.
			if ((pix16[(cY + rectSize)*lineW+ (cX + rectSize)] & 0xFFFF) > checkIntensity) {
				col = Color.black;
			} else {
				col = Color.white;
			}
		}

		ip.setColor(col);

		// Half the side is rounded down and the drawn side is 2*half + 1, so the box is odd-sized
		// and centred. A side of 10 gives half 5, width 11, starting at cX - 5.
		if (rectSize < 9) rectSize = 12;
		Rectangle rect = new Rectangle();
		int rectX = rectSize/2;
		int rectY = rectSize/2;
		int rectW = rectX*2 + 1;
		int rectH = rectY*2 + 1;
		rect.x = cX  - rectX;
		rect.y = cY  - rectY;
		rect.width = rectW;
		rect.height = rectH;

		ip.drawRect(rect.x, rect.y, rect.width, rect.height);

		// The label is centred horizontally on cX, one pixel above the box's top edge.
		if (s.length() > 0) {
			int txtW = ip.getStringWidth(s);
			int lineX = cX - txtW/2;
			int lineY = cY - rectY - 1;
			ip.setFont(new Font("SansSerif", Font.PLAIN, 11));
			ip.drawString(s, lineX,  lineY);
		}
	}

	/**
	 * Compares only each region's Right and Bottom with the image width and height from
	 * ImageParams, and returns false at the first region that exceeds them.
	 */
	public boolean checkImage() {
		//checks that all regions fit inside the image boundaries

		ImageParams iParams =ImageParams.getInstance();
		int iWidth = iParams.imageWidth;
		int iHeight= iParams.imageHeight;

		for (int i=0; i< numOfRegions; i++) {
			if (experimentRegions[i].Right > iWidth) {
				return false;
			}
			if (experimentRegions[i].Bottom > iHeight) {
				return false;
			}
		}

		return true;
	}

	public void addMissingGaussians(short [] pixels, int regionNum) {
		// Pixels and regionNum are passed unchanged to every region.
		for (int i=0; i<numOfRegions; i++) {
			experimentRegions[i].addMissingGaussiansToMarkedTraces(pixels, regionNum);
		}
	}

	public void findSigma() {
		for (int i=0; i<numOfRegions; i++) {
			experimentRegions[i].findSigma();
		}
	}




	/**
	 * Reads the file in two passes. The first checks the header line, stores the global parameters
	 * and counts the region lines. The file is then reopened, and the second pass builds the
	 * regions into arrays sized from those counts. Finally the source-to-region pairs are created.
	 * Each failure shows a message, closes the file and returns false.
	 */
	private boolean readParametersFromFile() {
		numOfRegions = 0;

		OpenDialog od = new OpenDialog("Open PSM experiment design file...", "");

		String directory = od.getDirectory();
		String fileNameIn = od.getFileName();
		if (fileNameIn == null) return false;
		IJ.showStatus("Opening: " + directory + fileNameIn + "...");

		BufferedReader readIn = null;
		// Exactly one header line is expected, and it must start with the PSM marker.
		int headerLines = 1;

		try {
			readIn=new BufferedReader(new FileReader(directory+fileNameIn));
		} catch (IOException e) {
			IJ.showMessage("Can't open experiment design  file. ");
			return false;
		}

		IJ.showStatus("reading parameters...");

		String inPutLine = "";
		String lineFld = "";
		int sourceRegionCount = 0;

		//first pass: check the header, count the regions and read the parameters
		while(true) {
			try {
				inPutLine=readIn.readLine();

				if(inPutLine==null) break;

				// The post-decrement consumes the first line only; after it headerLines is
				// negative and the test never passes again.
				if (headerLines--  > 0) {
					if (inPutLine.startsWith("PSM_EXPERIMENT_DESIGN_FILE") ) {
						continue;
					} else {
						IJ.showMessage(" File "+ directory + fileNameIn +" is NOT a PSM Experiment Design File, goodbye ");
						return closeDesignFile(readIn);
					}
				}

				// The key is the text before the first comma. Lines with no comma, or with a comma
				// as the first character, are skipped.
				int  splitChEndText = inPutLine.indexOf(',');
				if (splitChEndText < 1) continue;

				int  splitChEndValue = inPutLine.indexOf(',', splitChEndText + 1);
				// The value runs to the second comma or, when there is none (indexOf returns -1),
				// to the line end. For "registrationUncertaintyX,3,note" the key is
				// "registrationUncertaintyX" and the value "3".
				if (splitChEndValue < splitChEndText) splitChEndValue = inPutLine.length();

				lineFld = inPutLine.substring(0,splitChEndText);

				if (lineFld.equals("comment") || lineFld.equals("Comment")) {
					//comment lines are ignored
				} else if (lineFld.equals("registrationUncertaintyX") ) {
					// A value that does not parse throws NumberFormatException, which the
					// IOException handler below does not catch.
					psmParameters.registrationUncertaintyX = new Integer(inPutLine.substring(splitChEndText+1, splitChEndValue)) ;
				} else if (lineFld.equals("registrationUncertaintyY") ) {
					psmParameters.registrationUncertaintyY = new Integer(inPutLine.substring(splitChEndText+1, splitChEndValue)) ;
				} else if (lineFld.equals("registrationUncertaintyAlpha") ) {
					psmParameters.registrationUncertaintyAlpha = new Float(inPutLine.substring(splitChEndText+1, splitChEndValue)) ;
				} else if (lineFld.equals("registrationLog") ) {
					// Any nonzero integer turns the log on.
					psmParameters.registrationLog = (0 != (new Integer(inPutLine.substring(splitChEndText+1, splitChEndValue))).intValue()) ;
				} else if (lineFld.equals("showSpotDebugImage") ) {
					// Boolean(String) is true only for "true" in any case, so a value with
					// surrounding spaces, such as " true", reads as false.
					psmParameters.showSpotDebugImage = new Boolean(inPutLine.substring(splitChEndText+1, splitChEndValue)) ;
				} else if (lineFld.equals("perRegionDriftCorrection") ) {
					psmParameters.perRegionDriftCorrection = new Boolean(inPutLine.substring(splitChEndText+1, splitChEndValue)) ;
				} else if (lineFld.equals("SourceRegion") ) {
					sourceRegionCount++;
				} else if (lineFld.equals("Region") ) {
					numOfRegions++;
				}
			} catch(IOException e) {
				IJ.showMessage("Can't read data from "+directory + fileNameIn);
				return closeDesignFile(readIn);
			}
		}
		try {
			// The reader is reopened so that the second pass starts again from the first line.
			readIn.close();
			readIn=new BufferedReader(new FileReader(directory+fileNameIn));
		} catch (IOException e) {
			IJ.showMessage("Can't close / re-open experiment design  file. ");
			return false;
		}

		if (sourceRegionCount != 1) {IJ.showMessage("should have exactly one source region ");  return closeDesignFile(readIn);}
		// The region count is limited to at most 100 further regions before the arrays are sized.
		if (numOfRegions < 0 || numOfRegions > 100) {IJ.showMessage("should have between 0 and 100 regions ");  return closeDesignFile(readIn);}

		// Example: two "Region" lines give an array of 3, 2 pairs and numOfRegions 3.
		experimentRegions =  new PsmRegion [numOfRegions+1];	//add the source region
		numOfRegionPairs =numOfRegions;
		numOfRegions = numOfRegions+sourceRegionCount;

		//second pass: create the regions
		int regionCounter = 1;
		while(true) {
			try {
				inPutLine=readIn.readLine();

				if(inPutLine==null) break;

				int  splitCh = inPutLine.indexOf(',');
				if (splitCh < 1) continue;

				lineFld = inPutLine.substring(0,splitCh);

				// Set true on every keyed line and cleared only when a "Region" line yields a
				// region whose OKRegion is false.
				experimentDesignOK = true;

				if (lineFld.equals("SourceRegion") ) {
					experimentRegions[0] = new PsmRegion(inPutLine, 0);
				} else if (lineFld.equals("Region") ) {
					// regionCounter fills indices 1 upwards in file order; the first-pass count
					// sized the array for these lines.
					experimentRegions[regionCounter] = new PsmRegion(inPutLine, regionCounter);
					if (experimentRegions[regionCounter].OKRegion == false ){
						experimentDesignOK = false;
						return closeDesignFile(readIn);
					}
					regionCounter++;
				}
			} catch(IOException e) {
				IJ.showMessage("Can't read data from "+directory + fileNameIn);
				return closeDesignFile(readIn);
			}
		}

		closeDesignFile(readIn);

		//now pairs
		DAPairs = new PsmRegionPair[numOfRegionPairs];

		// A pair whose OKRegionPair is false aborts the read and marks the design not OK.
		for (int i=1; i<numOfRegions; i++) {
			DAPairs[i-1] = new PsmRegionPair(experimentRegions[0],  experimentRegions[i]);

			if (DAPairs[i-1].OKRegionPair == false ) {
				experimentDesignOK = false;
				return false;
			}

		}

		// Stored only when the whole read succeeded.
		psmParameters.ioDir = directory;
		return true;
	}

	// closes the design file; returns false, as the read fails where it is called
	private boolean closeDesignFile(BufferedReader readIn) {
		try {
			readIn.close();
		} catch (IOException e) {
			IJ.showMessage("Can't close experiment design  file. ");
		}
		return false;
	}


	//output routines


	public void printDonorAcceptorTraces(int [] sortedTraces) {

		// Writes the marked traces, in the order given by sortedTraces, to one CSV or to several
		// numbered ones.
		IJ.showStatus(" printing the traces....");
		String fileBaseName = "";
		// With one region the file is named as an acceptor file, otherwise as a pair profile.
		if (numOfRegions ==1) { //single region
			fileBaseName =  ImageParams.ioDir +  ImageParams.inputFileName + "-acceptrfile.csv";
		} else {
			fileBaseName =  ImageParams.ioDir + ImageParams.inputFileName + "-pairProfile.csv";
		}
		int numOfMarkedTraces = experimentRegions[0].getNumOfMarkedTraces();


		// Each trace takes numOfRegions + 1 columns: one per region plus a blank separator. With 3
		// regions and 70 traces, 70 * 4 = 280 > 255, so the output is split; (256 - 1) / 4 = 63 is
		// then capped at 60 traces per file.
		if ( psmParameters.singleTraceFiles == true  ||
			(numOfMarkedTraces * (numOfRegions+1) > 255) ) {
			//print at most 60 traces per file, keeping the column count under 255

			int numPerFile = (256 -1)/ (numOfRegions+1);
			if (numPerFile > 60) numPerFile = 60;
			// With singleTraceFiles set, every file holds exactly one trace.
			if (psmParameters.singleTraceFiles == true) numPerFile = 1;

			int  fileTraceNum = 1;

			for (int i= 0; i<numOfMarkedTraces; i=i+numPerFile) {

				String currentFileName;

				if (fileBaseName.endsWith(".csv") ) {
					// The suffix is the first trace's index in sortedTraces plus 1, zero-padded to
					// three digits. Index 6 gives "...-pairProfile007.csv".
					int rank = sortedTraces[i] +1;

					String traceOrderStr = "";
					if (rank < 10)
						traceOrderStr = "00"+String.valueOf(rank);
					else if (rank < 100)
						traceOrderStr = "0"+String.valueOf(rank);
					else
						traceOrderStr = String.valueOf(rank);

					currentFileName = fileBaseName.substring(0, fileBaseName.length() - 4);
					currentFileName = currentFileName + traceOrderStr +".csv";
				} else {
					if (fileTraceNum < 10) {
						currentFileName = fileBaseName+"00"+String.valueOf(fileTraceNum);
					} else if (fileTraceNum < 100) {
						currentFileName = fileBaseName+"0"+String.valueOf(fileTraceNum);
					} else {
						currentFileName = fileBaseName+String.valueOf(fileTraceNum);
					}
					currentFileName = currentFileName +".csv";
				}


				// The last chunk is clamped; 130 traces at 60 per file give ranges 0-60, 60-120
				// and 120-130.
				int  maxTraceNum = i+numPerFile;
				if (maxTraceNum > numOfMarkedTraces) maxTraceNum = numOfMarkedTraces;

				printSomeDonorAcceptorTraces(i, maxTraceNum, currentFileName, sortedTraces);
				fileTraceNum++;
			}

		} else {
			printSomeDonorAcceptorTraces(0, numOfMarkedTraces, fileBaseName, sortedTraces);
		}

	}

	/**
	 * Writes one header row of trace centres, then one row per frame of spot volumes, with a
	 * column group per trace holding one column per region.
	 */
	private void printSomeDonorAcceptorTraces(int tracNumStart, int tracNumEnd, String currentFileName, int [] sortedTraces) {

		// A single trace in a single-region design with Gaussian-fit debugging on gets the
		// detailed per-spot dump instead.
		if (tracNumEnd - tracNumStart ==1  && psmParameters.debugGaussianFitting && numOfRegions == 1 ) {
			printTraceWithGaussianFitDebugData( sortedTraces[tracNumStart], currentFileName);
			return;
		}

		PrintWriter printOut = null;
		int numOfFrames = ImageParams.numOfFrames;
		int firstFrame = psmParameters.startOfAnalysisFrame;

		try {
			printOut=new PrintWriter(new FileWriter(currentFileName));

			if (printOut == null) {
				myLog("ERROR: printOut = null?? cannot write traces ");
				return ;
			}

			//header row Trace#: xCord-yCord, Trace#: xCord-yCord, ......
			for (int i=tracNumStart; i<tracNumEnd; i++) {
				// rank indexes markedTraces in every region, because matching keeps the marked
				// lists aligned by index.
				int rank = sortedTraces[i];

				for (int j=0; j<numOfRegions; j++) {
					if (hasMarkedTraces[j] == true ) {
						TraceData exTr = experimentRegions[j].markedTraces.get(rank);
						String str_cX = IJ.d2s(exTr.getcX(), 2);
						String str_cY = IJ.d2s(exTr.getcY(), 2);
						printOut.print(""+(rank+1)+":" + str_cX +"-"+str_cY+", ");
					} else {
						printOut.print(" none ,");
					}
				}
				printOut.print(", ");
			}
			printOut.println();

			boolean ALEXstyle = psmParameters.ALEXstyle;
			// In ALEX style the frames are split into two halves, and the same leading frames are
			// skipped in the second half. With 200 frames and firstFrame 11, frames 101 to 110 are
			// skipped.
			int firstAcceptorFrame = numOfFrames/2;

			for (int frame = firstFrame; frame <= numOfFrames ; frame++) {
				if (firstFrame > 1 && ALEXstyle	&& (	 (frame >   firstAcceptorFrame ) // skip the first frames of the second half
																				&& (frame <   firstFrame+ firstAcceptorFrame )
											 )) continue;

				for (int i=tracNumStart; i<tracNumEnd; i++) {
					int rank = sortedTraces[i];

					for (int j=0; j<numOfRegions; j++) {
						if (hasMarkedTraces[j] == true )  {
							double tpt = experimentRegions[j].markedTraces.get(rank).getSpotVolume(frame);
							printOut.print(IJ.d2s(tpt, 2)+", ");
						} else {
							// Regions without marked traces are padded with 0 so that the columns
							// stay aligned with the header.
							printOut.print(" 0 ," );
						}
					}
					printOut.print(", ");
				}
				printOut.println();
			}
		} catch(IOException e) {
			myLog("ERROR: Can't write file"+currentFileName);
			return ;
		} finally {
			// The writer is closed on every path, including the early return after a write error.
			if (printOut != null) printOut.close();
		}
	}


	/**
	 * Dumps, for marked trace i of the source region, the centre and fit settings, then one
	 * SpotData line per analysed frame.
	 */
	private void printTraceWithGaussianFitDebugData( int i, String currentFileName) {


		PrintWriter printOut = null;
		int numOfFrames = ImageParams.numOfFrames;
		int firstFrame = psmParameters.startOfAnalysisFrame;

		try {
			printOut=new PrintWriter(new FileWriter(currentFileName));

			if (printOut == null) {
				myLog("ERROR: printOut = null?? cannot write traces ");
				return ;
			}

			double sigma = psmParameters.fixedSigmaVal;
			// 3.1415 approximates pi here; sigma 1 gives about 6.283.
			double twoPiSigmaSq  = 2*3.1415*sigma*sigma;


			//header row Trace#: xCord-yCord
			if (hasMarkedTraces[0] == true ) {
				TraceData exTr = experimentRegions[0].markedTraces.get(i);
				String str_cX = IJ.d2s(exTr.getcX(), 2);
				String str_cY = IJ.d2s(exTr.getcY(), 2);
				printOut.println(""+(i+1)+":" + str_cX +"-"+str_cY);
				printOut.println(" integration side length = "+ psmParameters.integrationSideLen );
				printOut.println(" sigma = "+ psmParameters.fixedSigmaVal );
				printOut.println(" 2Pi*sigma^2 = "+ twoPiSigmaSq );
				printOut.println(SpotData.headerString);
			} else {
				printOut.println(" no traces ,");
			}

			int regionArea = psmParameters.integrationSideLen*psmParameters.integrationSideLen;
			double invTwoPiSigmaSq = 1.0/twoPiSigmaSq;

			boolean ALEXstyle = psmParameters.ALEXstyle;
			int firstAcceptorFrame = numOfFrames/2;

			for (int frame = firstFrame; frame <= numOfFrames ; frame++) {
				// Uses the same ALEX frame skipping as the trace CSV.
				if (firstFrame > 1 && ALEXstyle	&& (	 (frame >   firstAcceptorFrame ) // skip the first frames of the second half
																				&& (frame <   firstFrame+ firstAcceptorFrame )
											 )) continue;

					if (hasMarkedTraces[0] == true )  {
						SpotData spot = experimentRegions[0].markedTraces.get(i).getSpot(frame);
						printOut.println (spot.getSpotData());

					} else {
						printOut.println(" 0 ," );
					}
			}
		} catch(IOException e) {
			myLog("ERROR: Can't write file"+currentFileName);
			return ;
		} finally {
			if (printOut != null) printOut.close();
		}
	}

	public void debugTraceCenters() {

		PsmRegion region0 = experimentRegions[0];
		// The source region's marked count bounds the loop for every region, relying on flagged
		// regions having equal counts.
		int numOfMarkedTraces = region0.getNumOfMarkedTraces();

		for (int j=0; j<numOfRegions; j++) {
			IJ.log("region number "+j+" name = "+experimentRegions[j].RegionName);
			for (int i=0; i<numOfMarkedTraces; i++) {
				if (hasMarkedTraces[j] == true ) {
					TraceData exTr = experimentRegions[j].markedTraces.get(i);
					double cX = exTr.getcX();
					double cY = exTr.getcY();
					IJ.log( cX +","+cY );
				}
			}
		}
	}

	/**
	 * Logs marked traces in flagged regions whose centre lies strictly inside a square of
	 * half-side 2 around the point, then logs how many were found.
	 */
	public void debugLogMarkedTrace(double dXCord, double dYCord){
		double rad = 2.0;
		int counter = 0;
		PsmRegion region0 = experimentRegions[0];
		int numOfMarkedTraces = region0.getNumOfMarkedTraces();
		for (int i=0; i<numOfMarkedTraces; i++) {
			for (int j=0; j<numOfRegions; j++) {
				if (hasMarkedTraces[j] == true ) {
					TraceData exTr = experimentRegions[j].markedTraces.get(i);
					double cX = exTr.getcX();
					double cY = exTr.getcY();
					if (cX < dXCord+rad && cX > dXCord-rad && cY < dYCord+rad && cY > dYCord-rad) {
						exTr.logTrace();
						counter++;
					}
				}
			}
		}
		IJ.log(" logged " + counter + " within " + rad+" of " + dXCord + ", "+ dYCord);
	}

	/**
	 * Searches all traces of the source region, tested or not, within a square of half-side 5
	 * around the point.
	 */
	public void debugLogTrace(double dXCord, double dYCord){
		double rad = 5.0;
		int counter = 0;

		TraceList exTl = experimentRegions[0].TL;
		int numOfTraces = exTl.getNumOfTraces();

			for (int i=0; i<numOfTraces; i++) {
				TraceData exTr = exTl.getTrace(i);
				double cX = exTr.getcX();
				double cY = exTr.getcY();
				if (cX < dXCord+rad && cX > dXCord-rad && cY < dYCord+rad && cY > dYCord-rad) {
					exTr.logTrace();
					counter++;
				}

			}
		IJ.log(" logged " + counter + " within " + rad+" of " + dXCord + ", "+ dYCord);
	}

	private void myLog(String logMessage) {
		// Messages go to the zLog singleton rather than the ImageJ log window.
		zLog.getInstance().log(logMessage);
	}

	public void logExperimentDesign() {
		myLog("Experiment Design ");
		for (int i=0; i<numOfRegions; i++) {
			experimentRegions[i].logRegionDesign();
			myLog("");
		}
	}

	public int[] sortTraces() {
		//returns the trace indices ordered by descending step-event score

		IJ.showProgress(1.0);
		IJ.showStatus(" sorting the traces...");
		// The counts array is local, so the swaps below reorder it in place along with the
		// indices.
		int[] counts = countStepEventsInTraces();
		int [] sortedData = new int [counts.length];
		for (int i=0; i<sortedData.length; i++) sortedData[i] = i;

		// Exchange sort: for each i, any earlier j with a smaller count is swapped with i, moving
		// counts and indices together. Counts [1,3,2] end as [3,2,1] with indices [1,2,0].
		for (int i=0; i<sortedData.length; i++) {
			for (int j=0; j<i; j++) {
				if (counts[j] < counts[i] ) {
					int temp = counts[i];
					counts[i] = counts[j];
					counts[j] = temp;
					int tempo = sortedData[i];
					sortedData[i] = sortedData[j];
					sortedData[j] = tempo;
				}
			}
		}
		return sortedData;
	}

	private int[] countStepEventsInTraces() {
		int numOfMarkedTraces = this.experimentRegions[0].getNumOfMarkedTraces();
		int numOfFrames = ImageParams.numOfFrames;
		int[] cnt = new int[numOfMarkedTraces];
		int[][] rawData;
		for (int i=0; i< numOfMarkedTraces; i++) {
			// A fresh matrix per trace; rows of regions without marked traces stay zero and add
			// nothing to the score.
			rawData = new int [numOfRegions][numOfFrames] ;
			for (int j=0; j<numOfRegions; j++) {
				if (hasMarkedTraces[j] == true ) {
					experimentRegions[j].markedTraces.get(i).findStepEvents(rawData[j]);
				}
			}
			cnt[i] = this.getTraceScore(rawData);
		}
		return cnt;
	}

	/**
	 * For each frame, counts the regions with a positive and with a negative step value and adds
	 * their sum. When both signs occur in a frame the sum becomes sum*(10+sum). With two regions,
	 * one up and one down gives 2*12 = 24, while two up gives 2, so frames with opposite steps
	 * dominate the ranking.
	 */
	private int getTraceScore(int [][] rawData) {
		int result = 0;
		int numOfRegions = rawData.length;
		// rawData always has at least one row, since the design holds the source region.
		int numOfFrames = rawData[0].length;

		for (int k=0; k<numOfFrames; k++) {

				int countPlus = 0;
				int countMinus = 0;
			for (int i=0; i<numOfRegions; i++) {
				if ( rawData[i][k] > 0 )	countPlus++;
				else if ( rawData[i][k] < 0 )	countMinus++;
			}
			int sum = countPlus + countMinus;
			if (countMinus > 0 && countPlus > 0)  sum = sum*(10+sum);
			result += sum;

		}

		return result;
	}

	public PsmRegion getRegion(int i) {
		// Out-of-range indices give null rather than an exception.
		if (i>=0 && i < numOfRegions)
			return experimentRegions[i];
		else
			return null;
	}

	public String getRegionNames() {
		String result = "";
		for (int i=0; i<numOfRegions; i++) {
			// Each name is followed by ", ", including the last.
			result = result + experimentRegions[i].RegionName ;
			result = result +", ";
		}
		return result;
	}

	public String getSpotNumbers(int frameNum) {
		String resultSpotNum = "";
		for (int i=0; i<numOfRegions; i++) {
			// One count per region for the given frame, each followed by ", ".
			resultSpotNum = resultSpotNum + experimentRegions[i].getNumOfSpots(frameNum) ;
			resultSpotNum = resultSpotNum +", ";
		}
		return resultSpotNum;
	}

	public int getMaxInitialFrames() {
		int result = 0;


		// Returns 0 when there are no regions.
		for (int i=0; i<numOfRegions; i++) {
			int j = experimentRegions[i].initialFrames;
			if (j> result)
			result = j;
		}
		return result;
	}

	public void computeDriftCorrection(String ImageDirectory, String fileNameIn, boolean updateImage){
		driftCorrection driftCor = new driftCorrection(updateImage);
		Region[] regions = null;
		// Region bounds are passed only for per-region correction; otherwise regions stays null.
		if (psmParameters.perRegionDriftCorrection == true) {
			regions = new Region[numOfRegions];
			for (int i=0; i < numOfRegions; i++) {
				regions[i] = experimentRegions[i].getRegionCoords();
			}
		}
		double [][][] correctionArray = driftCor.computeDriftCompensation(ImageDirectory, fileNameIn, regions);

		driftCor.printDriftCorrection(ImageDirectory, fileNameIn, correctionArray);

		// correctionArray is indexed by region and then axis (0 for x, 1 for y). Without
		// per-region correction, every region gets row 0.
		for (int i=0; i < numOfRegions; i++) {
			int j = 0;
			if (psmParameters.perRegionDriftCorrection == true) {
				j= i;
			}

			experimentRegions[i].setDriftCorrection(  correctionArray[j][0], correctionArray[j][1] );
		}
	}

	/**
	 * Bins every spot amplitude, and separately the bright spots, into 256 linear bins and plots
	 * both as bars. regionNum 0 reads the region-0 singleton lists; any other value reads the
	 * region-1 lists.
	 */
	public void plotHistogram(int regionNum, String imageName, String regionName) {
		IJ.showStatus("making histogram........");
		IJ.showStatus("numOfRegions = "+ numOfRegions);
		IJ.log("regionId: " + regionNum +", regionName: " + regionName);
		//linear amplitude histogram of all spots and of the bright spots
		int bins = 256;
		double[] yValues = new double [bins];
		double[] yValues1 = new double [bins];
		double[] xValues = new double [bins];



		// Scale = xHistLimit / 250. With xHistLimit 5000 the scale is 20: amplitude 130 falls in
		// bin 6, and 6000 gives 300, which is clamped to bin 255.
		double scale =  psmParameters.xHistLimit/(bins - 6.0);
		IJ.log("scale = "+scale);
		for (int i=0; i<bins; i++){
			xValues[i] = i*scale;
			yValues[i] = 0;
			yValues1[i] = 0;
		}
		int counterTotal = 0;
		int counterBright = 0;
		SpotData temSpot = null;
		Singleton0TSpotList singleton0TSpotList =  Singleton0TSpotList.getInstance();
		Singleton0BSpotList singleton0BSpotList =  Singleton0BSpotList.getInstance();
		Singleton1TSpotList singleton1TSpotList =  Singleton1TSpotList.getInstance();
		Singleton1BSpotList singleton1BSpotList =  Singleton1BSpotList.getInstance();
		if (regionNum == 0) {
			counterTotal = singleton0TSpotList.getListSize();
			counterBright = singleton0BSpotList.getListSize();
		} else {
			counterTotal = singleton1TSpotList.getListSize();
			counterBright = singleton1BSpotList.getListSize();
		}
		IJ.log("Total spots in "+ regionName+" region = "+ counterTotal+", " + "Bright spots = "+ counterBright);

		for (int i=0; i < counterTotal; i++) {
			double tempInt = 0;
			if (regionNum == 0) {
				temSpot = singleton0TSpotList.getSpot(i);
			} else {
				temSpot = singleton1TSpotList.getSpot(i);
			}
			tempInt = temSpot.amplitude/scale;

			if (tempInt > bins -1) tempInt = bins-1;
			if (tempInt < 0.)  tempInt = 0;
			yValues[(int)tempInt] += 1.;
		}
		for (int i=0; i < counterBright; i++) {
			double tempInt = 0;
			if (regionNum == 0) {
				temSpot = singleton0BSpotList.getSpot(i);
			} else {
				temSpot = singleton1BSpotList.getSpot(i);
			}
			tempInt = temSpot.amplitude/scale;
			if (tempInt > bins -1) tempInt = bins-1;
			if (tempInt < 0.)  tempInt = 0;
			yValues1[(int)tempInt] += 1.;
		}

		// This static flag affects every PlotWindow, not only this plot.
		PlotWindow.noGridLines = false; // draw grid lines
		Plot plot = new Plot("" + imageName+"_Histo_region_"+regionName, "Intensity", "Number");

		plot.changeFont(new Font("Helvetica", Font.PLAIN, 16));
		// The x axis spans all 256 bins, slightly beyond xHistLimit.
		plot.setLimits(0, (int)((bins)*scale), 0, psmParameters.yHistLimit);

		plot.add("bar", xValues, yValues);
		// The colour is set before the bright-spot bars are added: green for a region named Left
		// in any case, red otherwise.
		if (regionName.equalsIgnoreCase("Left")) {
			plot.setColor(Color.green);
		} else {
			plot.setColor(Color.red);
		}
		plot.add("bar", xValues, yValues1);

		plot.addLabel(.4, .11, "" + imageName+ "_Histo_region_"+regionName);
		plot.addLabel(.4, .18, "startFrame: "+ psmParameters.startOfAnalysisFrame);
		plot.show();
	}
}
