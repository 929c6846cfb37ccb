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

/**
 * Holds one source region (index 0) and the regions paired with it, read from a design file, and
 * runs per-frame analysis, matching, drawing and CSV output across all of them.
 */
public class   PsmExperimentDesign {


	/**
	 * Index 0 is the source region; indexes 1..numOfRegions-1 are the paired regions.
	 */
	PsmRegion[] experimentRegions;
	/**
	 * Includes the source region.
	 */
	int numOfRegions;
	/**
	 * DAPairs[i] has the source as donor and region i+1 as acceptor.
	 */
	PsmRegionPair[] DAPairs;
	int numOfRegionPairs;

	/**
	 * Stays null until matchRegions or organizeSingleRegion runs. Every method that reads
	 * markedTraces through it needs one of those to run first.
	 */
	boolean[] hasMarkedTraces;   // a flag for each region, True if it has marked traces

	boolean experimentDesignOK; // this is set to TRUE when the
										// getParameters function successfully
										// reads the overall parameters
 
 spot debugSpot = null; 
	
	// -----------------------------------------------------------------------------------------
	public PsmExperimentDesign(){ // constructor
	  
		experimentDesignOK = false;
		
	}
	// -----------------------------------------------------------------------------------------
// set the region of interest for debug
	public void setDebugSpot(int x, int y)
	{
		this.debugSpot = new spot(x,y); 
		// The spot is stored even when no regions are loaded yet. Regions read later do not
		// receive it.
		for (int regionNumber = 0; regionNumber < this.numOfRegions; regionNumber ++)
		{
			experimentRegions[regionNumber].setDebugSpot( this.debugSpot.x , this.debugSpot.y); 
		}
	}


	// -----------------------------------------------------------------------------------------
	public boolean getParameters() // try to read parameters from an input file..
	{
	
		experimentDesignOK = false; // just being stupid...
		
	
		// readParametersFromFile opens a file dialog; cancelling returns false.
		if (  true != readParametersFromFile() )
		{
			return false; }
	
		experimentDesignOK = true; // everything is done...
		return true;
	} // ------------------------------------------------------
	// -----------------------------------------------------------------------------------------
	public PsmExperimentDesign(PsmExperimentDesign expD) { // copy controctor,= must copy all the relevant data - for thread safe...
	

		
		this.numOfRegions = expD.numOfRegions;
		this.experimentRegions = new PsmRegion[this.numOfRegions];
		this.numOfRegionPairs = expD.numOfRegionPairs;
		this.DAPairs = new PsmRegionPair[this.numOfRegionPairs];
		for ( int i = 0 ; i < this.numOfRegions ; i ++ )
		{
			this.experimentRegions[i] = new PsmRegion ( expD.experimentRegions[i]);

		}
		this.experimentDesignOK = expD.experimentDesignOK;
	}
	
	 // -----------------------------------------------------------------------------------------
	public void analyzeFrame(short[] pixels, int frameNumber)
	{	
		// Analysis methods do nothing until a design file has loaded.
		if (! this.experimentDesignOK)
		{
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		for ( int i = 0 ; i < numOfRegions ; i++) // analyze all the regions
		{
			experimentRegions[i].analyzeFrame(pixels, frameNumber );
		}
		
	}// ---------------------------------------------------------------------------------
	public void compileTraces( PrintWriter printOut)
	{
		if (! this.experimentDesignOK)
		{
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		int numOfTraces; 
		for ( int i = 0 ; i < numOfRegions ; i++)
		{
			// Each region's count line is written before its traces. printOut is left open for the
			// caller.
			numOfTraces = this.experimentRegions[i].compileTraces();
			String message = " region "+i+" , "+numOfTraces+ " traces";
			myLog(message); 
			printOut.println(message);
			this.experimentRegions[i].printCompiledTraces(printOut);
		}
	} //------------------------------------------------------------------------------------
	public void matchRegions( )
	{
		if (! this.experimentDesignOK)
		{
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		
		// test...
		if ( numOfRegions-1 != numOfRegionPairs  )
		{
			myLog(" something crazy here");
			return; 
		}
		// set up the data structures. Each region-Pair contains a "donor" and an "acceptor"
		// for our experiments we assign the "donor" to the source region (region zero), and the acceptor each one of the other regions

		for ( int i = 1 ; i < this.numOfRegions; i ++)
		{
			// Pairs are rebuilt here, so pair i-1 always links the source to region i.
			this.DAPairs [ i - 1 ] = new PsmRegionPair(this.experimentRegions[ 0 ], this.experimentRegions[ i ]);
		}
		// let's check the simple parameters of the regionPairs
		for ( int i = 0 ; i < this.numOfRegionPairs; i ++)
		{
			PsmRegionPair regionPair = this.DAPairs[ i ];
			if ( ! testRegionCompatibility ( regionPair.donorRegion  , regionPair.acceptorRegion )  )
			{
				myLog(" regions"+regionPair.donorRegion.RegionName+" and "+regionPair.acceptorRegion.RegionName+" are not compatible, goodbye");
				return;
			}
			
			myLog("");
			myLog(" registering regions \""+this.DAPairs[ i ].acceptorRegion.RegionName+"\" and \""+this.DAPairs[ i ].donorRegion.RegionName+"\"");

			if ( false == this.DAPairs[ i ].matchRegions() ){
				myLog(" Warning: did not compute registration");
			}
		} 
		
	
	
	// now for the real work. 
	// look at all the traces from the source,
	//  and register all the traces (gaussians) to other regions. 
	// if a trace is registered to one of the regions -> accept the trace.
	
	
		PsmRegion sourceRegion = this.experimentRegions[0]; // the source... 
		int totalMatchingTraces = sourceRegion.TL.numOfTestedTraces; // used for display purposes only, no real reason...
		int traceCounter=0; 
		for (TraceData trace : sourceRegion.TL.getTraces() ) // do trace by trace for the source, looking for traces in all the other regions
		{
			if ( !trace.tracePassedTest)
			{
				continue; // skip boring traces
			}
			// traceCounter counts only traces that passed the test, and the bar is redrawn every
			// 100 of them. If totalMatchingTraces is 0, the double division gives NaN rather than
			// throwing.
			if ((traceCounter % 100) == 0){// update progress bar
				IJ.showProgress( ((double)traceCounter) / ((double)totalMatchingTraces) );
				IJ.showStatus(" matching traces accross regions... "+traceCounter+"/"+totalMatchingTraces);
			}
			traceCounter++;
			
			for ( int pair = 0 ; pair < this.numOfRegionPairs; pair ++){
				PsmRegionPair regionPair = this.DAPairs[ pair ];
				
				// The first pair that matches decides the trace. Pairs before it are filled in
				// with createMatchedTrace and pairs after it get matchSource with true. Later code
				// reads the same marked index m in every region, so each region needs one marked
				// entry per marked source trace, in the same order.
				if ( regionPair.matchSource ( trace , false) )
				{
			
					// this trace is OK -- mark it own its own, mark it to all the other traces that were accepred previously, and possibly for also the next traces,
					// and break -- everything is already marked. 
					sourceRegion.markTrace( trace ); // mark it on its own..
	
					// mark this trace to all the regionPairs, if they were in a smaller "pair" position... 
					for ( int tmp = 0 ; tmp < pair; tmp ++){
						this.DAPairs[ tmp ].createMatchedTrace( trace ); }

					// it marked this trace and we know that all the other gaussian cannot fit... go directly to the next...
					for ( int tmp = pair + 1 ; tmp < this.numOfRegionPairs; tmp ++){
						this.DAPairs[tmp].matchSource ( trace , true ) ; } // compute cannot fit, skip computing the sub-gaussian and the regression...
					break; // break out of the pairs loop
				}
					
				
			 } // each of the pairs
		
		
		 } // all the source traces
		
		for ( int pair = 0 ; pair < this.numOfRegionPairs; pair ++){ // for all the pairs... 
			PsmRegionPair regionPair = this.DAPairs[ pair ];
			regionPair.printThePValues();
		}
		
		// now check the totals for each region
		this.hasMarkedTraces = new boolean[this.numOfRegions];
		// The source is always treated as marked.
		this.hasMarkedTraces[0] = true; 
		for ( int i = 1 ; i < this.numOfRegions ; i ++)
		{
			// A region counts as marked only if its marked count equals the source's count. Every
			// reader of markedTraces.get(m) is guarded by this flag, so a region that fell out of
			// step is shown as "none" or 0 instead of being indexed.
			this.hasMarkedTraces[i] = (experimentRegions[i].getNumOfMarkedTraces() == experimentRegions[0].getNumOfMarkedTraces() );  

		} 


	} //----------------------------------------------------------
	// deal with single wavelength imaging --- same as "matchRegions" but simpler, i.e. only the source region need to be marked
	// here we don't bother with registration etc. 
	public void organizeSingleRegion( )
	{
		if (! this.experimentDesignOK)
		{
			myLog(" experiment Design not ready, goodbye");
			return;
		}
		// Single-wavelength data: every passing source trace is marked directly, with no pairs or
		// registration.
		if ( numOfRegions != 1  )
		{
			myLog(" something crazy here, should be one region and we have "+numOfRegions);
			return; 
		}
		
		PsmRegion sourceRegion = this.experimentRegions[0]; // the source... 
		int totalMatchingTraces = sourceRegion.TL.numOfTestedTraces; // used for display purposes only, no real reason... All of them.. 
		int traceCounter=0; 
		for (TraceData trace : sourceRegion.TL.getTraces() ) // do trace by trace for the source
		{
			if ( !trace.tracePassedTest)
			{
				continue; // skip boring traces
			}
			if ((traceCounter % 100) == 0){// update progress bar
				IJ.showProgress( ((double)traceCounter) / ((double)totalMatchingTraces) );
				IJ.showStatus(" screening traces in a single region... "+traceCounter+"/"+totalMatchingTraces);
			}
			traceCounter++;
			
			sourceRegion.markTrace( trace ); // mark it on its own..		
			
		} // all the source traces
		
		// end of analysis... 
		
		// now check the totals for each region -- 
		this.hasMarkedTraces = new boolean[this.numOfRegions]; 
		this.hasMarkedTraces[0] = true; 


	}  // ----------------------------------------------
	 // ---------------------------------------------------------------------------------
	private boolean testRegionCompatibility (PsmRegion region1, PsmRegion region2)
	{
		int len1 = region1.Right - region1.Left;
		int len2 = region2.Right - region2.Left;
		if ( ( len1 > 1.2 * len2) || (len2 > 1.2 * len1))
		{
			return false; // these are too long
		}
		len1 = region1.Bottom - region1.Top;
		len2 = region2.Bottom - region2.Top;
		if ( ( len1 > 1.2 * len2) || (len2 > 1.2 * len1))
		{
			return false; // these are too high
		}
		return true;
	}
	//	 ------------------------------------------------------------------------------------------------------------
	public Vector<Integer> getDetectedSpotIds()
	{
		Vector<Integer> retVal = new Vector<Integer>();
		for ( int i = 0 ; i < this.numOfRegions ;  i ++)
		{	retVal.addAll( this.experimentRegions[i].getDetectedSpotIds());
		}
		return retVal;
	}
	//	 ------------------------------------------------------------------------------------------------------------
	void showMatchedTraces(String inName, String outName)
	{
		// Opens the image file from disk. Drawing goes onto this in-memory stack and is only
		// shown, never saved.
		ImagePlus imp = new ImagePlus(inName+outName); // make a copy in memory of the source image...  
		ImageStack movieStack = imp.getStack();

		
		
		
		int traceXY;
		
		double GsizeVal = psmParameters.fixedSigmaVal;
		int numOfFrames = ImageParams.numOfFrames;
		// Box size is 3 sigma, rounded, plus 1. For sigma 1.5: 4.5 + 0.5 + 1 = 6.
		traceXY = (int)((GsizeVal*3.0) + 0.5 + 1 ); 
		for ( int t =  1 ; t <= numOfFrames ;  t ++)
		{
			// ImageStack slices are 1-based, while the drift arrays are indexed from 0, hence t-1.
			ImageProcessor ip = movieStack.getProcessor(t);
			for ( int i = 0 ; i < numOfRegions ; i ++) // for each of the regions
			{
				if ( true == this.hasMarkedTraces[i] ) // this region was marked pass the test and is marked.
				{
					double offsetX = experimentRegions[i].driftCorrectionX[t-1]; 
					double offsetY = experimentRegions[i].driftCorrectionY[t-1]; 
	 
					for ( int m = 0 ; m < experimentRegions[i].getNumOfMarkedTraces() ; m ++)
					{
						TraceData trace = experimentRegions[i].markedTraces.get(m);
						// Adding 0.5 before the int cast rounds non-negative coordinates to the
						// nearest pixel. The label m is the marked index, shared across regions.
						drawRectangle( ip, 
								(int)( trace.getcX() + offsetX + 0.5), 
								(int)( trace.getcY() + offsetY + 0.5), traceXY, ""+m);  
						 
					} 
				}
			}
		}
				
				imp.show(); 
				
 
		
	}// ---------------------------------------------------------------------------------
	// return the coordinates of the traces, after drift correction
	public Vector<spot> getMatchedTraceCoords(String inName, String outName)
	{
		Vector<spot> retVal = new Vector<spot>();
		// Empty for a single-region design or before matching has run.
		if ( this.numOfRegions < 2) // last vector is empty
		{
			return ( retVal );
		}
		if (this.hasMarkedTraces == null)
		{
			return ( retVal );
			
		}
		
		int numOfFrames = ImageParams.numOfFrames;
		// One spot per frame, per marked trace, per flagged region, each shifted by that frame's
		// drift.
		for ( int t =  1 ; t <= numOfFrames ;  t ++)
		{
			for ( int i = 0 ; i < numOfRegions ; i ++) // for each of the regions
			{
				if ( true == this.hasMarkedTraces[i] ) // this region was marked pass the test and is marked.
				{
					double offsetX = experimentRegions[i].driftCorrectionX[t-1]; 
					double offsetY = experimentRegions[i].driftCorrectionY[t-1]; 
	
	 
					for ( int m = 0 ; m < experimentRegions[i].getNumOfMarkedTraces() ; m ++)
					{
						TraceData trace = experimentRegions[i].markedTraces.get(m);
						int spotX = ( int)( trace.getcX() + offsetX + 0.5); 
						int spotY = ( int)( trace.getcY() + offsetY + 0.5);
						
							retVal.add(new spot ( spotX , spotY) ); 
						 
					} 
				}
			}
		}
		return ( retVal );
	}
	//	 ------------------------------------------------------------------------------------------------------------
	void showCompiledTraces(String inName, String outName)
	{
		ImagePlus imp = new ImagePlus(inName+outName); // make a copy in memory of the source image...  
		ImageStack movieStack = imp.getStack();

		
		
		
		int traceXY;
		
		double GsizeVal = psmParameters.fixedSigmaVal;
		int numOfFrames = ImageParams.numOfFrames;
		traceXY = (int)((GsizeVal*3.0) + 0.5 + 1 ); 
		for ( int t =  1 ; t <= numOfFrames ;  t ++)
		{
			ImageProcessor ip = movieStack.getProcessor(t);
			for ( int i = 0 ; i < numOfRegions ; i ++) // for each of the regions
			{
				for ( int m = 0 ; m < experimentRegions[i].TL.getNumOfTraces() ; m ++)
				{
					TraceData trace = experimentRegions[i].TL.getTrace(m);
					if (!trace.tracePassedTest){
						continue; }
					int dX = (int) (trace.getcX() + 0.5);
					int dY = (int) (trace.getcY() + 0.5); 
				drawRectangle( ip, dX, dY, traceXY, ""+m);
					 
				}
			}
		}
				
				imp.show(); 
				
 
		
	}// ---------------------------------------------------------------------------------
	
	public Vector<spot> getCompiledTraceCoordinates(String inName, String outName)
	{
		Vector<spot> retVal = new Vector<spot>();
		int numOfFrames = ImageParams.numOfFrames;
		
		// No drift is applied, so the same coordinates are added once per frame and the vector
		// holds numOfFrames copies.
		for ( int t =  1 ; t <= numOfFrames ;  t ++)
		{
			
			for ( int regionNumber = 0 ; regionNumber < numOfRegions ; regionNumber ++)
			{
				TraceList tl = this.experimentRegions[regionNumber].TL; 
				for ( int m = 0 ; m < tl.getNumOfTraces() ; m ++)
				{
					TraceData trace = tl.getTrace(m);
					if (!trace.tracePassedTest){
						continue; }
					
					int dX = (int) (trace.getcX() + 0.5); 
					int dY = (int) (trace.getcY() + 0.5 ); 
					retVal.add( new spot( dX , dY ));
					
					
					
					 
				}
			}
		}
		return(retVal); 
	// ---------------------------------------------------------------------------------
	}
	public void drawRectangle( ImageProcessor ip, int X, int Y, int size, String label)
	{
		int imWidth = ip.getWidth();
		int imHeight = ip.getHeight(); 
		// Boxes too close to an edge are skipped. With size 6 and width 512, X must lie in 4..504.
		if ( (X+2 < size) || ((X+size+2) > imWidth) )
		{ return; }
		if ( (Y+2 < size) || ((Y+size+2) > imHeight) )
		{ return; }
		
		int bitDepth = ip.getCurrentColorModel().getPixelSize();
		Color grayLevel = Color.yellow; 
		// 75% of the display range; min 100 and max 500 give 400.
		int maxVal = (int ) (ip.getMin() + ( 0.75 * ( ip.getMax() - ip.getMin() ) ) );   // used to decide image color
		
		// Below 24 bits, the pixel at (X+size, Y+size) picks black on bright areas and white
		// otherwise. RGB images keep yellow.
		if ( bitDepth < 24 ) 
	 	{ 
	 		Rectangle r = ip.getRoi();
	 		int imageWidth = r.width;
	 		short [] pixels = (short[]) ip.getPixels();
	 		int index = ( Y + size) * imageWidth +  X + size;
	 		if ( (pixels[ index ] & 0xffff) > maxVal) // bright spot, draw in black
	 		{
	 			grayLevel = Color.black;
	 		}
	 		else
	 		{
	 			grayLevel = Color.white;
	 		}
	 	}
		ip.setColor(grayLevel);

		 // The box is at least 9 pixels and always odd, so it centres on (X, Y). Size 6 becomes 9
		 // (hSize 4); size 10 gives hSize 5 and a side of 11.
		 if (size < 9) { size = 9; }
		 int hSize = size/2;
		 int actualSize = hSize * 2 + 1;
		 Rectangle rectangle = new Rectangle();
		 rectangle.x = X - hSize;
		 rectangle.y = Y - hSize;
		 rectangle.width = actualSize;
		 rectangle.height = actualSize;
		 ip.drawRect( rectangle.x, rectangle.y, rectangle.width, rectangle.height); 
		 if ( label.length() > 0 )
		 {
			 int labelLeft = X - ( ip.getStringWidth( label  ))/2;
			 // The label is centred on X, with its baseline one pixel above the box.
			 int labelBase = Y - hSize -1;
			
			 ip.setFont(new Font("SansSerif", Font.PLAIN, 11));
			 ip.drawString(label, labelLeft, labelBase );
			 
		 }
	}
	// ---------------------------------------------------------------------------------
	public boolean checkImage() // return FALSE for an image whose width/height are not int he correct range...
	{
		//check that the image is the correct size, make sure it contains all the marked regions

		ImageParams.getInstance();
		int imWidth = ImageParams.imageWidth, 
				imHeight =  ImageParams.imageHeight;

		for (int region= 0 ; region < numOfRegions; region++)
		{
			// Only the right and bottom edges are checked against the image size.
			if ( ( experimentRegions[region].Right > imWidth ) || 
					( experimentRegions[region].Bottom > imHeight ))
			{
				return false; 
			}
		} 
		return true;
	}

	public void addMissingGaussians(short[] pixels, int i) {

		for (int region=0;  region < numOfRegions;  region ++)
		{
			this.experimentRegions[region].addMissingGaussiansToMarkedTraces(pixels, i);
		}
		
	}
	
	public void findSigma() {
	
		for ( int i = 0 ; i < numOfRegions; i++)
		{
			this.experimentRegions[i].findSigma();
		}
		
	}
	
	public void correctBaseline( ) {

		for ( int i = 0 ; i < numOfRegions; i ++)
		{
			this.experimentRegions[i].correctBaseline();
		}
		
	}

	//------------------------------------------------------
	public boolean readParametersFromFile()
	{
		numOfRegions = 0 ; 
		int sourceRegions = 0; 
	
		OpenDialog od = new OpenDialog("Open PSM experiment design file...", "");



		String directory = od.getDirectory();
		String openFileName = od.getFileName(); 
		if(openFileName == null){ return false; }

		IJ.showStatus("Opening: " + directory + openFileName+"...");
		BufferedReader bufRead = null ;
		String line = null;

		// open the file
		try { bufRead = new BufferedReader( new FileReader(directory + openFileName )); }
		catch( IOException e ) {
			IJ.showMessage( "Can't open experiment design  file. ");
			return(false);
		}
		//------------------------------------------------------------------
		// read the file twice: First round will identify # of Source, Regions etc., and will set the pointers for the regionDesign records
		//			Second round will fill in each one of the lists.
		// At the end, the RegionDesign records will be linked together via the PairedDesign records

		IJ.showStatus("reading parameters...");

		line = "";
		boolean firstLine = true;
		// First pass: it checks the header, counts SourceRegion and Region lines to size the
		// arrays, and reads the global registration settings. The second pass below builds the
		// regions, so the counts must be known before it starts.
		for(;;){
			try { line = bufRead.readLine(); }
			catch(IOException e){
				IJ.showMessage( "Can't read data from "+directory + openFileName);
				return closeDesignFile(bufRead);
			}
			if ( null == line){ break; }
			if (firstLine )
			{
				firstLine = false;
				if (line.startsWith("PSM_EXPERIMENT_DESIGN_FILE"))
				{
					continue;
				}
				else
				{
					IJ.showMessage( " File "+directory + openFileName + " is NOT a PSM Experiment Design File, goodbye ");
					return closeDesignFile(bufRead);
				}
			} 

			// parse this line, and find the key and the first string component...
			int s = line.indexOf(',');
			// s < 1 skips lines with no comma and lines that begin with a comma, which would give
			// an empty key.
			if ( s < 1 ) { continue; }
			int q = line.indexOf(',',s +1);
			// With no second comma, q = -1, so the value runs to the end of the line.
			// "registrationUncertaintyX,3" gives "3"; "registrationUncertaintyX,3,x" also gives
			// "3".
			if ( q < s ) { q = line.length(); }
			String key = line.substring(0 ,s );
			if ( key.equals("comment") || key.equals("Comment") ) { continue; }
			if ( key.equals("SourceRegion") ) { sourceRegions ++; }
			if ( key.equals("Region") ) { numOfRegions++; }
			// deal with registration parameters...
			if ( key.equals("registrationUncertaintyX")) {psmParameters.registrationUncertaintyX =  new Integer(line.substring(s+1,q));}
			if ( key.equals("registrationUncertaintyY")) {psmParameters.registrationUncertaintyY =  new Integer(line.substring(s+1,q));}
			if ( key.equals("registrationUncertaintyAlpha")) {psmParameters.registrationUncertaintyAlpha =  new Float(line.substring(s+1,q));}
			if ( key.equals("registrationLog")) {psmParameters.registrationLog = ( (new Integer(line.substring(s+1,q)) ).intValue() != 0 ); }
			// new Boolean gives true only for "true" in any letter case; any other text gives
			// false.
			if ( key.equals("showSpotDebugImage")) {psmParameters.showSpotDebugImage = new Boolean(line.substring(s+1,q)); }
			if ( key.equals("perRegionDriftCorrection")) {psmParameters.perRegionDriftCorrection = new Boolean(line.substring(s+1,q)); }
			

		}
		
		// close the file and re-open it for the second round
		try {
			bufRead.close();
			bufRead = new BufferedReader( new FileReader(directory + openFileName ));
		}
		catch( IOException e ) {
			IJ.showMessage( "Can't close / re-open experiment design  file. ");
			return(false);
		}
		
		if( sourceRegions != 1){
			IJ.showMessage("should have exactly one source region "); return closeDesignFile(bufRead); }
		if( numOfRegions < 0  || numOfRegions > 100){
			IJ.showMessage("should have between 0 and 100 regions "); return closeDesignFile(bufRead); }
		// Index 0 is always the source, wherever the SourceRegion line sits in the file. Region
		// lines fill 1..n in file order. After this, numOfRegionPairs = n and numOfRegions = n +
		// 1.
		experimentRegions = new PsmRegion[1+numOfRegions ]; // allocate also the source region 
		numOfRegionPairs = numOfRegions; 
		numOfRegions += sourceRegions ; 
		int loop = 1;			
		for(;;){ 
			try { line = bufRead.readLine(); }
			catch(IOException e){
				IJ.showMessage( "Can't read data from "+directory + openFileName);
				return closeDesignFile(bufRead);
			}
			if ( null == line){ break; }

			
			// parse this line, and find the key and the first string component...
			int s = line.indexOf(',');
			if ( s < 1 ) { continue; }
			String key = line.substring(0 ,s );
			// Any keyed line sets the flag. Only a region or region pair that fails its own check
			// clears it again.
			this.experimentDesignOK = true; // make it TRUE, we got here, there will still be more tests....
			if ( key.equals("SourceRegion") ) // zero is the source
			{
				experimentRegions[0] = new PsmRegion( line , 0);
				continue; 
			}
			if ( key.equals("Region") ) { 
				experimentRegions[ loop ] = new PsmRegion( line , loop );
				if ( ! experimentRegions[ loop ].OKRegion  )
				{
					experimentDesignOK = false; // -- bad design file
					return closeDesignFile(bufRead); 
				}
				loop++; 
			}
		}
		closeDesignFile(bufRead);
		// set up the pairs data structure -- note that after this the experimentDesignOK MUST be set to TRUE
		this.DAPairs = new PsmRegionPair [ numOfRegionPairs]; 
		for ( loop = 1  ; loop < numOfRegions;  loop ++)
		{
			this.DAPairs[loop- 1] =  new PsmRegionPair(this.experimentRegions[0], this.experimentRegions[loop]);
			if ( ! DAPairs[ loop-1 ].OKRegionPair ){
				    experimentDesignOK = false; // -- bad design file
				    return false;
			}
		}
	
		// Set only after every region and pair has been built, so a failed read leaves the
		// previous ioDir.
		psmParameters.ioDir = directory; // don't do this earlier -- may be bad or wrong
		return true;
	}

	// closes the design file; returns false, as the read fails where it is called
	private boolean closeDesignFile(BufferedReader bufRead)
	{
		try { bufRead.close(); }
		catch( IOException e ) { IJ.showMessage( "Can't close experiment design  file. "); }
		return false;
	}
	//-----------------------------------------------------------------------------------------------

	 public void printDonorAcceptorTraces(int sortedTraceId[] )
	 {
		 IJ.showStatus(" printing the traces....");  
		 String outName = ImageParams.ioDir+ImageParams.inputFileName+"-pairProfile.csv";
		 int numOfMarkedTraces = experimentRegions[0].getNumOfMarkedTraces(); 
		
		 if (! psmParameters.singleTraceFiles )  // this is the "usual" routine, there may be more than one file
		 {
			 // if possible, put it all in one file

			 if ( ( numOfMarkedTraces*(numOfRegions + 1 )) <= 255)
		 {
			 printSomeDonorAcceptorTraces(0, numOfMarkedTraces, outName, sortedTraceId);
			 return; 
		 }
		 }
		 // Divide the printing to different files
		 int numOfTracesPerFile = 255 / (numOfRegions + 1); // leave space fore one extra region
		 if ( numOfTracesPerFile > 60) { numOfTracesPerFile = 60; } 
		 if ( psmParameters.singleTraceFiles) { numOfTracesPerFile = 1; }
		 // use for file names
		 int fileNumber = 1 ;
		  for ( int traceStartPosition = 0 ; traceStartPosition < numOfMarkedTraces; )
		 {
			 // prepare a file name
			 String traceFileName;
			 if ( outName.endsWith(".csv") )
			 { 
				 // "x-pairProfile.csv" becomes "x-pairProfile1.csv", "x-pairProfile2.csv", and so
				 // on.
				 traceFileName = outName.substring(0, outName.length() - 4 ) + fileNumber+".csv";
			 }
			 else
			 {
				 traceFileName = outName + fileNumber+".csv";
			 }
			 // calculate where to stop
			 int traceEndPosition = traceStartPosition + numOfTracesPerFile;
			 // The last file takes whatever traces remain.
			 if ( traceEndPosition > numOfMarkedTraces ) // last file
			 {
				 traceEndPosition =  numOfMarkedTraces;
			 }
			 //printSomeTraces
			 printSomeDonorAcceptorTraces( traceStartPosition, traceEndPosition, traceFileName, sortedTraceId);
			 traceStartPosition +=  numOfTracesPerFile; 
			 fileNumber++;
		 }
	 
	 }

	   private void printSomeDonorAcceptorTraces(int traceStartPosition, int traceStopPosition, String outName, int sortedTraceId[] )
	   // print to a file with this name
	   
	 {
		 // The fit debug dump only covers one trace per file in a single-region design.
		 if (( 1 == ( traceStopPosition - traceStartPosition)) &&   (true == psmParameters.debugGaussianFitting) && (numOfRegions == 1) )
		 {
			 printTraceWithGaussianFitDebugData( sortedTraceId[traceStartPosition], outName);
			 return;
		 }
		 PrintWriter printOut = null;
		 
		 int numOfFrames = ImageParams.numOfFrames;
		 int firstFrame = psmParameters.startOfAnalysisFrame;

		 try { printOut= new PrintWriter ( new FileWriter( outName) ) ;  }
		 catch(IOException e){
			 myLog(" ERROR: Can't write file"+outName );
			 return; 
		 }
		 if ( printOut == null )
		{
			 myLog(" ERROR: printOut = null?? cannot write traces ");
			 return;
		 }

	 			// print out a header with the traces that we'll print..
	 			for ( int i = traceStartPosition ; i < traceStopPosition ; i ++)
	 			{
	 				// sortedTraceId maps the output position to the marked trace index. The header
	 				// shows that index 1-based, with its centre as "n:x-y".
	 				int traceNumber = sortedTraceId[ i ];
	 				for ( int regionNumber = 0 ; regionNumber < numOfRegions ; regionNumber ++)

	 				{
	 					if ( this.hasMarkedTraces[ regionNumber ])
	 					{
	 						TraceData trace = experimentRegions[ regionNumber ].markedTraces.get( traceNumber);
	 						double cX = trace.getcX();
	 						double cY = trace.getcY();
	 						printOut.print(""+(traceNumber + 1  )+":"+IJ.d2s(cX,2)+"-"+IJ.d2s(cY,2)  +", ");
	 					}
	 					else
	 					{
	 						printOut.print(" none ,");
	 					}
	 				}
	 				// box between traces...
	 				printOut.print( ", "); 
	 			}
	 			printOut.println();

	 			//--------------------------------------------------------
	 			// print out the traces
	 			
	 			boolean split = psmParameters.ALEXstyle; 
	 			int halfTime = numOfFrames / 2;   // *%* dirty -- assume that the two wavelengths are identical in number
	 			// Frames are 1-based and inclusive, from startOfAnalysisFrame to numOfFrames.
	 			for (int f = firstFrame ; f <= numOfFrames ; f ++)//*%*
	 			{
	 			    // In ALEX style the second half also drops its first firstFrame-1 frames. With
	 			    // 200 frames and firstFrame 5, halfTime is 100: frames 5..100 are printed,
	 			    // 101..104 skipped and 105..200 printed.
	 			    if ( 	split && (firstFrame > 1) && // skip the first frames of the second half
	 			        ( (f > halfTime) &&  ( f < halfTime + firstFrame))
	 			        )
	 			    {
	 			        continue;
	 			    }
	 				for ( int i = traceStartPosition ; i < traceStopPosition ; i ++)
	 				{
	 					int traceNumber = sortedTraceId[ i ];
	 					for ( int regionNumber = 0 ; regionNumber < numOfRegions ; regionNumber ++)
	 					{
	 						if ( hasMarkedTraces[ regionNumber ])
	 						{
	 							TraceData trace = experimentRegions[ regionNumber ].markedTraces.get( traceNumber);
	 							double signalVal = trace.getAmplitude(f);
	 							printOut.print(IJ.d2s(signalVal,2)  +", ");
	 						}
	 						else
	 						{
	 							printOut.print(" 0 ,");
	 						}
	 					}
	 					// separator after each trace
	 					printOut.print(", "); 
	 				}
	 				printOut.println();
	 			}
		 // close the file...
		 if ( printOut != null)
		 {
			 printOut.close(); 
		 }
	 }

	private void printTraceWithGaussianFitDebugData(int traceNumber, String outName) {
		PrintWriter printOut = null;
		 int numOfFrames = ImageParams.numOfFrames;
		 int firstFrame = psmParameters.startOfAnalysisFrame;

		 try { printOut= new PrintWriter ( new FileWriter( outName) ) ;  }
		 catch(IOException e){
			 myLog(" ERROR: Can't write file"+outName );
			 return; 
		 }
		 if ( printOut == null )
		{
			 myLog(" ERROR: printOut = null?? cannot write traces ");
			 return;
		 }

	 			// print out a header with the parameters and the traces that we'll print..
	 			double sigma = psmParameters.fixedSigmaVal;
	 			// 6.283 is 2π to three places. Sigma 1.5 gives about 14.14.
	 			double twoPi_sigma_squared = 6.283 * sigma * sigma;
	 				int regionNumber = 0;
	 					// Only the source region (index 0) is written in this debug file.
	 					if ( this.hasMarkedTraces[ regionNumber ])
	 					{
	 						TraceData trace = experimentRegions[ regionNumber ].markedTraces.get( traceNumber);
	 						double cX = trace.getcX();
	 						double cY = trace.getcY();
	 						printOut.println(""+(traceNumber + 1  )+":"+IJ.d2s(cX,2)+"-"+IJ.d2s(cY,2)  );
	 						printOut.println( " integration side length = "+psmParameters.integrationSideLen);
	 						printOut.println(" sigma = "+psmParameters.fixedSigmaVal);
	 						printOut.println (" 2Pi*sigma^2 = "+twoPi_sigma_squared);
	 						printOut.println(SpotData.headerString);
	
	 					}
	 					else
	 					{
	 						printOut.println(" no traces ,");
	 					}

	 			//--------------------------------------------------------
	 			// print out the spot data of each frame
	 			int s = psmParameters.integrationSideLen;
	 			int integrationAreaSize = s * s;
	 			double areaTwoPi_sigma_squared_Inverse = 1.0 / twoPi_sigma_squared;
	 			boolean split = psmParameters.ALEXstyle; 
	 			int halfTime = numOfFrames / 2;   // *%* dirty -- assume that the two wavelengths are identical in number
	 			for (int f = firstFrame ; f <= numOfFrames ; f ++)//*%*
	 			{
	 			    if ( 	split && (firstFrame > 1) && // skip the first frames of the second half
	 			        ( (f > halfTime) &&  ( f < halfTime + firstFrame))
	 			        )
	 			    {
	 			        continue;
	 			    }
	 					if ( this.hasMarkedTraces[ regionNumber ])
	 					{
	 						TraceData trace = experimentRegions[ regionNumber ].markedTraces.get( traceNumber);
	 						printOut.println(trace.getSpot(f).getSpotData()); 	
	 					}
	 					else
	 					{
	 						printOut.println(" 0 ,");
	 					}
	 			}
		 // close the file...
		 if ( printOut != null)
		 {
			 printOut.close(); 
		 } 

		
	}

	 public void debugTraceCenters()
	 {
		 // The source's marked count is used for every region, which holds only for regions
		 // flagged in hasMarkedTraces.
		 int numOfMarkedTraces = experimentRegions[ 0 ].getNumOfMarkedTraces(); 
		 
			for ( int regionNumber = 0 ; regionNumber < numOfRegions ; regionNumber ++)
			{
				IJ.log(  "region number "+regionNumber+" name = "+ experimentRegions[ regionNumber ].RegionName  ); 
				for ( int traceNumber = 0 ; traceNumber < numOfMarkedTraces ; traceNumber ++)
				{
	 				if ( this.hasMarkedTraces[ regionNumber ])
					{
						TraceData trace = experimentRegions[ regionNumber ].markedTraces.get( traceNumber);
						double cX = trace.getcX();
						double cY = trace.getcY();
						IJ.log(  cX+","+cY  );

					}
				   }
			}
		 
	 }
	 public void debugLogMarkedTrace(double traceX, double traceY) // print the useny traces
	 {
		 double neighborhood = 2.0 ;
		 int numOfMarkedTraces = experimentRegions[ 0 ].getNumOfMarkedTraces();
		 
		 int countPrinted = 0;
		 for ( int traceNumber = 0 ; traceNumber < numOfMarkedTraces ; traceNumber ++)
		 {
			 for ( int regionNumber = 0 ; regionNumber < numOfRegions ; regionNumber ++)
			 {
				 if ( this.hasMarkedTraces[ regionNumber ])
				 {
					 TraceData trace = experimentRegions[ regionNumber ].markedTraces.get( traceNumber);
					 double cX = trace.getcX();
					 double cY = trace.getcY();
					 // The window is open: a trace exactly 2.0 away on either axis is not logged.
					 if  ( cX >= traceX + neighborhood )
					 {
						 continue; }
					 if  ( cX <= traceX - neighborhood )
					 {
						 continue; }
					 if  ( cY >= traceY + neighborhood )
					 {
						 continue; }
					 if  ( cY <= traceY - neighborhood )
					 {
						 continue; }

					 // here, we are good, let's print this puppy
					 trace.logTrace();
					 countPrinted ++; 

				 }
			 }
		 }
		 IJ.log(" logged "+countPrinted+ " within "+neighborhood+ " of "+traceX+", "+traceY);
	 }
	 public void debugLogTrace(double traceX, double traceY) // print the useny traces
	 {
		 double neighborhood = 5.0 ;
		 
		 // Searches all source traces, including those that failed the test, within ±5 pixels.
		 TraceList TrList = experimentRegions[ 0 ].TL; //***
		 int numOfTraces = TrList.getNumOfTraces();
		 
		 int countPrinted = 0;
		 for ( int traceNumber = 0 ; traceNumber < numOfTraces ; traceNumber ++)
		 {
			 
					 TraceData trace = TrList.getTrace(traceNumber);
					 double cX = trace.getcX();
					 double cY = trace.getcY();
					 if  ( cX >= traceX + neighborhood )
					 {
						 continue; }
					 if  ( cX <= traceX - neighborhood )
					 {
						 continue; }
					 if  ( cY >= traceY + neighborhood )
					 {
						 continue; }
					 if  ( cY <= traceY - neighborhood )
					 {
						 continue; }

					 // here, we are good, let's print this puppy
					 trace.logTrace();
					 countPrinted ++; 

				 }
			 
		 IJ.log(" logged "+countPrinted+ " within "+neighborhood+ " of "+traceX+", "+traceY);
	 }
	
	
	
	private void myLog(String message) {
	    zLog myLogFile = zLog.getInstance();
	    myLogFile.log(message);
	}
	
	public void logExperimentDesign()
	 {
		myLog(" Experiment Design ");
		 for (int i = 0 ; i < numOfRegions ; i ++)
		 {
			 experimentRegions[i].logRegionDesign();
			 myLog(""); 
		 }
		 
	 }
	// print out the traces in a "sorted" way, to allow easy "mouse picking"
	 /*
	  * in order to get the traces in an order that is okay for mouse
	  * picking, we sort the traces according to their "complexity"
	  * This is currently calculated a "step count" as shown below.
	  */
	public int[] sortTraces(){ // public as well, should be protected or private
	
		IJ.showProgress(1.0);
		IJ.showStatus(" sorting the traces...");  

		int points[]  = countStepEventsInTraces();
		int orderedPointerToTraces[] = new int[points.length]; // to be returned at the end of this function
		for ( int i = 0 ; i < orderedPointerToTraces.length ; i ++) // assign the pointers
		{										// if this seems too "stupid" note that at some time we MIGHT like to sort differently..
			orderedPointerToTraces[i] = i;
		}
		// now sort the traces -- based on their score -- high number first
		for ( int i = 0 ; i < orderedPointerToTraces.length ; i ++) // assign the pointers
		{
			// After step i, entries 0..i are in descending score order. Each swap carries the
			// larger score forward, and points is reordered together with the pointers. Cost is
			// O(n²).
			for ( int j = 0 ; j < i ; j ++)
			{
				if ( points[j] < points[i] )
				{
					int swap = points[i];
					points[i] = points[j];
					points[j] = swap;
					swap = orderedPointerToTraces[i];
					orderedPointerToTraces[i] = orderedPointerToTraces[j];
					orderedPointerToTraces[j] = swap;
				}
			}
		}
		return ( orderedPointerToTraces); 

	}
	//-------------------------------------------------------------------------------
	private int[] countStepEventsInTraces(){// assume that the traces are already marked

		int numOfMarkedTraces = experimentRegions[ 0 ].getNumOfMarkedTraces();
		 
		 int numOfFrames = ImageParams.numOfFrames;
		 int [] stepEventsCount = new int[numOfMarkedTraces]; 

		 for ( int t = 0 ; t < numOfMarkedTraces ; t ++)
		 {
			 // Rows of regions without marked traces stay all zero, so they add nothing to the
			 // score.
			 int [][] stepEvents = new int[numOfRegions][numOfFrames];

			 for ( int i = 0 ; i < numOfRegions ; i ++)
			 {
				 if ( this.hasMarkedTraces[i])
				 {
					 experimentRegions[i].markedTraces.get(t).findStepEvents( stepEvents[i]);
				 }
			 }
			 stepEventsCount[t] = getTraceScore( stepEvents);
		 }
		 return (stepEventsCount ); // pass it back, for the sort
	}
	//------------------------------------------------
	private int getTraceScore(int[][] stepEvents)
	{
		int totalEvents = 0 ; 
		// Needs at least one region, since the frame count is taken from row 0.
		for (int frame = 0; frame < stepEvents[0].length ; frame ++)
		{
			// list tells me for each "time" (=frame) how many step events are taking place in each color channel
			// we care about how many traces are growing, how many are shrinking and how many are flat at this frame.
			int up = 0 ; 
			int down = 0;
			for (int channel = 0; channel < stepEvents.length ; channel ++)
			{
				if ( stepEvents[channel][frame] > 0 )
				{
					up ++;
				}
				else if ( stepEvents[channel][frame] < 0)
				{
					down ++;
				}
			}
			// A frame scores the number of channels that step. If the steps go both ways, the
			// score is multiplied by (10 + count). One up and one down gives 2 × 12 = 24; two up
			// gives 2.
			int frameEventScore = up + down;
			if ( up > 0 && down > 0)
			{
				frameEventScore *= ( 10 + frameEventScore);
			}
			totalEvents += frameEventScore;

		}
		
		return (totalEvents);
	}
	//------------------------------------------------------------------------------------
	public PsmRegion getRegion( int index)
	{
		// Out-of-range indexes give null.
		if ((index >= 0 ) && (index < this.numOfRegions))
		{
			return (this.experimentRegions[index]); 
		}
		return null; 
	}
	//------------------------------------------------------------------------------------

	public String getRegionNames() { 
		// Each name is followed by ", ", including the last one.
		String retVal = ""; 
		for (int region = 0 ; region < numOfRegions ; region ++)
		{
			retVal += this.experimentRegions[ region ].RegionName; 
			retVal += ", ";
		}
		return (retVal);  
	}
	//------------------------------------------------------------------------------------

	public String getSpotNumbers(int frameIndex){

		String retVal = ""; 
		for (int region = 0 ; region < numOfRegions ; region ++)
		{
			retVal += this.experimentRegions[ region ].getNumOfSpots(frameIndex); 
			retVal += ", ";
		}
		return (retVal);
	}
	//------------------------------------------------------------------------------------

	public int getMaxInitialFrames(){
		int retVal = 0;
		for ( int region = 0 ; region < numOfRegions; region ++){
			
			// Returns 0 when there are no regions.
			int tmp = this.experimentRegions[region].initialFrames;
			if ( tmp > retVal){ retVal = tmp ;	}
			
		}
		return retVal;
		
	}
	//------------------------------------------------------------------------------------
	public void computeDriftCorrection(String inputFilePath, String inputFileName, boolean multiPageTiff){  

		driftCorrection driftCorrection =  new driftCorrection(multiPageTiff);
		Region[] regionList = null; //  for per-region
		// Per-region correction gives each region its own row of the drift table. Otherwise
		// regionList is null and every region uses row 0.
		if (psmParameters.perRegionDriftCorrection){
			regionList = new Region[this.numOfRegions];
			for(int i =0; i < this.numOfRegions; i++){
				
				regionList[i] = this.experimentRegions[i].getRegionCoords();
				
			}
			
		}
		double allDrift[][][] = driftCorrection.computeDriftCompensation( inputFilePath, inputFileName, regionList);
		driftCorrection.printDriftCorrection(inputFilePath, inputFileName, allDrift);
		for ( int i = 0 ; i < numOfRegions ; i ++)
		{	
			int regionInDriftTable = 0;
			if (psmParameters.perRegionDriftCorrection){
				regionInDriftTable = i;
			}
			// Index [0] of the row is passed as the first argument and [1] as the second.
			experimentRegions[ i ].setDriftCorrection(allDrift[regionInDriftTable][0], allDrift[regionInDriftTable][1]);
		}

	}
	//------------------------------------------------------------------------------------

	
	 // -----------------------------------------------------------------------------------------

	} // the end....
