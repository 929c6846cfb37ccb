/*
 * Loads an experiment design from a user-chosen text file that lists exactly one source region and
 * up to 100 further regions. It builds one region object per entry and one pair linking the source
 * (index 0) to each other region. The loaded design then drives per-frame analysis, trace
 * compilation, cross-region matching, scoring by step events, and output as CSV files, log lines
 * and annotated images. getParameters must succeed before the analysis methods will run, since
 * each checks the ready flag. matchRegions or organizeSingleRegion must run before anything that
 * reads hasMarkedTraces or marked traces, because those methods fill that state.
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

public class PsmExperimentDesign {
	/**
	 * Ready flag checked by analyzeFrame, compileTraces, matchRegions and organizeSingleRegion;
	 * set by getParameters after a successful read, or copied by the copy constructor.
	 */
	boolean experimentDesignOK;
	int numOfRegions;	// NOTE: num of regions includes the source region (region 0)
	/**
	 * After a successful read this equals numOfRegions - 1, one pair per non-source region;
	 * matchRegions refuses to run otherwise.
	 */
	int numOfRegionPairs;
	PsmRegion []experimentRegions; // region 0 is the source/donor region
	/**
	 * Entry i-1 pairs the source region 0 (donor side) with region i (acceptor side).
	 */
	PsmRegionPair []DAPairs;
	/**
	 * Stays null until matchRegions or organizeSingleRegion runs; the printing, plotting and
	 * scoring methods index it directly.
	 */
	boolean []hasMarkedTraces; // 1 for each region, true if it has as many marked traces as the source region
	spot debugSpot = null; // if not null, log info on this location

	public PsmExperimentDesign() {
		experimentDesignOK = false;
	}

	/**
	 * Needs experimentRegions to be allocated, so it belongs after a successful getParameters; the
	 * spot is pushed down to every region.
	 */
	public void setDebugSpot(int x, int y) {
		debugSpot = new spot(x,y);
		for(int i=0;i<numOfRegions;i++) experimentRegions[i].setDebugSpot(debugSpot.x, debugSpot.y);
	}
	
	/**
	 * The flag is cleared before reading, so a failed re-read does not leave an earlier design
	 * marked ready by this method.
	 */
	public boolean getParameters() {
		experimentDesignOK = false;
		if (!readParametersFromFile()) return false;
		experimentDesignOK = true;
		return true;
	}
	
	/**
	 * create a deep clone of design rather than a shallow copy.
	 */
	public PsmExperimentDesign(PsmExperimentDesign design) {
		// Regions are copied one by one with the region copy constructor; hasMarkedTraces and
		// debugSpot are not copied and start null.
		numOfRegions = design.numOfRegions; 
		experimentRegions = new PsmRegion[numOfRegions];
		numOfRegionPairs = design.numOfRegionPairs;
		DAPairs = new PsmRegionPair[numOfRegionPairs];
		
		for(int i=0;i<numOfRegions;i++) experimentRegions[i] = new PsmRegion(design.experimentRegions[i]);
		// Pairs are rebuilt from the new region objects, so the copy's pairs refer to its own
		// regions rather than the source design's.
		for(int i=1; i<numOfRegions; i++) 
			DAPairs[i-1] = new PsmRegionPair(experimentRegions[0], experimentRegions[i]);
		
		experimentDesignOK = design.experimentDesignOK;
	}
	

	//----------------------------------------------------------------------------------------------
	// analyze a single frame in every region
	public void analyzeFrame( short pixels[], int frameNum) {
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}

		// Every region receives the same full-frame pixel array and frame number.
		for(int i=0;i<numOfRegions;i++) experimentRegions[i].analyzeFrame(pixels, frameNum);
	}



	public void compileTraces(PrintWriter printOut) {
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}

		for(int i=0;i<numOfRegions;i++) {
			// The trace count is logged and written as a header line, followed by that region's
			// compiled traces, so the output holds one block per region in index order.
			int numOfTraces = experimentRegions[i].compileTraces();
			String s = " region " + i + " , " + numOfTraces + " traces";
			myLog(s);
			printOut.println(s);
			experimentRegions[i].printCompiledTraces(printOut);
		}

	} 


	public void matchRegions() {
		// Read from the global parameters; when true, matchSource is asked to accept the source
		// trace even without a match.
		boolean forcePairs = psmParameters.forcePairs;
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}

		if (numOfRegions-1 != numOfRegionPairs) {
			myLog(" something crazy here");
			return;
		}

		for (int i =0; i<numOfRegionPairs; i++) {
			PsmRegionPair pair = DAPairs[i];
			// The first incompatible pair stops all matching: later pairs are not registered, no
			// trace is marked, and hasMarkedTraces is left as it was.
			if (!testRegionCompatibility(pair.donorRegion, pair.acceptorRegion)) {
				myLog(" regions" + pair.donorRegion.RegionName + " and " + pair.acceptorRegion.RegionName 
						+ " are not compatible, goodbye");
				return;
			}
			myLog("");
			myLog(" registering regions \"" + DAPairs[i].acceptorRegion.RegionName
					+ "\" and \"" + DAPairs[i].donorRegion.RegionName + "\"");
			// A failed registration only produces a warning; trace matching below still runs for
			// this pair.
			if (!DAPairs[i].matchRegions()) {
				myLog(" Warning: did not compute registration");
			}
		}


		PsmRegion sourceRegion = experimentRegions[0];
		// numTraces is used only as the progress denominator; traceCounter counts only traces that
		// passed the test and updates the status every 100 of them.
		int numTraces = sourceRegion.TL.numOfTestedTraces;
		int traceCounter = 0;
		for(TraceData trace : sourceRegion.TL.getTraces()) {
			if(!trace.tracePassedTest) continue;
			if(traceCounter%100==0) {
				double p =  ((double) traceCounter)/ numTraces;
				IJ.showProgress(p);
				IJ.showStatus(" matching traces accross regions... " +traceCounter +"/" + numTraces);
			}
			traceCounter++;

			// check each pair of regions... Mark the source trace and corresponding targets if
			// a pair (or more) match is found
			for(int pairIndex =0; pairIndex < numOfRegionPairs; pairIndex++) {
				// The first pair that accepts the trace wins. Pairs before it had rejected the
				// trace, so createMatchedTrace is called on them; pairs after it are called with
				// force set. Example with three pairs: if pair 1 matches, pair 0 gets
				// createMatchedTrace and pair 2 gets matchSource(trace, true). This keeps one
				// entry per region for each marked source trace, so the same index refers to
				// corresponding traces in every region.
				if (DAPairs[pairIndex].matchSource(trace,forcePairs)) {
					sourceRegion.markTrace(trace);
					// create matched traces for previous pairs. For later pairs, no need since matchSource()
					// will record the located trace (even if isAPairedSource is false...)
					for(int offset=0;offset<pairIndex;offset++) {
						DAPairs[offset].createMatchedTrace(trace);
					}
					for(int offset=pairIndex+1; offset<numOfRegionPairs; offset++) {
						DAPairs[offset].matchSource(trace, true);
					}
					break;
				}
			}
		} // loop over traces

		// Each pair prints its own p-values after all traces have been tried.
		for (int i =0; i<numOfRegionPairs; i++) DAPairs[i].printThePValues();

		// check All regions
		hasMarkedTraces = new boolean[numOfRegions];
		// The source always counts as marked; another region counts only when its marked-trace
		// count equals the source's, which is what lets later code look up markedTraces with the
		// source's trace index.
		hasMarkedTraces[0] = true;
		for(int i=1;i<numOfRegions;i++) 
			hasMarkedTraces[i] = ((experimentRegions[i].getNumOfMarkedTraces()
					==experimentRegions[0].getNumOfMarkedTraces()));
	}

	/**
	 * Unlike matchRegions there is no partner region: every trace that passed the test is marked
	 * in the only region.
	 */
	public void organizeSingleRegion() {
		// just like pair matching, but we only accept the traces that passed the test
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}

		// A design file with a SourceRegion line and no Region lines gives exactly one region
		// here.
		if (numOfRegions != 1) {
			myLog(" something crazy here, should be one region and we have " + numOfRegions );
			return;
		}


		PsmRegion sourceRegion = experimentRegions[0];
		int numTraces = sourceRegion.TL.numOfTestedTraces;
		int traceCounter = 0;
		for(TraceData trace : sourceRegion.TL.getTraces()) {
			if(!trace.tracePassedTest) continue;
			if(traceCounter%100==0) {
				double p =  ((double) traceCounter)/ numTraces;
				IJ.showProgress(p);
				IJ.showStatus(" screening traces in a single region... " +traceCounter +"/" + numTraces);
			}
			traceCounter++;

			// accept the source trace
			sourceRegion.markTrace(trace);
		} // loop over traces

		// check Region
		hasMarkedTraces = new boolean[numOfRegions];
		hasMarkedTraces[0] = true;
	}


	
	/**
	 * Widths and heights must each be within 20% of the other region's. Example: widths 100 and
	 * 120 pass because 120 is not greater than 120.0, while 100 and 121 fail.
	 */
	private boolean testRegionCompatibility(PsmRegion region1, PsmRegion region2) {
		int w1 = region1.Right - region1.Left;
		int w2 = region2.Right - region2.Left;
		if ((w1 > (w2*1.2)) || (w2 > (w1*1.2))) return false; 


		int h1 = region1.Bottom - region1.Top;
		int h2 = region2.Bottom - region2.Top;
		if ((h1 > (h2*1.2)) || (h2 > (h1*1.2))) return false; 

		return true;
	}


	/**
	 * Ids are appended region by region in index order; duplicates across regions are kept.
	 */
	public Vector<Integer> getDetectedSpotIds() {
		Vector<Integer> detectedSpotIds = new Vector<Integer>();
		for(int r=0; r< numOfRegions; r++)
			detectedSpotIds.addAll(experimentRegions[r].getDetectedSpotIds());
		
		return detectedSpotIds;
	}
	
	/**
	 * Opens the image from path + fileName and draws a numbered box around every marked trace in
	 * each frame. The label is the marked-trace index, so the same number marks corresponding
	 * traces in different regions.
	 */
	void showMatchedTraces(String path, String fileName) {
		ImagePlus imagePlus = new ImagePlus(path + fileName);
		ImageStack stack = imagePlus.getStack();
		
		double sigma = psmParameters.fixedSigmaVal;
		
        // create a frame for each location/time...
		int numOfFrames = ImageParams.numOfFrames;
		// Example: sigma 3 gives (int) 10.5 = 10; drawRectangle then makes the size odd and at
		// least 9.
		int traceBoxSize = (int) ((sigma*3.0)+1.5);
		
		
		for(int plotTime=1; plotTime <= numOfFrames; plotTime++) {
			// Stack slices are numbered from 1, while the drift arrays below are indexed from 0,
			// hence plotTime - 1.
			ImageProcessor ip = stack.getProcessor(plotTime);
			for(int r =0; r<numOfRegions; r++) if(hasMarkedTraces[r]) {
				double xShift = experimentRegions[r].driftCorrectionX[plotTime-1];
				double yShift = experimentRegions[r].driftCorrectionY[plotTime-1];
				for (int ii =0; ii<experimentRegions[r].getNumOfMarkedTraces(); ii++) {
					TraceData trace = experimentRegions[r].markedTraces.get(ii);
					// Adding 0.5 before the int cast rounds non-negative coordinates to the
					// nearest pixel.
					int x = (int) (trace.getcX() + xShift + 0.5);
					int y = (int) (trace.getcY() + yShift + 0.5);
					String spotLabel = "" + ii;
					drawRectangle(ip, x,y, traceBoxSize, spotLabel);
				}
			}
		}
		imagePlus.show();
	}
	
	
	/**
	 * Returns one rounded, drift-shifted position per frame, per region with aligned marked
	 * traces, per marked trace, in that nesting order. The result is empty when there are fewer
	 * than two regions or matching has not yet run.
	 */
	public Vector<spot> getMatchedTraceCoords(String prefix, String suffix) {
		Vector<spot> traceCoords = new Vector<spot>();
		
		// we need at least two regions and some traces :-[
		if (numOfRegions < 2 || hasMarkedTraces == null) return traceCoords;
        
		int numOfFrames = ImageParams.numOfFrames;
		for(int plotTime=1; plotTime <= numOfFrames; plotTime++) {
			for(int r =0; r<numOfRegions; r++) if(hasMarkedTraces[r]) {
				double xShift = experimentRegions[r].driftCorrectionX[plotTime-1];
				double yShift = experimentRegions[r].driftCorrectionY[plotTime-1];
				for (int ii =0; ii<experimentRegions[r].getNumOfMarkedTraces(); ii++) {
					TraceData trace = experimentRegions[r].markedTraces.get(ii);
					int x = (int) (trace.getcX() + xShift + 0.5);
					int y = (int) (trace.getcY() + yShift + 0.5);
					traceCoords.add(new spot(x,y));
				}
			}
		}
		return traceCoords;
	}
	
	/**
	 * Draws every trace that passed the test in every region, with no drift shift; the label is
	 * the trace's index in its region's trace list.
	 */
	void showCompiledTraces(String path, String fileName) {
		ImagePlus imagePlus = new ImagePlus(path + fileName);
		ImageStack stack = imagePlus.getStack();
		
		double sigma = psmParameters.fixedSigmaVal;
		
        // create a frame for each location/time...
		int numOfFrames = ImageParams.numOfFrames;
		int traceBoxSize = (int) ((sigma*3.0)+1.5);
		
		
		for(int plotTime=1; plotTime <= numOfFrames; plotTime++) {
			ImageProcessor ip = stack.getProcessor(plotTime);
			for(int r =0; r<numOfRegions; r++) 
				{
					for (int spotIndex = 0; spotIndex<experimentRegions[r].TL.getNumOfTraces(); spotIndex++) {
						TraceData trace = experimentRegions[r].TL.getTrace(spotIndex);
						if (trace.tracePassedTest) {
							int x = (int) (trace.getcX() + 0.5);
							int y = (int) (trace.getcY() + 0.5);
							String spotLabel = ""+spotIndex;
							drawRectangle(ip, x,y, traceBoxSize, spotLabel);
						}
					}
				}
		}
		imagePlus.show();
		
	}
	
	/**
	 * Collects the same positions that showCompiledTraces draws, repeated once per frame, without
	 * drift correction.
	 */
	public Vector<spot> getCompiledTraceCoordinates(String prefix, String suffix) {
		Vector<spot> traceCoords = new Vector<spot>();
        
		int numOfFrames = ImageParams.numOfFrames;
		for(int plotTime=1; plotTime <= numOfFrames; plotTime++) {
			for(int r =0; r<numOfRegions; r++) {
				TraceList TL = experimentRegions[r].TL;
				for (int spotIndex = 0; spotIndex<TL.getNumOfTraces(); spotIndex++) {
					TraceData trace = TL.getTrace(spotIndex);
					if (trace.tracePassedTest) {
						int x = (int) (trace.getcX() + 0.5);
						int y = (int) (trace.getcY() + 0.5);
						traceCoords.add(new spot(x,y));
					}
				}
			}
		}
		return traceCoords;
	}
	
	
	//---------------------------------------------------------------------------------------------------------

   public void drawRectangle(ImageProcessor ip, int cx, int cy, int traceBoxSize, String spotLabel) {
        // print a traceBox around the trace, with the number of the trace near center
        if ((cx+2 < traceBoxSize) ||((cx+traceBoxSize+2) > ip.getWidth())) return;
        // Spots closer to an edge than about the box size minus 2 are skipped. This also keeps the
        // pixel sampled at (cx+size, cy+size) inside the image. Example: size 10 on a 512-wide
        // image draws only when 8 <= cx <= 500.
        if ((cy+2 < traceBoxSize) ||((cy+traceBoxSize+2) > ip.getHeight())) return;

        // use color that highlights the spots
        Color color = Color.yellow;
        // RGB images (24 bits or more) always use yellow. Other images compare one pixel against
        // 75% of the display range: with min 100 and max 900 the threshold is 700, and brighter
        // pixels get a black box, others white.
        int bitDepth = ip.getCurrentColorModel().getPixelSize();
        int threshold = (int) (ip.getMin()+(0.75*(ip.getMax()-ip.getMin())));
        if (bitDepth >= 24) {
        	color = Color.yellow;
        }
        else
        {
        	// use black or white based on the values in the image
	        int w = ip.getRoi().width;
	        // The cast requires a 16-bit processor; w is used as the row stride.
	        short[] pixels = (short[])ip.getPixels();
	        int [] pixelsOfInterest = {pixels[((cy+traceBoxSize)*w )+ cx + traceBoxSize]};
	        // Masking with 0xffff reads the stored short as an unsigned 16-bit value.
	        if ((pixelsOfInterest[0] & 0xffff) > threshold) {
	        	color = Color.black;
	        } else {
	        	color = Color.white; // use color that highlights the spots
	        }
        }

        ip.setColor(color);
        // minimum box size
        if (traceBoxSize < 9) traceBoxSize = 9;
        int traceBoxHalfSize = traceBoxSize/2;
        traceBoxSize = traceBoxHalfSize*2+1;
        Rectangle r = new Rectangle();
        r.x = cx-traceBoxHalfSize;
        r.y = cy-traceBoxHalfSize;
        r.width = traceBoxSize;
        r.height= traceBoxSize;
        ip.drawRect(r.x,r.y, r.width, r.height);

        if (spotLabel.length() > 0) {
            int labelOffset = ip.getStringWidth(spotLabel)/2;
            ip.setFont(new Font("SansSerif", Font.PLAIN, 11));
            // The label is centred horizontally and drawn just above the top edge of the box.
            ip.drawString(spotLabel, cx-labelOffset, cy - traceBoxHalfSize-1);
        }

    }

   /**
    * Only the right and bottom edges of each region are compared with the image size.
    */
   public boolean checkImage() {
		int width = ImageParams.imageWidth;
		int height = ImageParams.imageHeight;


		for(int i=0;i<numOfRegions;i++) {
			if ((experimentRegions[i].Right > width) || (experimentRegions[i].Bottom > height)) return false;
		}
		return true;
	}

	/**
	 * Each region fills in Gaussians for its marked traces in this frame.
	 */
	public void addMissingGaussians(short[] pixels, int frameNum) {

		for(int i=0;i<numOfRegions;i++) experimentRegions[i].addMissingGaussiansToMarkedTraces(pixels, frameNum);

	} 

	public void findSigma() {
		for(int i=0; i<numOfRegions;i++) experimentRegions[i].findSigma();
	}

	public void correctBaseline() {
		for (int i = 0; i < numOfRegions; i++) {
			experimentRegions[i].correctBaseline();
		}
	}
	
	//***********************************************************************************************
	private boolean readParametersFromFile() {
		// Reads the file twice. The first pass checks the header line, counts SourceRegion and
		// Region lines and sets global parameters; the second pass builds the regions. Region 0 is
		// reserved for the source, whatever its position in the file.
		numOfRegions = 0;
		int numOfSourceRegions = 0;

		FileReader fr=null;
		BufferedReader rd = null;	// we read many lines from this one
		String  line="";




		OpenDialog od = new OpenDialog("Open PSM experiment design file...", "");
		String  dir = od.getDirectory();
        String  fileName = od.getFileName();
        // A null file name means the dialog was cancelled.
        if(fileName==null)
            return false;
        
        IJ.showStatus("Opening: " + dir  +fileName + "...");
		
        	try {
				fr = new FileReader(dir + fileName);
			} catch (IOException e) {
				IJ.showMessage("Can't open experiment design  file. ");
				return false;
			}
        

		rd = new BufferedReader(fr);

        
		// count regions
		IJ.showStatus("reading parameters...");
		line = "";
		int countStage = 0;

		while (true) {
			try {
				line = rd.readLine();
			} catch (IOException err){
				IJ.showMessage("Can't read data from " + dir  + fileName );
				return closeDesignFile(rd);
			}
			if (line == null) break;
			else if (countStage == 0) {	///////////check for PSM_EXPERIMENT_DESIGN_FILE 
				if (line.startsWith("PSM_EXPERIMENT_DESIGN_FILE")) {
					countStage = 1;
					continue;
				} else {
					IJ.showMessage(" File " + dir + fileName + " is NOT a PSM Experiment Design File, goodbye ");
					return closeDesignFile(rd);
				}
			} //////////////////////////////////// (countStage == 0) //////////////// first time through
			else { // (countStage == 1) ////////////////////////////////////////////////// counting source + adapter region
				
				int firstDelim = line.indexOf(',');
				// Lines with no comma, or with a comma at position 0, are skipped.
				if (firstDelim < 1) continue; // empty or bad line
				int secondDelim = line.indexOf(',', firstDelim+1);
				// With no second comma the value runs to the end of the line, because indexOf
				// returns -1.
				if (secondDelim < firstDelim) secondDelim = line.length();
				
				// read and parse
				String regionTypeStr = line.substring(0, firstDelim);
				//You can ignore comments in region states 
				if (regionTypeStr.equals("comment") || regionTypeStr.equals("Comment")) {
					//comments 
				} else {
					// Only the first field is compared, so "SourceRegion" and "Region" are counted
					// separately; comment lines are counted as neither.
					if(regionTypeStr.equals("SourceRegion")) numOfSourceRegions++;
					if(regionTypeStr.equals("Region")) numOfRegions++;	
				}
				// read global variables
		    	if (regionTypeStr.equals("registrationUncertaintyX")) 
		    		psmParameters.registrationUncertaintyX 
		    			= Integer.parseInt(line.substring(firstDelim+1,secondDelim));
		    	if (regionTypeStr.equals("registrationUncertaintyY")) 
		    		psmParameters.registrationUncertaintyY 
		    			= Integer.parseInt(line.substring(firstDelim+1,secondDelim));
		    	if (regionTypeStr.equals("registrationUncertaintyAlpha")) 
		    		psmParameters.registrationUncertaintyAlpha 
		    			= Float.parseFloat(line.substring(firstDelim+1,secondDelim));

		    	if (regionTypeStr.equals("registrationLog")) 
		    		psmParameters.registrationLog 
		    			= Integer.parseInt(line.substring(firstDelim+1,secondDelim)) != 0;

		    	if (regionTypeStr.equals("showSpotDebugImage")) 
		    		psmParameters.showSpotDebugImage 
		    			= Boolean.parseBoolean(line.substring(firstDelim+1,secondDelim));
		    	if (regionTypeStr.equals("perRegionDriftCorrection")) 
		    		psmParameters.perRegionDriftCorrection 
		    			= Boolean.parseBoolean(line.substring(firstDelim+1,secondDelim));
			}
		} // while



		// Reopening the file rewinds it for the second pass.
		try {
			rd.close();
			// close and re-open file
			fr = new FileReader(dir + fileName);
			rd = new BufferedReader(fr);
		} catch (IOException e) {
			IJ.showMessage("Can't close / re-open experiment design  file. ");
			return false;
		}
		if (numOfSourceRegions != 1) {
			IJ.showMessage("should have exactly one source region ");
			return closeDesignFile(rd);
		}
		// At this point numOfRegions counts only "Region" lines, excluding the source.
		if (numOfRegions < 0 || numOfRegions > 100) {
			IJ.showMessage("should have between 0 and 100 regions ");
			return closeDesignFile(rd);
		}

		// One slot more than the Region count, so index 0 can hold the source.
		experimentRegions = new PsmRegion[numOfRegions+1];

		// read regions
		line = "";
		int regionCount=1; // first region is reserved for SourceRegion
		// Example: two Region lines give two pairs and numOfRegions 3, with indices 0 to 2.
		numOfRegionPairs = numOfRegions;
		numOfRegions += numOfSourceRegions;

		/// now allocate region descriptors and read data one more time
		while (true) {
			try {
				line = rd.readLine();
			} catch (IOException err){
				IJ.showMessage("Can't read data from " + dir  + fileName );
				return closeDesignFile(rd);
			}
			if (line == null) break;
			int firstDelim = line.indexOf(',');
			if (firstDelim < 1) continue; // empty line
			// read and parse
			String regionTypeStr = line.substring(0, firstDelim);
			// The flag is set before each region is built and cleared again if a Region line
			// yields a region not marked OK.
			experimentDesignOK = true;
			if(regionTypeStr.equals("SourceRegion")) {
				experimentRegions[0] = new PsmRegion(line, 0);
			} else if(regionTypeStr.equals("Region")) {
				// Regions are numbered 1, 2, ... in the order their lines appear.
				experimentRegions[regionCount] = new PsmRegion(line, regionCount);
				if (!experimentRegions[regionCount].OKRegion) {
					experimentDesignOK = false;
					return closeDesignFile(rd);
				}
				regionCount++;
			}

		}// read
		// The return value is ignored here; closeDesignFile always returns false.
		closeDesignFile(rd);
		
		DAPairs = new PsmRegionPair[numOfRegionPairs];
		for (int i=1; i< numOfRegions; i++) {
			DAPairs[i-1] = new PsmRegionPair(experimentRegions[0], experimentRegions[i]);
			// Any pair that its constructor marks as not OK aborts the whole design.
			if (!DAPairs[i-1].OKRegionPair) {
				experimentDesignOK = false;
				return false;
			}
		}
		
		// Later output goes to the directory the design file came from.
		psmParameters.ioDir = dir;
		return true;

	}//readParametersFromFile 

	private boolean closeDesignFile(BufferedReader rd) { // returns false, as the read fails where it is called
		try {
			rd.close();
		} catch (IOException e) {
			IJ.showMessage("Can't close experiment design  file. ");
		}
		return false;
	}




	/**
	 * Writes marked traces in the given score order to CSV. Each trace takes numOfRegions columns
	 * plus one separator column. When the total would exceed 255 columns, or single-trace files
	 * are requested, the traces are split over numbered files. Example: 3 regions and 70 traces
	 * need 280 columns, so each file gets min(255/4 = 63, 60) = 60 traces: file 1 holds 60 and
	 * file 2 holds 10.
	 */
	public void printDonorAcceptorTraces(int []traceOrderFromScore) {
		int maxTracesPerFile  = 255;
		int singleFileTraceNum = 60;
		
		IJ.showStatus(" printing the traces....");

		// open file
		// open a file and save to it
		String fileName = ImageParams.ioDir +  ImageParams.inputFileName + "-pairProfile.csv";
		int tracesToPrint = experimentRegions[0].getNumOfMarkedTraces();
		int traceCount;
		int firstTraceIndex;
		String localFileName;


		if(psmParameters.singleTraceFiles ||
				tracesToPrint*(numOfRegions+1)> maxTracesPerFile) {
			// too many traces - just print X traces to each file
			int maxTracesToPrint = maxTracesPerFile / (numOfRegions+1); // each trace adds a separator column
			if (maxTracesToPrint > singleFileTraceNum) {
				maxTracesToPrint = singleFileTraceNum;
			}
			int fileCount = 1;
			if (psmParameters.singleTraceFiles) {
				maxTracesToPrint = 1;
			}
			for(int firstTrace=0;firstTrace < tracesToPrint; firstTrace+=maxTracesToPrint) {
				localFileName = fileName;
				// The file count is inserted before the extension, giving names like
				// "name-pairProfile1.csv".
				if (fileName.endsWith(".csv")) localFileName = fileName.substring(0,fileName.length()-4) + fileCount + ".csv";
				else localFileName = fileName + fileCount + ".csv";
				traceCount = maxTracesToPrint;
				// The last file takes only the remaining traces.
				if((firstTrace+traceCount) > tracesToPrint) traceCount = tracesToPrint-firstTrace;
				printSomeDonorAcceptorTraces(firstTrace, traceCount, localFileName, traceOrderFromScore);
				fileCount++;
			}
		} else { // print all traces
			firstTraceIndex = 0;
			traceCount = tracesToPrint;
			localFileName = fileName;
			printSomeDonorAcceptorTraces(firstTraceIndex, traceCount, localFileName, traceOrderFromScore);
		}

	}


	private void printSomeDonorAcceptorTraces(int firstTraceIndex, 
			int traceCount, String fileName, int []traceOrderFromScore) {

		//  a single trace and single region in a gaussian fit debug mode?
		if (traceCount==1 && psmParameters.debugGaussianFitting && this.numOfRegions==1) {
			printTraceWithGaussianFitDebugData(traceOrderFromScore[firstTraceIndex],fileName);
			return;
		}

		PrintWriter pw = null;
		int numOfFrames = ImageParams.numOfFrames;

		int firstFrame = psmParameters.startOfAnalysisFrame;
		boolean printOnlyAlexFrames = psmParameters.ALEXstyle;

		try {
			pw = new PrintWriter(new FileWriter(fileName));
			if (pw == null) {
				this.myLog(" ERROR: printOut = null?? cannot write traces ");
				return;
			}

			// header - one line per file
			// print traces in the given order
			for(int tt=firstTraceIndex; tt<(firstTraceIndex+traceCount);tt++) {
				// Entries of traceOrderFromScore are indices into markedTraces, and the same index
				// is used in every region.
				int t = traceOrderFromScore[tt];

				for(int region=0;region<numOfRegions;region++) {
					if (hasMarkedTraces[region]) {
						TraceData td=experimentRegions[region].markedTraces.get(t);
						double cx = td.getcX();
						double cy = td.getcY();
						// The header gives each trace as "number:cx-cy" per region, numbered from
						// 1; regions without aligned marked traces show " none ".
						pw.print("" + (t+1) + ":" + IJ.d2s(cx,2) + "-"
								+ IJ.d2s(cy,2) + ", ");
					} else {
						pw.print( " none ," );					
					}
				}
				pw.print(", ");
			}
			pw.println();


			// print the volumes after PSF fitting - one frame per line
			int numOfExposures = 2;
			int halfNumOfExposures = numOfFrames/numOfExposures;
			for(int frame=firstFrame; frame <=numOfFrames; frame++) {
				// In ALEX mode with a start frame above 1, each half of the movie skips its first
				// frames. Example: 200 frames and start 11 give half 100; frames 11-100 and
				// 111-200 are printed, while 101-110 are skipped.
				if (firstFrame <= 1 || !printOnlyAlexFrames 
						|| frame <= halfNumOfExposures || frame >= (halfNumOfExposures+firstFrame))
				{


					for(int tt=firstTraceIndex; tt<(firstTraceIndex+traceCount);tt++) {
						int t = traceOrderFromScore[tt];

						for(int region=0;region<numOfRegions;region++) {
							if (hasMarkedTraces[region]) {
								TraceData td=experimentRegions[region].markedTraces.get(t);
								double spotVolume = td.getSpotVolume(frame);
								// One row per printed frame holds each trace's fitted spot volume
								// per region, with 0 for regions without aligned traces.
								pw.print("" + IJ.d2s(spotVolume,2) + ", ");
							} else {
								pw.print( " 0 ," );					
							}
						}
						pw.print(", ");
					}
					pw.println();
				} // if we print data for this frame
			} // loop over time
		} catch (IOException ioe) {
			myLog(" ERROR: Can't write file" + fileName);
			return;
		} finally {
			if (pw != null) pw.close();
		}

	}




	/**
	 * Debug variant of the trace writer for region 0 and one trace: a header with position,
	 * integration size and sigma, then one full spot-data line per printed frame, using the same
	 * ALEX frame filter.
	 */
	private void printTraceWithGaussianFitDebugData(int traceIndex, 
			String fileName) {
		PrintWriter pw = null;
		int numOfFrames = ImageParams.numOfFrames;

		int firstFrame = psmParameters.startOfAnalysisFrame;
		boolean printOnlyAlexFrames = psmParameters.ALEXstyle;

		try {
			pw = new PrintWriter(new FileWriter(fileName));
			if (pw == null) {
				this.myLog(" ERROR: printOut = null?? cannot write traces ");
				return;
			}

			// header only  - one line per file
			double alpha = psmParameters.fixedSigmaVal;
			// 6.283 approximates 2π, so the printed 2Pi*sigma^2 is approximate.
			double twoPi = 6.283;
			double norm = twoPi*alpha*alpha;

			int region = 0; // only difference from function above
			
			if (hasMarkedTraces[region]) {
				TraceData td=experimentRegions[region].markedTraces.get(traceIndex);
				double cx = td.getcX();
				double cy = td.getcY();
				pw.println("" + (traceIndex+1) + ":" + IJ.d2s(cx,2) + "-"
						+ IJ.d2s(cy,2));

				pw.println(" integration side length = " +psmParameters.integrationSideLen);
				pw.println(" sigma = " +psmParameters.fixedSigmaVal);
				pw.println(" 2Pi*sigma^2 = " +norm);
				pw.println(SpotData.headerString);
			} else {
				pw.println( " no traces ," );					
			}

			int pixelCount = psmParameters.integrationSideLen*
			psmParameters.integrationSideLen;

			norm = 1.0/norm;


			// print the volumes after PSF fitting - one frame per line
			int numOfExposures = 2;
			int halfNumOfExposures = numOfFrames/numOfExposures;
			for(int frame=firstFrame; frame <=numOfFrames; frame++) {
				if (firstFrame <= 1 || !printOnlyAlexFrames 
						|| frame <= halfNumOfExposures || frame >= (halfNumOfExposures+firstFrame))
				{



						

							if (hasMarkedTraces[region]) {
								TraceData td=experimentRegions[region].markedTraces.get(traceIndex);
								SpotData sd = td.getSpot(frame);

								pw.println(sd.getSpotData());
							} else {
								pw.println( " 0 ," );					
							}
						

					} // if we print data for this frame
			} // loop over time
		} catch (IOException ioe) {
			myLog(" ERROR: Can't write file" + fileName);
			return;
		} finally {
			if (pw != null) pw.close();
		}

	}

	/**
	 * Logs the centre of each marked trace per region; the trace count comes from the source
	 * region.
	 */
	public void debugTraceCenters() {
		int tracesToPrint = experimentRegions[0].getNumOfMarkedTraces();
		

		for(int r =0; r<numOfRegions;r++) {
			IJ.log("region number " + r + " name = " + experimentRegions[r].RegionName);
			for(int t = 0; t < tracesToPrint; t++) {
				if (hasMarkedTraces[r]) {
					TraceData td=experimentRegions[r].markedTraces.get(t);
					double cx = td.getcX();
					double cy = td.getcY();
					IJ.log("" + cx + "," + cy);
				} 
			}
		}
	}

	/**
	 * Logs every marked trace in any aligned region whose centre lies strictly within 2 pixels of
	 * (cx, cy) on both axes; the count totals matches across regions.
	 */
	public void debugLogMarkedTrace(double cx, double cy) {
		double margin = 2.0;
		int count = 0;


		TraceData td;
		int tracesToPrint = experimentRegions[0].getNumOfMarkedTraces();
		int t;

		// scan the traces - the first one is enough, since we log all region here
		for(t = 0; t < tracesToPrint; t++) {
			for(int r =0; r<numOfRegions;r++) {
				if (hasMarkedTraces[r]) {
					td=experimentRegions[r].markedTraces.get(t);
					double tcx = td.getcX();
					double tcy = td.getcY();
					if (tcx < cx+margin && 
							tcx > cx-margin &&
							tcy < cy+margin && 
							tcy > cy-margin) {
						td.logTrace();
						count++;
					}
				} 
			}
		} // loop over traces
		IJ.log(" logged " + count + " within " + margin +" of " + cx +", " + cy );
	}


	/**
	 * Searches all traces in the source region's list, marked or not, with a 5-pixel window.
	 */
	public void debugLogTrace(double cx, double cy) {

		double margin = 5.0;
		int count = 0;


		TraceList TL = experimentRegions[0].TL;

		int tracesToPrint = TL.getNumOfTraces();
		// scan the traces 
		for(int t = 0; t < tracesToPrint; t++) {

			TraceData td= TL.getTrace(t);
			double tcx = td.getcX();
			double tcy = td.getcY();
			if (tcx < cx+margin && 
					tcx > cx-margin &&
					tcy < cy+margin && 
					tcy > cy-margin) {
				td.logTrace();
				count++;
			}
		} // loop over traces
		IJ.log(" logged " + count + " within " + margin +" of " + cx +", " + cy );


	}


	/**
	 * myLog - used everywhere to log messages
	 */
	private void myLog(String message) {
		// All messages go through the shared zLog instance.
		zLog.getInstance().log(message);
	}

	public void logExperimentDesign() {
		myLog(" Experiment Design ");
		for(int i=0; i<numOfRegions; i++) {
			experimentRegions[i].logRegionDesign();
			myLog("");
		}
	}

	/**
	 * Returns marked-trace indices ordered by step-event score from highest to lowest. Each
	 * element is compared with every earlier one and both arrays are swapped when the earlier
	 * score is smaller. Example: scores [2,5,3] become [5,3,2] with order [1,2,0].
	 */
	public int[] sortTraces() {
		IJ.showProgress(1.0);
		IJ.showStatus(" sorting the traces...");
		int []traceOrderFromScore;
		// count the step events in each trace
		int []score= countStepEventsInTraces();
		traceOrderFromScore = new int[score.length];
		// init counter
		for(int t=0; t<traceOrderFromScore.length; t++)  traceOrderFromScore[t] = t;

		// swap if necessary
		for(int t1=0; t1<traceOrderFromScore.length; t1++) {
			for(int t2=0; t2<t1; t2++) {
				if (score[t2]<score[t1]) {
					int local = score[t1];
					score[t1] = score[t2];
					score[t2] = local;
					local = traceOrderFromScore[t1];
					traceOrderFromScore[t1] = traceOrderFromScore[t2];
					traceOrderFromScore[t2] = local;
				}
			}
		}
		return traceOrderFromScore;
	}

	/**
	 * Builds, for each marked source trace, a regions-by-frames table of step events and scores
	 * it; rows for regions without aligned marked traces stay zero.
	 */
	private int[] countStepEventsInTraces() {
		int numOfTraces = experimentRegions[0].getNumOfMarkedTraces();
		int numOfFrames = ImageParams.numOfFrames;

		int []traceScore= new int[numOfTraces];

		// foreach trace
		for (int t=0; t<numOfTraces; t++) {
			// Positive entries mark upward steps and negative entries downward steps.
			int[][] stepEvents = new int[numOfRegions][numOfFrames];  // plus means upper step
			//get all timelines
			for (int r=0; r<numOfRegions; r++) if(hasMarkedTraces[r]) {
				TraceData td=experimentRegions[r].markedTraces.get(t);
				td.findStepEvents(stepEvents[r]);
			}


			traceScore[t] = getTraceScore(stepEvents);
		}
		return traceScore;
	}

	/**
	 * For each frame, counts the regions stepping up and down. A frame with only one direction
	 * scores up + down; a frame with both scores (up + down) * (10 + up + down). Example: one
	 * region up and one down gives 2 * 12 = 24, while two regions up gives 2, so
	 * opposite-direction steps in the same frame dominate the score. Requires at least one region
	 * row.
	 */
	static int getTraceScore(int[][] stepEvents) {
		int score = 0;
		for(int time=0; time<stepEvents[0].length; time++) {
			int up=0, down=0;
			for(int region=0; region<stepEvents.length; region++) {
				if (stepEvents[region][time] > 0) up++;
				else if(stepEvents[region][time]<0) down++;
			}
			int event = up + down;
			if(up>0 && down > 0) event = event*(10+event);
			score += event;
		}
		return score;
	}

	/**
	 * will return null if index is illegal
	 * @param index
	 * @return
	 */
	public PsmRegion getRegion(int index) {
		// Valid indices are 0 to numOfRegions - 1, with 0 the source.
		if(index <0 || index>=numOfRegions) return null;
		return experimentRegions[index];
	}

	/**
	 * Every name, including the last, is followed by ", ", e.g. "a, b, ".
	 */
	public String getRegionNames() {
		String names = "";
		for(int i=0; i<numOfRegions; i++) {
			names += experimentRegions[i].RegionName;
			names += ", ";
		}
		return names;
	}

	/**
	 * Same layout as getRegionNames, with each region's spot count for the frame.
	 */
	public String getSpotNumbers(int frame) {
		String nums = "";
		for(int i=0; i<numOfRegions; i++) {
			nums +=  experimentRegions[i].getNumOfSpots(frame);
			nums += ", ";
		}
		return nums;
	}

	/**
	 * Returns 0 when there are no regions.
	 */
	public int getMaxInitialFrames() {
		int numOfFrames = 0;
		for(int i=0; i<numOfRegions; i++) {
			int current = experimentRegions[i].initialFrames;
			if(current > numOfFrames) numOfFrames = current;
		}
		return numOfFrames;
	}

    public void computeDriftCorrection(String path, String inputFileName, boolean alexStyle) {
		driftCorrection driftCorrectionObject = new driftCorrection(alexStyle);
		Region regions[] = null;
		// Region bounds are passed only for per-region correction; otherwise regions stays null.
		if(psmParameters.perRegionDriftCorrection) {
			regions = new Region[numOfRegions];
			for (int r=0; r< numOfRegions; r++) {
				regions[r] = experimentRegions[r].getRegionCoords();
			}
		}
		
		double driftCorrection[][][] = driftCorrectionObject.computeDriftCompensation (path, inputFileName, regions);
	    driftCorrectionObject.printDriftCorrection(path,inputFileName, driftCorrection);
	    
	    // move the data to the regions
	    for (int r=0; r< numOfRegions; r++) {
			int regionSpecificCorrection = 0;
			if(psmParameters.perRegionDriftCorrection) regionSpecificCorrection = r;

			// Without per-region correction, every region takes set 0; index [0] holds x shifts
			// and [1] holds y shifts per frame.
			double xcor[] = driftCorrection[regionSpecificCorrection][0];
			double ycor[] = driftCorrection[regionSpecificCorrection][1];
			experimentRegions[r].setDriftCorrection(xcor, ycor);
	    }
    }



	/**
	 * Region 0 reads the 0T/0B singleton spot lists, and every other regionNum reads the 1T/1B
	 * lists. The total and bright spot counts are binned into two 256-bar series.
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



		// The x limit maps to bin 250, leaving headroom. Example: limit 5000 gives scale 20, so
		// amplitude 5100 falls in bin 255 and 30000 is clamped into 255 too.
		double scale =  psmParameters.xHistLimit/(bins - 6.0);
		IJ.log("scale = "+scale);
		for (int i=0; i<bins; i++){
			xValues[i] = i*scale;
			yValues[i] = 0;
			yValues1[i] = 0;
		}
		int counterTotal = 0;
		int counterBright = 0;
		SpotData spotData = null;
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
			double bin = 0;
			if (regionNum == 0) {
				spotData = singleton0TSpotList.getSpot(i);
			} else {
				spotData = singleton1TSpotList.getSpot(i);
			}
			bin = spotData.amplitude/scale;

			if (bin > bins -1) bin = bins-1;
			// Negative amplitudes are counted in bin 0.
			if (bin < 0.)  bin = 0;
			yValues[(int)bin] += 1.;
		}
		for (int i=0; i < counterBright; i++) {
			double bin = 0;
			if (regionNum == 0) {
				spotData = singleton0BSpotList.getSpot(i);
			} else {
				spotData = singleton1BSpotList.getSpot(i);
			}
			bin = spotData.amplitude/scale;
			if (bin > bins -1) bin = bins-1;
			if (bin < 0.)  bin = 0;
			yValues1[(int)bin] += 1.;
		}

		PlotWindow.noGridLines = false; // draw grid lines
		Plot plot = new Plot("" + imageName+"_Histo_region_"+regionName, "Intensity", "Number");

		plot.changeFont(new Font("Helvetica", Font.PLAIN, 16));
		// The x range covers all 256 bins, i.e. 256 * scale.
		plot.setLimits(0, (int)((bins)*scale), 0, psmParameters.yHistLimit);

		plot.add("bar", xValues, yValues);
		// The colour is set after the all-spots series, so it applies to the bright-spot series:
		// green for a region named "Left" in any case, red otherwise.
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

} // class PsmExperimentDesign
