/*
 * Loads a PSM experiment design file into one source region and any number of further regions,
 * then runs per-frame spot analysis, trace compilation, cross-region trace matching, sorting and
 * CSV output over all of them. The expected order is getParameters (or readParametersFromFile),
 * then analyzeFrame for each frame, compileTraces, and then matchRegions for several regions or
 * organizeSingleRegion for one. Only after that is hasMarkedTraces set, and the display, print,
 * sort and debug methods read that flag. Each additional region is paired with region 0, and the
 * output methods treat index i of markedTraces in every flagged region as one matched spot.
 * Several values come from the static psmParameters and ImageParams fields, and the design reader
 * also writes settings into psmParameters.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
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

/*
 * Analyzes fluorescent spots in image stacks for the regions of a PSM experiment design.
 *
 * Internal data structures:
 *
 *     experimentRegions[] : all PsmRegion objects; experimentRegions[0] is the source region.
 *
 *     DAPairs[] : one (donor, acceptor) pair per additional region, each matched
 *         against the source region experimentRegions[0].
 */

public class PsmExperimentDesign {
	/**
	 * Index 0 holds the source region; indexes 1 to numOfRegions-1 hold the other regions in the
	 * order their lines appear in the design file.
	 */
	PsmRegion [] experimentRegions;
	/**
	 * Total region count, including the source region.
	 */
	int numOfRegions;
	/**
	 * Entry k pairs the source region with experimentRegions[k+1]; after a successful read
	 * numOfRegionPairs equals numOfRegions - 1.
	 */
	PsmRegionPair [] DAPairs;
	int numOfRegionPairs;
	
	/**
	 * One flag per region, null until matchRegions or organizeSingleRegion runs; a true flag lets
	 * output methods read that region's markedTraces with the source region's trace indices.
	 */
	boolean [] hasMarkedTraces;
	/**
	 * Gates analyzeFrame, compileTraces, matchRegions and organizeSingleRegion, which log a
	 * message and return at once while it is false.
	 */
	boolean experimentDesignOK;
	
	spot debugSpot = null;
	
	public PsmExperimentDesign() {
		experimentDesignOK = false;
	}
	/**
	 * The regions must be loaded first, since this loops over experimentRegions; every region
	 * receives the same coordinates.
	 */
	public void setDebugSpot(int XX, int YY) {
		debugSpot = new spot( XX, YY);
		for( int i = 0; i < numOfRegions; i++) {
			experimentRegions[i].setDebugSpot( debugSpot.x, debugSpot.y);
 		}
	}
	/**
	 * Wraps readParametersFromFile so that the design counts as ready only when the whole read
	 * succeeds; a cancelled dialog or a bad file leaves experimentDesignOK false.
	 */
	public boolean getParameters() {
		experimentDesignOK = false;
		if (true != readParametersFromFile()) return false;
		experimentDesignOK = true;
		return true;
	}
	/**
	 * Copies the region count and copies each region through PsmRegion's copy constructor; DAPairs
	 * gets the same length, but its entries stay null until matchRegions builds them, and
	 * hasMarkedTraces is left unset.
	 */
	public PsmExperimentDesign( PsmExperimentDesign expDesign) {
		numOfRegions = expDesign.numOfRegions;
		experimentRegions = new PsmRegion[ numOfRegions ];
		numOfRegionPairs = expDesign.numOfRegionPairs;
		DAPairs = new PsmRegionPair[ numOfRegionPairs ];
		for ( int i = 0; i < numOfRegions; i++) {
			experimentRegions[i] = new PsmRegion(expDesign.experimentRegions[i]);
		}
		experimentDesignOK = expDesign.experimentDesignOK;
	}
			
	public void analyzeFrame(short [] pixels, int frameNumber) {
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		
		/*
		 *  Loop through each region and analyze the frame
		 */
		
		for ( int i = 0; i < numOfRegions; i ++) {
			// Every region receives the same full-frame pixel array and frame number.
			experimentRegions[i].analyzeFrame( pixels, frameNumber);
		}
	}
	
	public void compileTraces( PrintWriter myOut) {
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		
		/*
		 * Organize all the spots in each region into traces
		 */
		
		for ( int i = 0; i < numOfRegions; i++) {
			// Each region's trace count is both logged and written to myOut ahead of its traces,
			// so the output holds one header line per region.
			int numTraces = experimentRegions[i].compileTraces();
			String s = " region " + i + " , " + numTraces + " traces";
			myLog( s);
			myOut.println( s);
			experimentRegions[i].printCompiledTraces( myOut);
			
		}
	}
	
	public void matchRegions() {
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		// A successful read always leaves numOfRegionPairs at numOfRegions - 1; any other count
		// means the arrays do not describe one source plus its partners.
		if ((numOfRegions - 1) != numOfRegionPairs) {
			myLog(" something crazy here");
			return;
		}
		
		/*
		 *  This is where regions are matched by pairs (1,2),(1,3),...
		 *  master region variables are registered relative to the first (experimentRegions[0] )
		 */
		
		for (int i = 1; i < numOfRegions; i ++) {
			// Rebuilds every pair against the source region, replacing any pairs made while the
			// file was read.
			DAPairs[i-1] = new PsmRegionPair( experimentRegions[0], experimentRegions[i]);
		}
		
		/*
		 * Check compatibility, then register each pair
		 */
		
		for ( int i = 0; i < numOfRegionPairs; i ++) {
			PsmRegionPair DA = DAPairs[i];
			// Regions whose widths or heights differ by more than 20% stop the whole method, so
			// later pairs are not registered and no traces are matched.
			if (!testRegionCompatibility(DA.donorRegion, DA.acceptorRegion)) {
				myLog( " regions" + DA.donorRegion.RegionName + " and " + DA.acceptorRegion.RegionName + " are not compatible, goodbye");
				return;
			}
			myLog("");
			myLog( " registering regions " + "\"" + DAPairs[i].acceptorRegion.RegionName + "\"" + " and " + "\"" +
					DAPairs[i].donorRegion.RegionName + "\"");
			
			// A failed registration is only logged; trace matching below still runs for this pair.
			if (!DAPairs[i].matchRegions()) {
				myLog( " Warning: did not compute registration");
			}
		}
		
		/*
		 * Loop through each trace and look for matched traces across channels
		 */
		
		PsmRegion R = experimentRegions[0];
		// The tested-trace count serves only as the progress denominator; traceCount2 counts the
		// passed traces seen so far.
		int traceCount = R.TL.numOfTestedTraces;
        int traceCount2 = 0;
        int k;
        Vector <TraceData> tlV = R.TL.getTraces();
		for (TraceData trace : tlV) {
			if (trace.tracePassedTest) {
				// Progress and status refresh on every hundredth passed trace, at counts 0, 100,
				// 200 and so on, which keeps UI updates sparse.
				if ( (traceCount2 % 100) == 0) {
					IJ.showProgress( (double) traceCount2 / (double) traceCount);
					IJ.showStatus( " matching traces accross regions... " + traceCount2 + "/" + traceCount);
				}
					
				traceCount2++;
				// Pairs are tried in order until one matches the source trace. For example, with
				// three pairs where pair 1 matches first, the trace is marked in the source, pair
				// 0 has a matched trace created, and pair 2 is asked to match with the flag true.
				// After a match, every pair therefore gets a follow-up call for this trace. A
				// trace that no pair matches is marked nowhere.
				for ( k = 0; k < numOfRegionPairs; k++) {
					if ( DAPairs[k].matchSource(trace, false)) {
						R.markTrace( trace);
						for (int j = 0; j < k; j++) {
							DAPairs[j].createMatchedTrace( trace);
						}
						for (int j = k+1; j < numOfRegionPairs; j++) {
							DAPairs[j].matchSource( trace, true);
						}
						// Stops at the first matching pair, because the loops above have already
						// handled every other pair for this trace.
						break;
					}
				}
			}
		}
		/*
		 * Print out the p-values of each pair
		 */
		
		for (int i = 0; i < numOfRegionPairs; i++)
			DAPairs[i].printThePValues();
		
				
		/*
		 *  A region counts as having marked traces only if it has as many
		 *  marked traces as the source region
		 */
		
		hasMarkedTraces = new boolean [numOfRegions];
		// The source region is always flagged. Any other region is flagged only when its marked
		// count equals the source's, which keeps markedTraces.get(i) in range when output methods
		// loop up to the source's count.
		hasMarkedTraces[0] = true;
		for (int i = 1; i < numOfRegions; i++) {
			hasMarkedTraces[i] = (experimentRegions[i].getNumOfMarkedTraces() == experimentRegions[0].getNumOfMarkedTraces());
		}
	}

	/*
	 *  Just like matched traces but do not need to match regions, always marked correctly
	 */
	
	public void organizeSingleRegion() {
		if (!experimentDesignOK) {
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		// Runs only for exactly one region; every trace that passed its test is marked, with no
		// registration or compatibility check.
		if (numOfRegions != 1) {
			myLog(" something crazy here, should be one region and we have " + numOfRegions);
			return;
		}
		//always just 1 region
		PsmRegion R = experimentRegions[0];
		int traceCount = R.TL.numOfTestedTraces;
        int traceCount2 = 0;
        Vector <TraceData> tlV = R.TL.getTraces();
		for (TraceData trace : tlV) {
			if (trace.tracePassedTest) {
				if ( (traceCount2 % 100) == 0) {
					IJ.showProgress( (double) traceCount2 / (double) traceCount);
					IJ.showStatus( " screening traces in a single region... " + traceCount2 + "/" + traceCount);
				}
					
				traceCount2++;
				R.markTrace( trace);
			}
		}
		
		// Only index 0 exists here, and it is flagged true so the output methods read the single
		// region's marked traces.
		hasMarkedTraces = new boolean [numOfRegions];
		hasMarkedTraces[0] = true;
		
	}
	
	/**
	 * Compares widths and heights separately, with a 20% tolerance in either direction. For
	 * example, widths 100 and 120 pass because 120 is not above 120.0, while widths 100 and 121
	 * fail; heights are then checked the same way.
	 */
	private boolean testRegionCompatibility(PsmRegion R1, PsmRegion R2) {
		int extent1 = R1.Right - R1.Left;
		int extent2 = R2.Right - R2.Left;
		if ((extent1 > extent2*1.2) || (extent2 > extent1*1.2)) return false; // > 20% difference
		extent1 = R1.Bottom - R1.Top;
		extent2 = R2.Bottom - R2.Top;
		if ((extent1 > extent2*1.2) || (extent2 > extent1*1.2)) return false; // > 20% difference
		return true;
	}
	
	/**
	 * Concatenates the spot ids of all regions in region order; ids from different regions are not
	 * merged or deduplicated.
	 */
	public Vector <Integer> getDetectedSpotIds() {

		Vector <Integer> vi = new Vector <Integer> ();
		for ( int i = 0; i < numOfRegions; i++) {
			vi.addAll(experimentRegions[i].getDetectedSpotIds());
		}
		return vi;
	}
	
	/**
	 * Opens the stack by path and, on every frame, draws a box for each marked trace of each
	 * flagged region at its drift-corrected position for that frame, then shows the stack. The
	 * label is the marked-trace index, so the same number in different regions marks one matched
	 * trace. hasMarkedTraces must already be set.
	 */
	void showMatchedTraces( String dirName, String fileNameBase) {
		ImagePlus imP = new ImagePlus( dirName + fileNameBase);
		ImageStack iStack = imP.getStack();
		double sigmaDouble = psmParameters.fixedSigmaVal;
		int numOfFrames = ImageParams.numOfFrames;
		// Box radius is three sigma rounded; for example, sigma 1.2 gives (int)(3.6 + 1.5) = 5.
		int boxRadius = (int) ( sigmaDouble * 3 + 1.5);
		for ( int frameNumber = 1; frameNumber <= numOfFrames; frameNumber++) {
			ImageProcessor ip = iStack.getProcessor( frameNumber);
			for ( int regionNumber = 0; regionNumber < numOfRegions; regionNumber++) {
				if (hasMarkedTraces[regionNumber]) {
					// Drift arrays are indexed from zero, while frames are numbered from one.
					double driftX = experimentRegions[regionNumber].driftCorrectionX[frameNumber-1];
					double driftY = experimentRegions[regionNumber].driftCorrectionY[frameNumber-1];
					for ( int i = 0; i < experimentRegions[regionNumber].getNumOfMarkedTraces(); i++) {
						TraceData T = experimentRegions[regionNumber].markedTraces.get(i);
						// Adding 0.5 before the int cast rounds non-negative coordinates to the
						// nearest pixel, so 10.6 becomes 11.
						drawRectangle( ip, (int) ( T.getcX() + driftX + 0.5), (int) ( T.getcY() + driftY + 0.5), boxRadius, "" + i);
					}
				}
			}
		}		
		imP.show();
	}
	
	/**
	 * Returns one drift-corrected point per frame, per flagged region and per marked trace, in
	 * frame-major order, so each trace appears once for every frame. The result is empty for fewer
	 * than two regions or before matching has set hasMarkedTraces.
	 */
	public Vector <spot> getMatchedTraceCoords( String dirName, String fileNameBase) {
		Vector <spot> markedTracesXY = new Vector <spot> ();
		if ((numOfRegions < 2) || (hasMarkedTraces == null)) return markedTracesXY;
		int numOfFrames = ImageParams.numOfFrames;
		for ( int frameNumber = 1; frameNumber <= numOfFrames; frameNumber++) {
			for ( int regionNumber = 0; regionNumber < numOfRegions; regionNumber++) {
				if (hasMarkedTraces[regionNumber]) {
					double driftX = experimentRegions[regionNumber].driftCorrectionX[frameNumber-1];
					double driftY = experimentRegions[regionNumber].driftCorrectionY[frameNumber-1];
					for ( int i = 0; i < experimentRegions[regionNumber].getNumOfMarkedTraces(); i++) {
						TraceData T = experimentRegions[regionNumber].markedTraces.get(i);
						int xx = (int) ( T.getcX() + driftX + 0.5);
						int yy = (int) ( T.getcY() + driftY + 0.5);
						markedTracesXY.add( new spot( xx, yy));
					}
				}
			}
		}		
		return markedTracesXY;
	}
	
	
	

	/**
	 * Like showMatchedTraces, but draws every trace that passed its test from each region's full
	 * trace list, at its fixed centre with no drift correction, labelled by its index in that
	 * list.
	 */
	void showCompiledTraces( String dirName, String fileNameBase) {
		ImagePlus imP = new ImagePlus( dirName + fileNameBase);
		ImageStack iStack = imP.getStack();
		double sigmaDouble = psmParameters.fixedSigmaVal;
		int numOfFrames = ImageParams.numOfFrames;
		int boxRadius = (int) ( sigmaDouble * 3 + 1.5);
		for ( int frameNumber = 1; frameNumber <= numOfFrames; frameNumber++) {
			ImageProcessor ip = iStack.getProcessor( frameNumber);
			for ( int regionNumber = 0; regionNumber < numOfRegions; regionNumber++) {
					for ( int i = 0; i < experimentRegions[regionNumber].TL.getNumOfTraces(); i++) {
						TraceData T = experimentRegions[regionNumber].TL.getTrace( i);
						if (T.tracePassedTest)
							drawRectangle( ip, (int) ( T.getcX() + 0.5), (int) ( T.getcY() + 0.5), boxRadius, "" + i);
					}
			}
		}		
		imP.show();
	}
	
	/**
	 * Collects the rounded centres of passed traces in every region, repeated once per frame and
	 * without drift correction, so the result holds numOfFrames copies of the same set.
	 */
	public Vector <spot> getCompiledTraceCoordinates( String dirName, String fileNameBase) {
		Vector <spot> markedTracesXY = new Vector <spot> ();
		int numOfFrames = ImageParams.numOfFrames;
		for ( int frameNumber = 1; frameNumber <= numOfFrames; frameNumber++) {
			for ( int regionNumber = 0; regionNumber < numOfRegions; regionNumber++) {
				TraceList TL = experimentRegions[regionNumber].TL;
				for ( int i = 0; i < TL.getNumOfTraces(); i++) {
					TraceData T = TL.getTrace( i);
					if (T.tracePassedTest) {
						int xx = (int) ( T.getcX() + 0.5);
						int yy = (int) ( T.getcY() + 0.5);
						markedTracesXY.add( new spot( xx, yy));
					}
				}
			}
		}		
		return markedTracesXY;
	}
	
	
	/**
	 * Draws nothing when the box would come within about two pixels of an edge. For example, with
	 * image width 512 and boxRadius 5, cX must lie between 3 and 505 for the box to be drawn.
	 */
	public void drawRectangle( ImageProcessor ip, int cX, int cY, int boxRadius, String name) {
		
		// skip boxes too close to the image border
		if ( (cX + 2) < boxRadius) return;
		if ( (cX + boxRadius + 2) > ip.getWidth()) return;
		if ((cY + 2) < boxRadius) return;
		if ( (cY + boxRadius + 2) > ip.getHeight()) return;
		
		Color displayCircleAtIntensity = null;
        int cm = ip.getCurrentColorModel().getPixelSize();
        
        displayCircleAtIntensity = Color.yellow;
        int maxDisplay;
        double maxDisplayMin = 0.75;

        // The threshold sits 75% of the way from the display minimum to the maximum; for min 100
        // and max 500 it is 100 + 0.75*400 = 400.
        maxDisplay = (int) (ip.getMin() + maxDisplayMin * (ip.getMax() - ip.getMin()));
  
        // pick a contrasting colour for grayscale images
        
        if (cm < 24) {		
        	// For colour models under 24 bits, the pixel array is read as unsigned 16-bit values
        	// at the box's lower-right corner. A sample above the threshold gives a black box and
        	// any other gives white, while 24-bit images keep yellow. The index uses the ROI width
        	// as the row length.
        	int w = ip.getRoi().width;
    		
        	if ((((short[])ip.getPixels())[(cX + boxRadius) + w *  (cY + boxRadius)] & 0xffff) > maxDisplay ) {		
        		displayCircleAtIntensity =  Color.black;
        	} else {
        		displayCircleAtIntensity =  Color.white;
        	}
        }

        ip.setColor(displayCircleAtIntensity);
        
        // Small radii are raised to 9 so the box stays visible. The side is then
        // 2*(boxRadius/2)+1, so 9 gives a 9-pixel square centred on (cX, cY).
        if (boxRadius < 9)
        	boxRadius = 9;
        
        int bRadius = boxRadius/2;
        int r = 2 * bRadius + 1;
        Rectangle rect = new Rectangle();
        rect.x = cX - bRadius;
        rect.y = cY - bRadius;
        rect.width = r;
        rect.height = r;
        
        ip.drawRect(rect.x, rect.y, rect.width, rect.height);
        // The label is centred horizontally over the box, with its baseline one pixel above the
        // box's top edge.
        if ( (name.length() > 0)) {
        	int xm = cX - ip.getStringWidth( name) / 2;
        	int ym = cY - bRadius - 1;
        	Font f = new Font("SansSerif", Font.PLAIN, 11);
        	ip.setFont(f);
        	ip.drawString(name, xm, ym);
        }
    }	
		
	/**
	 * Only the right and bottom edges of each region are tested against the image size held in
	 * ImageParams; getInstance is called before those static fields are read.
	 */
	public boolean checkImage() {
		ImageParams.getInstance();
		int ip_width = ImageParams.imageWidth;
		int ip_height = ImageParams.imageHeight;
		for (int i = 0; i < numOfRegions; i ++) {
			if ( experimentRegions[i].Right > ip_width) return false;
			if ( experimentRegions[i].Bottom  > ip_height) return false;
		}
		return true;
	}
	
	public void addMissingGaussians( short [] pixels, int frameNumber) {
		for (int i = 0; i < numOfRegions; i++) {
			experimentRegions[i].addMissingGaussiansToMarkedTraces( pixels, frameNumber);
		}
	}
	public void findSigma() {
		for (int i = 0; i < numOfRegions; i++) {
			experimentRegions[i].findSigma();
		}
	}
	public void correctBaseline() {
		for (int i = 0; i < numOfRegions; i++) {
			experimentRegions[i].correctBaseline();
		}
	}
	
	/**
	 * Reads the file in two passes. The first checks the header, counts SourceRegion and Region
	 * lines, and stores global settings; the second builds the regions once the array size is
	 * known. Each line splits at its first comma into a key and a value that runs to the second
	 * comma or to the line end. Lines with no comma, or with a comma as their first character, are
	 * skipped.
	 */
	public boolean readParametersFromFile() {
		numOfRegions = 0;
		int numOfSourceRegions = 0;
		
		OpenDialog od = new OpenDialog("Open PSM experiment design file...", "");
		String directory = od.getDirectory();
		String fileName = od.getFileName();
		// A null file name means the dialog was cancelled.
		if(fileName == null) {
			return false;
		}
		IJ.showStatus("Opening: " + directory + fileName + "...");
		BufferedReader inputFile = null;

		try {
			inputFile = new BufferedReader (new FileReader(directory + fileName));
		} catch (IOException e) {
			IJ.showMessage("Can't open experiment design  file. ");
			return false;
		}
		IJ.showStatus("reading parameters...");
		int inputLineNumber = 0;
		String inputLine = "";
		
		/*
		 *  First pass through settings, store into global parameters and 
		 *  count rows for optional pairs
		 */
		
		while ( true) {
			try {
				inputLine = inputFile.readLine();
			} catch (IOException e) {
				IJ.showMessage("Can't read data from " + directory + fileName  );
				return closeDesignFile(inputFile);
			}
			if (inputLine == null)
				break;
			// Only the first line is checked for the PSM_EXPERIMENT_DESIGN_FILE tag; after that,
			// inputLineNumber stays at 1 and every later line is parsed as a setting.
			if (inputLineNumber == 0) {
				if ( !inputLine.startsWith ("PSM_EXPERIMENT_DESIGN_FILE")) {
					IJ.showMessage( " File " + directory + fileName + " is NOT a PSM Experiment Design File, goodbye ");	
					return closeDesignFile(inputFile);
				}
				inputLineNumber++;
				continue;
			}
			int cStartPos = 0;
			int cEndPos = inputLine.indexOf(',',cStartPos);
			if (cEndPos < cStartPos+1) continue;
			int cStartPos2 = cEndPos + 1;
			int cEndPos2 = inputLine.indexOf(',', cStartPos2);
			// With no second comma, the value runs to the end of the line. So
			// "registrationUncertaintyX,3" yields "3", and "registrationLog,1,extra" yields "1",
			// which sets the flag true.
			if (cEndPos2 < cStartPos2) cEndPos2 = inputLine.length(); 
			String params = inputLine.substring(cStartPos,cEndPos);
			if ( params.equals("comment") || params.equals("Comment") ) continue;
			if ( params.equals("SourceRegion")) numOfSourceRegions++;
			if ( params.equals("Region")) numOfRegions++;
			
			if ( params.equals("registrationUncertaintyX"))
				psmParameters.registrationUncertaintyX = new Integer( inputLine.substring(cEndPos+1, cEndPos2));
			if ( params.equals("registrationUncertaintyY"))
				psmParameters.registrationUncertaintyY = new Integer( inputLine.substring(cEndPos+1, cEndPos2));
			if ( params.equals("registrationUncertaintyAlpha"))
				psmParameters.registrationUncertaintyAlpha = new Float( inputLine.substring(cEndPos+1, cEndPos2));
			if ( params.equals("registrationLog"))
				psmParameters.registrationLog =  new Integer( inputLine.substring(cEndPos+1, cEndPos2)) != 0;
			// new Boolean(String) gives true only for the text true in any letter case; any other
			// value, including one with surrounding spaces, gives false.
			if ( params.equals("showSpotDebugImage"))
				psmParameters.showSpotDebugImage = new Boolean( inputLine.substring(cEndPos+1, cEndPos2));
						
			if ( params.equals("perRegionDriftCorrection"))
				psmParameters.perRegionDriftCorrection = new Boolean( inputLine.substring(cEndPos+1, cEndPos2));
			
		}

		/*
		 * Close the file and re-open
		 */
		
		try {
			inputFile.close();
			// Reopening restarts reading from the top for the second pass.
			inputFile = new BufferedReader (new FileReader(directory + fileName));
		} catch (IOException e) {
			IJ.showMessage("Can't close / re-open experiment design  file. ");
			return false;
		}
		
		/*
		 *  Compute pairs and set up region objects
		 */
		
		if ( numOfSourceRegions != 1) {
			IJ.showMessage ( "should have exactly one source region ");
			return closeDesignFile(inputFile);
		}
		// More than 100 Region lines are refused; zero Region lines are accepted and give a
		// single-region design.
		if ( (numOfRegions < 0) || (numOfRegions > 100)) {
			IJ.showMessage ( "should have between 0 and 100 regions ");
			return closeDesignFile(inputFile);
		}
		// Slot 0 is for the source region and slots 1 upward for Region lines. numOfRegions is
		// then redefined to include the source, so one source and two regions give 3 regions and 2
		// pairs.
		experimentRegions =  new PsmRegion[1+numOfRegions];
		
		numOfRegionPairs = numOfRegions;
		numOfRegions += numOfSourceRegions;
		int currentRegionNumber = 1;
				
		while ( true) {
			try {
				inputLine = inputFile.readLine();
			} catch (IOException e) {
				IJ.showMessage("Can't read data from " + directory + fileName  );
				return closeDesignFile(inputFile);
			}
			if (inputLine == null)
				break;
			int cStartPos = 0;
			int cEndPos = inputLine.indexOf(',',cStartPos);
			if (cEndPos < cStartPos+1) continue;
			String params = inputLine.substring(cStartPos,cEndPos);
			// The flag is raised for each keyed line of the second pass and lowered again when a
			// Region proves invalid.
			experimentDesignOK = true;
			if (params.equals("SourceRegion")) {
				// A SourceRegion line always fills slot 0, while Region lines fill slots 1 upward
				// in file order.
				experimentRegions[0] = new PsmRegion( inputLine, 0);
			} else if ( params.equals("Region")) {
				experimentRegions[currentRegionNumber] = new PsmRegion( inputLine, currentRegionNumber);
				if (!experimentRegions[currentRegionNumber].OKRegion) {
					experimentDesignOK = false;
					return closeDesignFile(inputFile);
				}
				currentRegionNumber++;
			}
		}
		closeDesignFile(inputFile);
		
		/* Now set up the vector of pairs */
		
		DAPairs = new PsmRegionPair[numOfRegionPairs];
		for ( int k = 1; k < numOfRegions; k++) {
			// Builds each source-to-region pair; an invalid pair aborts the read with
			// experimentDesignOK false, and psmParameters.ioDir is set only after all pairs are
			// valid.
			DAPairs[k-1] = new PsmRegionPair( experimentRegions[0], experimentRegions[k]);
			if (!(DAPairs[k-1].OKRegionPair)) {
				experimentDesignOK = false;
				return false;
			}
		}
		psmParameters.ioDir = directory;
		return true;
	}

	// closes the design file; returns false, as the read fails where it is called
	private boolean closeDesignFile(BufferedReader inputFile) {
		try {
			inputFile.close();
		} catch (IOException e) {
			IJ.showMessage("Can't close experiment design  file. ");
		}
		return false;
	}
	
	/**
	 * Writes the marked traces in goodOrdering order, either to one CSV or, when that would be too
	 * wide, to several numbered files. Each trace takes numOfRegions columns plus a blank
	 * separator, and a single file is used only while the total stays at or below 255 columns and
	 * single-trace files are off.
	 */
	public void printDonorAcceptorTraces( int [] goodOrdering) {
		IJ.showStatus( " printing the traces....");
		String csvNameString = ImageParams.ioDir + ImageParams.inputFileName + "-pairProfile.csv";
		int nOFTraces = experimentRegions[0].getNumOfMarkedTraces();
		
		if (!psmParameters.singleTraceFiles &&
				( (nOFTraces * (numOfRegions + 1)) <= 255) )
		{
			printSomeDonorAcceptorTraces( 0, nOFTraces, csvNameString, goodOrdering);
			return;
		} else {
			// Example: with 3 regions each trace takes 4 columns, so 255/4 = 63 traces would fit,
			// capped to 60. 130 traces then go to three files holding 60, 60 and 10 traces.
			// Single-trace mode writes one trace per file.
			int nn = 255 / (numOfRegions + 1); // each trace adds a separator column
			if (nn > 60) nn = 60;
			if ( psmParameters.singleTraceFiles) nn = 1;
			int i = 0;
			int j = 1;
			while ( i < nOFTraces) {
				String newName;
				if ( csvNameString.endsWith( ".csv")) {
					// The file number goes in front of the .csv extension, giving names such as
					// name-pairProfile1.csv.
					newName = csvNameString.substring( 0, csvNameString.length() - 4) + j + ".csv";
				} else {
					newName = csvNameString + j + ".csv";
				}
				int k = i + nn;
				if ( k > nOFTraces) k = nOFTraces;
				printSomeDonorAcceptorTraces( i, k, newName, goodOrdering);
				j++;
				i += nn;
			}
		}
	}
	
	/**
	 * Writes traces goodOrdering[startNumber] up to goodOrdering[endNumber-1], whose entries are
	 * indices into markedTraces as returned by sortTraces. A lone trace in a single-region design
	 * with Gaussian-fit debugging on goes to the detailed debug writer instead.
	 */
	private void printSomeDonorAcceptorTraces( int startNumber, int endNumber, String fileName, int [] goodOrdering) {
		if ((endNumber - startNumber) == 1 &&
			 (psmParameters.debugGaussianFitting) && (numOfRegions==1) ) {
			printTraceWithGaussianFitDebugData( goodOrdering[startNumber], fileName);
			return;
		}
		
		PrintWriter printOut = null;
		int numOfFrames = ImageParams.numOfFrames;
		int startOfAnalysisFrame = psmParameters.startOfAnalysisFrame;
				
		try {
			printOut = new  PrintWriter (new FileWriter( fileName));
			if (printOut == null) {
				myLog(" ERROR: printOut = null?? cannot write traces ");
				return;
			}
			
			//make header line
			
			for (int k = startNumber; k < endNumber; k++) {
				int i = goodOrdering[k];
				for (int j = 0; j < numOfRegions; j++) {
					if (hasMarkedTraces[j]) {
						TraceData T = experimentRegions[j].markedTraces.get(i);
						double cX = T.getcX();
						double cY = T.getcY();
						// The header cell for each trace and region is the 1-based trace index
						// followed by its centre, such as "4:12.35-80.10", and each trace ends
						// with an empty separator column.
						printOut.print("" + (i+1) + ":" + IJ.d2s(cX, 2) + "-" + IJ.d2s(cY, 2) + ", " );
					} else {
						printOut.print( " none ,");
					}
				}
				printOut.print( ", ");
			}
			printOut.println();

			boolean ALEX = psmParameters.ALEXstyle;
			int numOfDonors = numOfFrames / 2;
			
			for ( int f = startOfAnalysisFrame; f <= numOfFrames; f++) {
				// In ALEX style, the frames are treated as two halves of numOfFrames/2. When
				// analysis starts after frame 1, the same number of leading frames in the second
				// half is skipped too. For example, 200 frames starting at frame 5 skip frames 101
				// to 104, so the second half begins at 105.
				if ( (startOfAnalysisFrame > 1) && ALEX &&
						(f > numOfDonors) && (f < numOfDonors + startOfAnalysisFrame)) {
					continue;
				}
				for (int k = startNumber; k < endNumber; k++) {
					int i = goodOrdering[k];
					for (int j = 0; j < numOfRegions; j++) {
						if (hasMarkedTraces[j]) {
							// Each row holds one frame's spot volume per region for every trace,
							// with 0 for regions lacking marked traces.
							double spotVolume = experimentRegions[j].markedTraces.get(i).getSpotVolume(f);
							printOut.print( IJ.d2s( spotVolume, 2) + ", ");
						} else {
							printOut.print( " 0 ,");
						}
					}
					printOut.print( ", ");
				}
				printOut.println();
			}
			
		} catch ( IOException e) {
			myLog( " ERROR: Can't write file" + fileName  );
			return;
		} finally {
			if ( printOut != null) {
				printOut.close();		
			}
		}
	}

	/**
	 * Writes the source region's single trace, with a header of its centre, integration side,
	 * sigma and normalization, then one SpotData line per analysed frame; ALEX frames are skipped
	 * as in the normal writer.
	 */
	private void printTraceWithGaussianFitDebugData( int traceNumber, String fileName) {
		
		PrintWriter printOut = null;
		int numOfFrames = ImageParams.numOfFrames;
		int startOfAnalysisFrame = psmParameters.startOfAnalysisFrame;
		
		try {
			printOut = new  PrintWriter (new FileWriter( fileName));
			if (printOut == null) {
				myLog(" ERROR: printOut = null?? cannot write traces ");
				return;
			}
			
			//make header line
			double sigmaDouble = psmParameters.fixedSigmaVal;
		    // 6.283 approximates 2π, so this is the integral of a unit-height 2D Gaussian; sigma
		    // 1.5 gives 6.283*2.25 ≈ 14.14.
		    double normalization =  6.283 * sigmaDouble *  sigmaDouble;
		    
			if (hasMarkedTraces[0]) {
				TraceData T = experimentRegions[0].markedTraces.get(traceNumber);
				double cX = T.getcX();
				double cY = T.getcY();
				printOut.println(  "" + (traceNumber+1) + ":" + IJ.d2s(cX, 2) + "-" + IJ.d2s(cY, 2));
				printOut.println( " integration side length = " + psmParameters.integrationSideLen);
				printOut.println( " sigma = " + psmParameters.fixedSigmaVal);
				printOut.println( " 2Pi*sigma^2 = " + normalization);
				printOut.println( SpotData.headerString);
			} else {
				printOut.println( " no traces ,");
			}
						
			
			int boxSize = psmParameters.integrationSideLen * psmParameters.integrationSideLen;
		    double px = 1./ normalization;
		    
			boolean ALEX = psmParameters.ALEXstyle;
			int numOfDonors = numOfFrames / 2;
			
			for ( int f = startOfAnalysisFrame; f <= numOfFrames; f++) {	//frame loop
				if ( (startOfAnalysisFrame > 1) && ALEX &&
						(f > numOfDonors) && (f < numOfDonors + startOfAnalysisFrame)) {
					continue;
				}

					if (hasMarkedTraces[0]) {
						TraceData T = experimentRegions[0].markedTraces.get(traceNumber);
						SpotData S = T.getSpot( f);
						printOut.println( S.getSpotData());
					} else {
						printOut.println( " 0 ,");
					}

			}
						
		} catch ( IOException e) {
			myLog( " ERROR: Can't write file" + fileName  );
			return;
		} finally {
			if ( printOut != null) {
				printOut.close();		
			}
		}
		
	}
	/**
	 * Logs each region's name and then, for flagged regions, the centres of its marked traces,
	 * read at the source region's indices.
	 */
	public void debugTraceCenters() {
		int nOFTraces = experimentRegions[0].getNumOfMarkedTraces();
		for (int j = 0; j < numOfRegions; j++) {
			IJ.log( "region number " + j + " name = " + experimentRegions[j].RegionName);
			for (int i = 0; i < nOFTraces; i++) {
				if (hasMarkedTraces[j]) {
					TraceData T = experimentRegions[j].markedTraces.get(i);
					double cX = T.getcX();
					double cY = T.getcY();
					IJ.log( cX + "," + cY);
				} 
			}
		}
	}
	/**
	 * Logs every marked trace in any flagged region whose centre lies strictly within 2 pixels of
	 * (xx, yy) on both axes, then reports the hit count.
	 */
	public void debugLogMarkedTrace( double xx, double yy) {
		int hits = 0;
		double tol = 2.;
		int nOFTraces = experimentRegions[0].getNumOfMarkedTraces();
		for (int i = 0; i < nOFTraces; i++) {
			for (int j = 0; j < numOfRegions; j++) {
				if (hasMarkedTraces[j]) {
					TraceData T = experimentRegions[j].markedTraces.get(i);
					double cX = T.getcX();
					double cY = T.getcY();
					if ((cX < xx + tol) && (cX > xx - tol) && (cY < yy + tol) && (cY > yy - tol)) {
						T.logTrace();
						hits ++;
					}
				} 
			}
		}
		IJ.log( " logged " + hits + " within " + tol + " of " + xx + ", " + yy);	
	}
	/**
	 * Searches the source region's full trace list, including traces that failed their test, with
	 * a wider 5-pixel square window; other regions are not searched.
	 */
	public void debugLogTrace( double xx, double yy) {
		int hits = 0;
		double tol = 5.;
		TraceList TL = experimentRegions[0].TL;
		int nOFTraces = TL.getNumOfTraces();
			for (int i = 0; i < nOFTraces; i++) {
				TraceData T = TL.getTrace( i);
				double cX = T.getcX();
				double cY = T.getcY();
				if ((cX < xx + tol) && (cX > xx - tol) && (cY < yy + tol) && (cY > yy - tol)) {
					T.logTrace();
					hits ++;
				}
			} 
		IJ.log( " logged " + hits + " within " + tol + " of " + xx + ", " + yy);	
	}
	
	private void myLog( String s) {
		zLog.getInstance().log( s);
	}
	public void logExperimentDesign( ) {
		myLog( " Experiment Design ");
		
		for ( int j = 0; j < numOfRegions; j++) {
			experimentRegions[j].logRegionDesign();
			myLog( "");
		}
	}
	
	
	/**
	 * Returns trace indices ordered from the highest to the lowest step-event score. The nested
	 * loop swaps whenever an earlier weight is smaller, which keeps the prefix up to i in
	 * descending order. For example, weights [1,3,2] become [3,1,2] with order [1,0,2] at i=1,
	 * then [3,2,1] with order [1,2,0] at i=2. Equal weights are never swapped.
	 */
	public int [] sortTraces() {
		
		IJ.showProgress( 1.);
		IJ.showStatus( " sorting the traces...");
		
		int [] traceWeights = countStepEventsInTraces();
		int [] masterOrder = new int [ traceWeights.length];
		for (int i = 0; i < masterOrder.length; i++) {
			masterOrder[i] = i;
		}
		
		// sort the weights from big to small
		
		for ( int i = 0; i < masterOrder.length; i++) {
			for ( int j = 0; j < i; j++) {
				if (traceWeights[j] < traceWeights[i]) {
					int nW = traceWeights[i];
					traceWeights[i] = traceWeights [j];
					traceWeights[j] = nW;
					int no = masterOrder[i];
					masterOrder[i] = masterOrder[j];
					masterOrder[j] = no;
				}
			}
		}
		return masterOrder;
	}

	
	/*
	 * Scores each marked trace by the step events found in it across all regions;
	 * frames where regions step in opposite directions weigh much more.
	 */
	
	private int [] countStepEventsInTraces() {
		
		// The source region's marked count sets how many traces are scored; another region is read
		// at the same index only when it is flagged.
		int nOFTraces = experimentRegions[0].getNumOfMarkedTraces();
		int numOfFrames = ImageParams.numOfFrames;
		
		int [] traceWeights = new int[nOFTraces];
		for ( int k = 0; k < nOFTraces; k++) {
			// A fresh zero grid for each trace, with one row per region and one column per frame;
			// rows of unflagged regions stay zero and add nothing.
			int [][] stepData = new int [ numOfRegions][numOfFrames];
			for (int j = 0; j < numOfRegions; j++) {
				if (hasMarkedTraces[j]) {
					TraceData T = experimentRegions[j].markedTraces.get(k);
					T.findStepEvents( stepData[j]);
				} 
			}
			traceWeights[k] = getTraceScore( stepData);
		}
		return traceWeights;
	}
	/**
	 * For each frame, counts the regions with a positive and with a negative step entry. Frames
	 * with steps in one direction only add their count n, while frames with both add n*(10+n). For
	 * example, one up and one down step give 2*(10+2) = 24, while two up steps give 2.
	 */
	private int getTraceScore( int [][] stepData) {
		int numOfPositiveEvents; 
		int numOfNegativeEvents;
		int combinatoricFactor;
		int score = 0;
		for ( int f = 0; f < stepData[0].length; f++) {
			numOfPositiveEvents = 0;
			numOfNegativeEvents = 0;
			for ( int n = 0; n < stepData.length; n++) {
				if (stepData[n][f]>0) {
					numOfPositiveEvents ++;
				} else if (stepData[n][f]<0) {
					numOfNegativeEvents ++;
				}
			}
			combinatoricFactor = numOfPositiveEvents + numOfNegativeEvents;
			// opposing steps in the same frame get a much larger weight
			if (numOfPositiveEvents > 0 && numOfNegativeEvents > 0) combinatoricFactor *= (10 + combinatoricFactor);
			score += combinatoricFactor;
		}	
		return score;
	}
	public PsmRegion getRegion( int i) {
		// Out-of-range indices return null rather than throwing.
		if ( i < 0 || i >= numOfRegions) return null;
		return experimentRegions[i];
	}
	/**
	 * Every name is followed by ", ", the last one included.
	 */
	public String getRegionNames() {
		String result = "";
		for (int i = 0; i < numOfRegions; i++) {
			result += experimentRegions[i].RegionName;
			result += ", ";
		}
		return result;
	}
	/**
	 * Gives the per-region spot counts for the frame in region order, each followed by ", ".
	 */
	public String getSpotNumbers(int frameNumber) {
		String result = "";
		for (int i = 0; i < numOfRegions; i++) {
			result += experimentRegions[i].getNumOfSpots( frameNumber);
			result += ", ";
		}
		return result;
	}	
	
	/*
	 * Return the maximum of the individual regions' initial frame counts.
	 */
	
	public int getMaxInitialFrames() {
		// Stays 0 when no region has a positive initialFrames value.
		int maxInitialFrames = 0;
		for (int i = 0; i < numOfRegions; i++) {
			int initFrames = experimentRegions[i].initialFrames;
				if (initFrames > maxInitialFrames) maxInitialFrames = initFrames; 		
		}
		return maxInitialFrames;
	}
	
	/**
	 * Computes drift once over the stack, passing region coordinates only when per-region
	 * correction is on, and then prints it. The result is indexed [region][0 for X, 1 for Y];
	 * without per-region correction, every region takes the row at index 0.
	 */
	public void computeDriftCorrection( String directory, String fileName, boolean ALEX) {
		driftCorrection dC = new driftCorrection( ALEX);
		Region [] regionCoordinates = null;
		if (psmParameters.perRegionDriftCorrection) {
			regionCoordinates = new Region[numOfRegions];
			for ( int i = 0; i < numOfRegions; i++) {
				regionCoordinates[i] = experimentRegions[i].getRegionCoords();
			}
		}
		
		double [][][] xCy = dC.computeDriftCompensation( directory, fileName, regionCoordinates);
		dC.printDriftCorrection( directory, fileName, xCy);

		for (int i = 0; i < numOfRegions; i++) {
			int regionIndex = 0;
			if (psmParameters.perRegionDriftCorrection) regionIndex = i;
			experimentRegions[i].setDriftCorrection( xCy[regionIndex][0], xCy[regionIndex][1]);
		}
	}
}
