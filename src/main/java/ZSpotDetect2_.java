import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.SaveDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class ZSpotDetect2_  implements PlugInFilter 
{
  protected ImagePlus imp;
  protected ImageStack inputStack; 
  protected Rectangle r; 
  
  double fixedSigmaVal = 2;  // default value
  /**
   * With the default sigma 2 this is 7; getParameters recomputes it from the sigma entered.
   */
  int integrationSideLen = (int)(3*fixedSigmaVal + 1.5);
  int minNumOfSpots = 3  ;        //min number of spots in a trace
  int initialFrames = 50;   //images to analyze
  double minDAmplitude = 2000 ;  //minimum amplitude of spot for it to qualify
  double minAAmplitude = 1000 ;  //minimum amplitude of spot for it to qualify,
  double minFretVal= 0;  // default values accept everything
  int  traceMargin=  10;
      
  boolean doGaussianProfilingOnly = false;
  boolean doWriteGaussians = false;
  boolean doDAOverlay = false; 			// creates a color stack of donor and fret images
  boolean doDrawRects = true;			// draws rectangles in the image window
  boolean doFindRotation= true;
  boolean debugPrint = false;
  double rotationFactor=(float).02;
  
  int darkPoint , brightPoint;
  SingletonSpotList theGList = SingletonSpotList.getInstance();   // the raw input list
  String ioDir  ;  // r+w directory
  String outputFileName= "";
  String profileFileName="";  //final profile filename
  String logData = "";
  boolean showRawPeaks = false;   //todo: create interactive checkboxes
  boolean showGaussians = false;
  boolean showRawTraces = false;
       
  // PlugIn methods
  public int setup(String arg, ImagePlus imp) 
  {
    this.imp = imp;
    if(this.imp==null||this.imp.getStack()==null)
    {
      IJ.showMessage(" you must have an active stack marked to use this plugin " );
      return -1;
    }
        
    
    inputStack = this.imp.getStack();
    // Returning DONE means run is never called for the about box.
    if(arg.equals("about")) {showAbout(); return DONE;}
    else return STACK_REQUIRED + SUPPORTS_MASKING + DOES_16;
  }

  public void run(ImageProcessor ip) 
  {
	 
    r = ip.getRoi();
    //the analysis indexes its pixel arrays with the selection's size: work on the selection alone
    if(r.width<ip.getWidth() || r.height<ip.getHeight())
      inputStack = inputStack.crop(r.x, r.y, 0, r.width, r.height, inputStack.getSize());

    if(!getParameters()) return;  //read in the stuff from the user
    if(!prepareThings(ip)) return;  //choose the output directory
    // Follows cropping and the directory choice, so it receives the cropped size and the chosen
    // directory.
    ImageParams.getInstance().setParams(ioDir, imp.getTitle(), r.width, r.height, inputStack.getSize());

    buildGaussianList(inputStack);//input singleton class    
    if(doWriteGaussians) printTheGaussians();
 
    // Profiling-only runs stop here but still release the shared spot list and write the log.
    if(doGaussianProfilingOnly){ theGList.cleanup(); printMyLog(); return;}

    IJ.showStatus( " building spot Traces" );
    // Capacity estimate for the trace list; 3000 spots with a minimum of 3 give 2000.
    // minNumOfSpots is at least 1 here because getParameters rejects smaller values.
    int avgTraceLen = 2*theGList.getListSize()/minNumOfSpots;
    TraceList  traceList = new TraceList(avgTraceLen, fixedSigmaVal/2.0);
    this.buildTheTraceData(traceList);  // only real spots, at this point

   /* collect the DA matches  */
     
    IJ.showStatus( " Matching donors and acceptors" );
    MatchMaker  matcher = new MatchMaker(r.width/2,0, 25, 20,
         	0.75*r.width, r.height/2,  
		rotationFactor, fixedSigmaVal);

    IJ.showStatus( " Determining donor/acceptor pairs" );
    String  retString = matcher.findDonorAcceptorPairs(traceList,
       minFretVal, minDAmplitude, minAAmplitude, doFindRotation);
    logData +=retString;

    IJ.showStatus( " completing the traces " );
    traceList.completeTraces(traceMargin, inputStack.getSize() );

    IJ.showStatus( " adding missing Gaussians " );
    addMissingGaussians(traceList);
 
    IJ.showStatus( " Counting FRET events and sorting the traces" );
    this.myLog(traceList.countAndSortFretEvents());
    
    this.myLog("numOfDonors:" + traceList.getNumOfDonors() +
      	" numOfAcceptors:"+ traceList.getNumOfAcceptors() );
    this.myLog("numOfPairs:" + traceList.getNumOfDAPairs());
    this.printPValue(traceList.getNumOfDonors(), 
        traceList.getNumOfAcceptors(), traceList.getNumOfDAPairs());
	  
    traceList.printDAData(ioDir+"/DAPairData.csv");
    traceList.printAllDonorsAndAcceptors(ioDir+"/AllDAData");  
	
    //writes out list of the donor and acceptor fluxes
    IJ.showStatus( " Writing the traces on file" );
    this.printDonorAcceptorTraces(traceList);  

   if(doDrawRects)drawDandAPairs(traceList);  //to test that the lists line up
  
    if(doDAOverlay){
      double[]   rotationResults = matcher.getResults();      
      IJ.showStatus(" Drawing the color overlay stack" );

      //creates a stacked color image: donor in red and blue, acceptor in green
      drawColorOverlayImage(traceList, rotationResults[0], rotationResults[1],
        rotationResults[2], rotationResults[3], rotationResults[4] );
    } 
   
   // theGList is a shared singleton, so it is cleaned up here and on the profiling-only exit.
   traceList.cleanup();   //release the trace list
   theGList.cleanup();
   System.gc();
   this.printMyLog();
   
  }
  
   /**
    * Keeps a copy of each line for ZDLogFile.txt.
    */
   private void myLog(String theString)
   {
   IJ.log(theString);
   logData += theString;
   logData += "\n";
   }
   
   private void printMyLog()
   {
   String logName = ioDir+"/ZDLogFile.txt";
   PrintWriter printOut = null;  
    try 
    {  
      printOut = new PrintWriter(new FileWriter(logName));
      if (printOut == null) { IJ.showMessage(" printOut = null, cannot write the log file  " + logName  ); return;}
                   	
      printOut.println(logData);
         
    	}	//end try
    	catch (IOException e) 
    	{
    	  IJ.showMessage("Can't write file " + logName );
          return;
    	}
    	finally 
    	{
      	if (printOut != null) printOut.close();
    	}
   return;
   }
   
   

  //this finds missing Gaussian arrays from the fixed locations
  private void addMissingGaussians(TraceList tList)
  {
   GaussianFitter gFit = 
     new GaussianFitter(fixedSigmaVal, integrationSideLen,r.width, r.height);
    
   int numOfPairs = tList.getNumOfDAPairs();
   int id=-1;
   // Gaussian exponent factor passed to the fitter; sigma 2 gives -0.125.
   double exp = -1/(2*fixedSigmaVal*fixedSigmaVal);

   for(int i=0; i< numOfPairs; i++) //for every pair
   {
       IJ.showProgress((double)i/numOfPairs);
       IJ.showStatus(" adding missing spots"+i+"/"+numOfPairs);

     TraceData dtd =  tList.getDonorPairMember(i);
     id = dtd.getFirstMissingSpotId();	// event for donor
     // A negative id ends the walk; each missing frame gets a fit at the fixed trace centre.
     while(id>=0)  // donor
     {  //recompute the Gaussian and store it
     SpotData  sd = dtd.getSpot(id);int sliceId = sd.frameId;
     // The cast holds because setup accepts only 16-bit stacks.
     short[]  pixels=(short[])inputStack.getPixels(sliceId);
     double[] gArray = gFit.getAmplitudeAndBaseline(pixels,dtd.getcX(),dtd.getcY(), exp);
     dtd.setSpotAmplitudeAndBaseline(id, gArray[0], gArray[1]);
     id=dtd.getNextMissingSpotId(id);
     }

     TraceData atd =  tList.getAcceptorPairMember(i);
     id = atd.getFirstMissingSpotId();	// event for acceptor
          
     while(id>=0)
     {
     SpotData  sd = atd.getSpot(id);int sliceId = sd.frameId;
     short[]  pixels=(short[])inputStack.getPixels(sliceId);
     double[] gArray =
      gFit.getAmplitudeAndBaseline(pixels,atd.getcX(),atd.getcY(), exp);
     atd.setSpotAmplitudeAndBaseline(id, gArray[0], gArray[1]);
     id=atd.getNextMissingSpotId(id);
     }

   }
  }
  
    private void drawDandAPairs(TraceList tList)
    {
  
     ImageStack  labeledStack  = this.copyStack(this.inputStack);

    // Now write the stack slice by slice.  
    int numOfDAPairs = tList.getNumOfDAPairs();
    int  numOfSlices = inputStack.getSize();
    //for every frame
    for(int sliceId=1;sliceId<=numOfSlices;sliceId++)
    {
      IJ.showProgress((double)sliceId/numOfSlices);
      IJ.showStatus( " drawing donor/acceptor pairs" + sliceId + "/" + numOfSlices );
      
      ImageProcessor  ipTest  = labeledStack.getProcessor(sliceId);
     //for every pair of objects draw up the pairs
	    for(int i=0; i<numOfDAPairs; i++)
	    {
	    String  cellnum = ""+(i+1);
	    TraceData    theTrace = tList.getDonorPairMember(i);
	    // Pairs are drawn only in frames within the trace's range; the acceptor test skips only
	    // the acceptor box, as the donor box is already drawn.
	    if(theTrace.getFirstFrameId()>sliceId || 
	     theTrace.getLastFrameId()<sliceId)continue; // check for presence
	
	   //mark donor by pair id 1,2, 3 etc. in the front window
      drawRectangle(ipTest, (int)(theTrace.getcX()+.5),
	    (int)(theTrace.getcY()+.5), integrationSideLen, cellnum );
  
 	    //for an acceptor in the inputStack
	    theTrace =  tList.getAcceptorPairMember(i);
	    if(theTrace.getFirstFrameId()>sliceId ||
	    theTrace.getLastFrameId()<sliceId)continue; // check for presence
         
	    drawRectangle(ipTest, (int)(theTrace.getcX()+.5),
	      (int)(theTrace.getcY()+.5),  integrationSideLen, cellnum );      

   	}
      
    }      

     //create a combined imagePlus and show it
     ImagePlus labeledimp = new ImagePlus("Donor / Acceptor Pairs", labeledStack );
     // Display range from the spot baselines and heights collected in buildGaussianList.
     labeledimp.getProcessor().setMinAndMax(darkPoint, brightPoint);
     labeledimp.show();
      
   }
   
  
   private void buildTheTraceData(TraceList tList )
     {
     SpotData sd ;
     int id, numOfSpots  =  theGList.getListSize();
   
     for(id=0; id<numOfSpots;id++)
     {
       // Progress is updated every 100 spots only.
       if(id%100==0)
       {
       IJ.showStatus( " building trace data, spot id=" + id + "/" + numOfSpots );
       IJ.showProgress((double)id/numOfSpots);
       }
      sd =  theGList.getSpot(id);   
      tList.addRealSpot(sd);
     }
              
     IJ.showStatus(" compiling donor / acceptor traces " );
     tList.compileDandATraces(minNumOfSpots,r.width/2,minDAmplitude, minAAmplitude);
      // assign the spots in the trace list to donors and acceptors
    
     // optionally draw the raw traces
    if(this.showRawTraces)
     { 
     ImagePlus labeledimp;

     TraceData theTrace;
     //make a duplicate image stack
     ImageStack  labeledStack  = this.copyStack(this.inputStack);
     int i, n;
  
     //for every donor
     int listSize = tList.getNumOfDonors();
     this.myLog("numOfDonors="+listSize);
     for(i=0; i<listSize; i++)
     {
      theTrace = tList.getDonor(i);
      int x =  (int)(theTrace.getcX() + .5);
      int y =  (int)(theTrace.getcY() + .5);
	    
      int length=  theTrace.getTotalNumOfSpots();
      for(n=0; n<length;n++)
      {
       SpotData  spot  = theTrace.getSpot(n);
       ImageProcessor ip= labeledStack.getProcessor( spot.frameId );
       drawRectangle( ip,x,y, integrationSideLen ,"");
       }
    }
       //for every acceptor
     listSize = tList.getNumOfAcceptors();
     this.myLog("numOfAcceptors="+listSize);
     for(i=0; i<listSize; i++)
     {
      theTrace = tList.getAcceptor(i);
      int x =  (int)(theTrace.getcX() + .5);
      int y =  (int)(theTrace.getcY() + .5);
      
      int length = theTrace.getTotalNumOfSpots();
      for(n=0; n<length;n++)
      {
       SpotData  spot  = theTrace.getSpot(n);
       ImageProcessor ip= labeledStack.getProcessor( spot.frameId );
       drawRectangle( ip,x,y, integrationSideLen ,"");
      }      
     }

     //show and adjust
     labeledimp = new ImagePlus("Raw Traces", labeledStack );
     labeledimp.getProcessor().setMinAndMax(darkPoint, brightPoint);
     labeledimp.show();
    } //end if do show traces
        
  }//end of method

 private void buildGaussianList(ImageStack inStack )
  {  //side effect is to fill in the singleton spot list
  GaussianFitter gFit = new GaussianFitter(fixedSigmaVal, integrationSideLen,r.width, r.height);
  int fitWindow = (int)(fixedSigmaVal*3);

  ImageStack rawPeaks=new ImageStack(r.width, r.height);
  ImageStack imStack=null;
  if(this.doDrawRects || showGaussians || showRawPeaks) imStack=copyStack(inStack);
  
  int numOfSlices = inStack.getSize();
  // For the default sigma 2 the local-maximum window is 5 pixels.
  int windSize= (int)(2*fixedSigmaVal + 1.5);  //window for detecting local maxima
  byte[] ptrPix;  //marked pixels

   double  minPeak; 
   //in gauss only mode keep only peaks above the min donor amplitude
   if(this.doGaussianProfilingOnly) minPeak = minDAmplitude; else minPeak=0;
   
   float[]  retVal;     
   // Starts above any 16-bit value so the first accepted spot lowers it.
   darkPoint = 100000;
   brightPoint =0;
   //for every frame
   for(int sliceId=1;sliceId<=initialFrames;sliceId++)
   {  
      IJ.showProgress((double)sliceId/initialFrames);
      IJ.showStatus( " building the list of Gaussians, slice id=" + sliceId +"/"+initialFrames);

      ImageProcessor ip=inStack.getProcessor(sliceId);

        // ********** get the pixel ranking and save pixel list, scan the image
      short[]  pixels=(short[])ip.getPixels();
 
     //encapsulate the spot detection
      LowLevelSD lLSD = new LowLevelSD(pixels, r.width, r.height, windSize);
 
      // A fresh mask per slice, indexed like the pixel array.
      ptrPix = new byte[r.width*r.height];     

       //marked pixels =1 and unmarked = 0
      lLSD.detectSpotPixels(ptrPix);  //fill in ptrPixel
      if(this.showRawPeaks)
      {
        ByteProcessor byteip = new ByteProcessor(r.width,r.height);
        byteip.setPixels(ptrPix);
        byteip.setMinAndMax(0,2);
        rawPeaks.addSlice(null,byteip);
      }
       //main loop.. scan the pointer array and do fitting
      if(debugPrint)this.myLog(" SliceId, x, y ");
      
      int listSize = 0; int numOfSpots=0; 
      
       // The scan keeps a 2-pixel border clear; ptrIndex is the start of row y and x indexes the
       // whole slice, so x-ptrIndex is the column.
       for(int y=2, ptrIndex=y*r.width; y<r.height-2;
        y++, ptrIndex+=r.width)
       {
       for(int x=ptrIndex+2,ptrEnd=ptrIndex+r.width-2; x<ptrEnd;x++)
       {
        if(ptrPix[x]>0)
        {  //input is fully dressed pixel array,
         if(this.debugPrint) this.myLog(""+sliceId+", "+(x-ptrIndex)+", "+y);
        retVal =  gFit.fitGaussian(pixels, (x-ptrIndex),y); 
        // retVal[5] is compared with the minimum peak and retVal[6] feeds the dark point; the
        // bright point tracks retVal[6] plus half of retVal[5], e.g. 500 and 3000 give 2000. Both
        // set the display range of the windows drawn later.
        if(retVal[5]>minPeak)  // add the spot to list if height is high
          {
          theGList.addSpot(sliceId,retVal);
          if((int)retVal[6]<this.darkPoint ) this.darkPoint=  (int)retVal[6];
          if((int)retVal[6]+(int)retVal[5]/2>this.brightPoint) 
           this.brightPoint=(int)retVal[6]+(int)retVal[5]/2;
           
          if(showGaussians) 
          {
          SpotData  sd =  theGList.getLastSpot();   
          this.drawSpotRect(sd, imStack.getProcessor(sd.frameId),""); 
          }
          numOfSpots++;
          }
       listSize++;
       }
      }
      }
    
    }
   if(showRawPeaks)
      new ImagePlus("Raw Peaks", rawPeaks).show();

   if(showGaussians)
    {
    ImagePlus takePicImp= new ImagePlus("marked Peaks", imStack); 
    takePicImp.getProcessor().setMinAndMax(darkPoint,brightPoint);
    takePicImp.show();
    }

   return;
  } // and of method

  private void   printPValue(int numDonors, int numAcceptors, int numPairs)
   {
    //probability here is <chance of overlap> 4*sigmaSquare/area
    if(numPairs<3) {this.myLog(" numPairs<3, cannot compute pVal "); return;}
    // Chance that a random spot falls within the overlap area 4*sigma^2 of another, over half the
    // frame; sigma 2 on 512 by 256 gives 16/65536, about 0.00024.
    double probability = (4*fixedSigmaVal*fixedSigmaVal)/
      	(r.height*r.width/2)   ;//np
    
    specialFunctions sf= new specialFunctions();
    
    DecimalFormat  df4 = new DecimalFormat("0.####");
     
     int largerNum, smallerNum;
     if(numDonors>=numAcceptors)
    {largerNum = numDonors;  smallerNum=numAcceptors;}
    else
    {largerNum = numAcceptors; smallerNum = numDonors;}
    
    // The three estimates drop 0, 2 and 3 pairs from the count, one per alignment parameter fitted
    // in the matching: none, dx/dy, and rotation with dx/dy.
    double beta = sf.betai(numPairs, smallerNum-numPairs+1,
       largerNum*probability);
     // Logged as -log10, so smaller probabilities give larger values: 0.001 prints as 3.
     String pVal = df4.format(-Math.log10(beta));
       myLog("pVal ="+pVal);
       
     beta = sf.betai(numPairs-2, smallerNum-numPairs+3,
      largerNum*probability);
           pVal = df4.format(-Math.log10(beta));
       myLog("pVal with auto dx/dy ="+pVal);
   
    beta = sf.betai(numPairs-3, smallerNum-numPairs+4,
      	largerNum*probability);
     pVal = df4.format(-Math.log10(beta));
    myLog("pVal with auto rot/dx/dy="+pVal);

   }
  

  

 private boolean prepareThings(ImageProcessor ip)
  {
  int numOfSlices = inputStack.getSize();
  int w = inputStack.getWidth();
  ip.getRoi();
  
 //********* choose the output directory ***************

  ioDir = "./data";  //default directory
  String gaussianFileName  ="Gaussians.csv";
  profileFileName= "pairProfile.csv";//give a model for dialog box

  //has to be here, cannot be user input
  SaveDialog saveDialog = null;
  // The save dialog picks the output directory; a null file name means it was canceled.
  if(this.doGaussianProfilingOnly)
  {saveDialog = new SaveDialog("Select a directory to save output files...",
   ioDir, "Gaussians" , ".csv");
         gaussianFileName = saveDialog.getFileName();
         if( gaussianFileName == null) return false;  //dialog canceled
  } else
  {
   saveDialog = new SaveDialog("Select a directory to save output files...",
      ioDir, "pairProfile" , ".csv");
     profileFileName = saveDialog.getFileName();
         if( profileFileName == null) return false;  //dialog canceled
  }
  ioDir = saveDialog.getDirectory(); 
  if(ioDir == null) return false;
  return true;
  }


  
 //this is the main place where you change your parameters - once here, once in plugin entry
  private boolean  getParameters()
   {
   // Defaults the dialog to the whole stack.
   initialFrames =  inputStack.getSize();
   
   GenericDialog gd = new GenericDialog(" Program control: "); 
 
    gd.addMessage(" Computation Parameters: " );
    
    gd.addNumericField("sigma", fixedSigmaVal, 2);    
    gd.addNumericField("min num of spots", minNumOfSpots, 0);    
    gd.addNumericField("Initial frames for analysis", initialFrames, 0);
   
    gd.addNumericField("min donor amplitude", minDAmplitude, 2);
    gd.addNumericField("min acceptor amplitude", minAAmplitude, 2);
    gd.addNumericField("min FRET val", minFretVal, 2);
    
    gd.addNumericField("rotationFactor", rotationFactor, 3);
    gd.addNumericField("traceMargin", traceMargin, 0);
    
    gd.addMessage(" Output Types: " );   
    gd.addCheckbox("Gaussian profiling only", doGaussianProfilingOnly);
    gd.addCheckbox("Write Gaussian profile file", doWriteGaussians);
    gd.addCheckbox("Create Donor/Acceptor Overlay Stack", doDAOverlay);
    gd.addCheckbox("draw rectangles", doDrawRects);
  
    gd.addCheckbox("compute best angle", doFindRotation);
    
    gd.addCheckbox("Debug printout", debugPrint);
  
    gd.showDialog();
    
    if (gd.wasCanceled())  return false;
    
   //********************* get into program variables ****
   
   fixedSigmaVal   			=  gd.getNextNumber(); 

   // Must follow reading sigma; the field initializer used only the default.
   integrationSideLen = (int)(3*fixedSigmaVal + 1.5);
   
   // Values must be read in the order the fields were added to the dialog; the same holds for the
   // checkboxes below.
   minNumOfSpots = (int)Math.round(gd.getNextNumber());
   initialFrames = (int)Math.round(gd.getNextNumber());

   minDAmplitude	= gd.getNextNumber();
   minAAmplitude	= gd.getNextNumber();
   minFretVal           = gd.getNextNumber();
   rotationFactor       = (float)gd.getNextNumber();
   traceMargin = (int)gd.getNextNumber();
   
   doGaussianProfilingOnly  	= gd.getNextBoolean()  ;
   doWriteGaussians   			= gd.getNextBoolean();
   doDAOverlay	      	= gd.getNextBoolean();
   doDrawRects          =  gd.getNextBoolean();
   doFindRotation       =  gd.getNextBoolean();
   debugPrint   	= gd.getNextBoolean();
  
   
 // Requires sigma within 0.1..100 and 1 <= minNumOfSpots <= initialFrames <= stack size, which
 // keeps the division by minNumOfSpots and the slice loops in range.
 if(this.fixedSigmaVal>100 || this.fixedSigmaVal<.1
   || minNumOfSpots <1 || minNumOfSpots>inputStack.getSize() ||
   initialFrames <minNumOfSpots || initialFrames>inputStack.getSize() ){
   IJ.showMessage(" bad parameters, goodbye");
   return false;  
   } 
     // In profiling-only mode the run ends after the spot list, so the marked-peaks window is its
     // only image output.
     if(doGaussianProfilingOnly) showGaussians=true;  //this is needed so code
   	//works properly with no overlay indices.
       DecimalFormat  df4 = new DecimalFormat("#0.000");
 
       FileInfo sourceInfo = this.imp.getOriginalFileInfo();  //null for an image not read from a file
       String fullSourcePath  = (sourceInfo==null) ? this.imp.getTitle() :
          sourceInfo.directory + sourceInfo.fileName;

  	 this.myLog("\n Source filename: "+fullSourcePath);
  	 this.myLog(" =================== ");
  	
   	this.myLog(" Input parameters:" );
  	this.myLog(" minNumOfSpots = "+ minNumOfSpots);
   	this.myLog(" initialFrames = " + initialFrames );
   	this.myLog(" sigma = " + fixedSigmaVal );

     	
   	this.myLog(" minDonorAmplitude = "+ df4.format(minDAmplitude) +
     	"  minAccAmplitude = " + df4.format(minAAmplitude) );
   	String minFretValC = df4.format(minFretVal);
   	this.myLog(" minFretVal = "+minFretValC); 
    String rotPrint = df4.format(this.rotationFactor);
   this.myLog(" rotationFactor = "+rotPrint);
   this.myLog(" doFindRotation = "+this.doFindRotation);
   this.myLog(" Debug printout="+debugPrint);
   this.myLog(" traceMargin = "+ traceMargin);
   this.myLog(" ");
   this.myLog(" Output parameters: ");
  	
   return (true);
    }
	
 public void printDonorAcceptorTraces( TraceList tList)
  {//prints to the prof file, can be multiple
   String   fullProfName = ioDir + "/"+ profileFileName;
   int numOfDAPairs = tList.getNumOfDAPairs();
   // Zero or one pair goes to the chosen file; more pairs get one numbered file each, e.g.
   // pairProfile.csv becomes pairProfile1.csv, pairProfile2.csv.
   if(numOfDAPairs<=1)
   {
      printSomeDonorAcceptorTraces( tList, 0, numOfDAPairs, fullProfName);
      return;
   } else
   { int printId=1, pairId;
    //one numbered file per pair
    for(pairId=0;pairId<numOfDAPairs;pairId++)
    {
      String curName ;   
         if(fullProfName.endsWith(".csv"))  
         {
           // Drops the 4-character ".csv" before inserting the number.
           curName = fullProfName.substring(0,fullProfName.length()-4) +printId+".csv";
         }else curName =  fullProfName +printId+".csv";
       // One pair per file.
       int start=pairId; 
       int endi=start+1;
       if(endi>numOfDAPairs) endi=numOfDAPairs;
       printSomeDonorAcceptorTraces( tList, start, endi, curName);
       printId+=1;
     }
   }
   return;
 }
   
  public void printSomeDonorAcceptorTraces( TraceList tList, int start, int end, String fullProfName)
  {//prints to the prof file
  PrintWriter printOut = null;  //its global to this object

   try 
    {  
      printOut = new PrintWriter(new FileWriter(fullProfName));
      if (printOut == null) { IJ.showMessage(" printOut = null?? cannot write DA traces ");
      return;
      }
                   
 	 int i;  
  	//print the pair names
 	
   	 for(i=start; i<end; i++)
 	  {
  	  TraceData donorTrace =  tList.getDonorPairMember(i); 
  	  double  dX = donorTrace.getcX(); double dY = donorTrace.getcY();
   
  	  TraceData acceptorTrace        =  tList.getAcceptorPairMember(i); 
  	  double  aX = acceptorTrace.getcX(); double aY = acceptorTrace.getcY();
      
	  // Three columns per pair, donor, acceptor and FRET, headed by the pair number and both
	  // centres.
	  printOut.print(""+(i+1)+":"+IJ.d2s(dX,2)+"-"+IJ.d2s(dY,2)+", "+
              IJ.d2s(aX,2)+"-"+IJ.d2s(aY,2)+",FRET,");
	   } // end of for all traces heading
	 printOut.println( );
  	 int numForTraces = inputStack.getSize();     
  
  	//for each trace slice
  	for(int sliceId=1; sliceId<=numForTraces;sliceId++)
  	{
   	 for(i=start; i<end; i++)
   	 {
    	TraceData donorTrace =  tList.getDonorPairMember(i);
    	// Amplitudes are looked up by 1-based slice number.
    	double dVal = donorTrace.getAmplitude(sliceId); 
    	TraceData acceptorTrace = tList.getAcceptorPairMember(i);
    	double aVal = acceptorTrace.getAmplitude(sliceId);

    	printOut.print(IJ.d2s(dVal,2)+", "+IJ.d2s(aVal,2)+", ");   
    	// Raw amplitudes are printed first; only the FRET ratio uses values clamped at zero. Donor
    	// 300 and acceptor 100 give 0.25; a near-zero sum gives 0 instead of dividing by zero.
    	if(aVal<0) aVal=0; if(dVal<0) dVal=0; 
    	double fretVal;
    	if((aVal+dVal)<.00001) fretVal=0; else
    	{ 
    	fretVal = aVal/(aVal + dVal); 
    	}
    	printOut.print(""+IJ.d2s(fretVal,3)+",");
     }// end of for all traces for one slice
	printOut.println( );
    }// end of slice
   } //end try

  	catch (IOException e) {
       	IJ.showMessage("Can't write file " + ioDir + "/" + profileFileName);
       	return;
       	}
	 finally {
      if (printOut != null) printOut.close();
       }

 }// end of method


 void drawColorOverlayImage(TraceList  tList,
      double theta, double cenX, double cenY, double deltaX, double deltaY)  
  {  //******* takes the donor half and the shifted acceptor half, makes a color image
  //red and blue channels = donor, green channel = acceptor, black background

  int numOfSlices = inputStack.getSize();
  int width = r.width;
  int height = r.height;

    //create a stack of this size  
  ImageStack  labeledStack;  
  
  // theMarginWid keeps cenX for the histogram split, while margin is the distance from cenX to the
  // nearer edge; width 512 and cenX 300 give margin 212 and an overlay 213 pixels wide.
  int theMarginWid=(int)cenX;     //for using only half the width for donor
  int margin;
  if(2*cenX>width) margin=(int)(width-cenX); else margin = (int)cenX;
  
  int  newWidth = margin+1 ;
  labeledStack  = new ImageStack( newWidth, height );
  int  overlaySliceLength = height*newWidth;

  int i,j;
  
  double[] conversion = this.get1628conversion(inputStack, r,theMarginWid);
  int lowDon= (int)conversion[0];
  double dScale = conversion[1];
  int lowAcc = (int)conversion[2];
  double aScale = conversion[3];
 
  for(int sliceId=1;sliceId<=numOfSlices;sliceId++)  
  { //main loop over every slice
  
    ColorProcessor  colProc = new 
      ColorProcessor(newWidth,height);     
    byte  []reds = new byte[overlaySliceLength];
    byte []greens = new byte[overlaySliceLength];
    byte  []blues = new byte[overlaySliceLength];
      
    //copy the donor half into the red and blue channels
    short[]pixels=(short[])inputStack.getPixels(sliceId);
    short maxPixVal = 255; short minPixVal = 0;
    
    IJ.showProgress((double)sliceId/numOfSlices);
    IJ.showStatus( "drawing color overlay image, slice= " + sliceId +"/"+numOfSlices);
	
    for(j=0;j<height;j++)
     {	  
      // ja indexes rows of the full-width slice, jb rows of the narrower overlay.
      int ja=j*width; int jb=j*newWidth;
      for(i=0;i<newWidth;i++)
	{
      	// Masking with 0xffff reads the 16-bit pixel as unsigned, since Java short is signed and
      	// values above 32767 would turn negative. The value is shifted by the donor dark point and
      	// scaled to 0..255, e.g. dark 400 and scale 0.25 map 1000 to 150.
      	int iVal = (int)(((pixels[i+ja]&0xffff)- lowDon)*dScale+0.5);
      // Clamped before the byte cast so bright pixels saturate at 255 instead of wrapping around.
      if(iVal>maxPixVal) iVal=maxPixVal;
      if(iVal<minPixVal) iVal = 0;
      blues[i+jb] = (byte)iVal;
      reds[i+jb] = blues[i+jb] ;
      	}       
     }
  
    //now do the same for the acceptor channel
    for( j=0;j<height;j++){
    int ja=j*width; int jb=j*newWidth;
    int jc=ja;
    for( i=0;i<newWidth ; i++)
     {
	//instead of reading in from this pixel, twiddle the
	// other matrix with rotation and displacement

	//rotation angles are all tiny- inverse is easy to compute to a good 
	//approx. On to the transform.
	double srcX =i + cenX + theta*(j + cenY) + deltaX+0.5; //source pixel in the acceptor half
	double srcY =j - theta*(i + cenX) + cenY + deltaY+0.5;
	// Sources outside the frame are skipped, leaving green at 0 from the fresh array, so those
	// pixels show no acceptor.
	if(srcX >=0 && srcX<width && srcY >=0 && srcY<height)
	 jc = (int)srcX  + width*(int)srcY;
	else continue;
  	int iVal=0;
  	
	// this is saying if original point is in frame of ref.
	// this is translating to equivalent point in acceptor image
	// coords.
	if(j+cenY>=0 && j+cenY<height &&
           i+cenX>=0 && i+cenX<width)
        {
  	iVal = (int)(((pixels[jc]&0xffff)  - lowAcc)*aScale+0.5);
    		if(iVal>maxPixVal) iVal=maxPixVal;
      	    	if(iVal<minPixVal) iVal = 0;
        }
       
      	greens[i+jb] =(byte)iVal;
     	}    
     } //end for all in slice
    colProc.setRGB(reds,greens,blues);
    labeledStack.addSlice(null,colProc);
    IJ.showProgress((double)sliceId/numOfSlices);
    IJ.showStatus( " drawing the color frames, slice id=" + sliceId +"/"+numOfSlices);
  }// end of main slice loop
  
   //draw an outline around each paired thing
     int numOfDAPairs = tList.getNumOfDAPairs();
	 int id= 0, sliceId ;
 
    // Outlines are drawn at the donor centre in every frame of the donor's range.
    for(i=0; i<numOfDAPairs;i++)
     {
      String  cellnum = ""+(i+1);      
 // mark acceptor by id in the final color overlay stack
      id=i;
      TraceData    theTrace  =  tList.getDonorPairMember(id); 
       int dX = (int)(theTrace.getcX() +.5);
       int dY = (int)(theTrace.getcY() +.5);
       //for every slice that this item exists in
       ImageProcessor ipA;
      for(sliceId  = theTrace.getFirstFrameId(); sliceId<=
         theTrace.getLastFrameId();sliceId++)
       {
        ipA  = labeledStack.getProcessor(sliceId);
        drawRectangle( ipA,dX, dY,  integrationSideLen, cellnum );
       }
     }// loop over all pairs

    ImagePlus labeledimp = new ImagePlus("Color Overlay", labeledStack );
    labeledimp.show();
    return;
  }

  /**
   * Returns {donor dark point, donor scale, acceptor dark point, acceptor scale} for mapping
   * 16-bit values to 8 bits. The donor region is the first newWidth columns and the acceptor
   * region starts at margin; both are shrunk by an edge offset.
   */
  double[] get1628conversion(ImageStack inStack, Rectangle r,int margin){
  //enough for brightest image, so return params,not stack
  int sliceId;
  int w = r.width;
  int h = r.height;

  int newWidth = margin;
  if(2*margin>w) newWidth= w-margin;
    short[] pixels;
  
  //histograms of the donor and acceptor halves
   int[] hist = new int[65536] ;
  int[] histAcc = new int[65536] ;
    
  int  xoff = 10;   // to avoid flakey edge effects
  // The edge offset is at least 10 and grows to an eighth of the donor width, e.g. 32 for a
  // 256-pixel half; yoff uses the same value.
  if(newWidth/8>xoff)  xoff=newWidth/8;
  int  yoff = xoff;
  int i,j;

  int numOfframes = inStack.getSize();
  for( sliceId=1;sliceId<=numOfframes;sliceId++)
  {
    pixels=(short[])inStack.getPixels(sliceId);
    for(j=yoff;j<r.height-yoff;j++)
     {
       int jw = w*j;
       for(i=xoff;i<newWidth-xoff;i++)
	 	hist[pixels[i+jw]&0xffff]++ ;		
       for(i=margin+xoff;i<w-xoff;i++)
	 	histAcc[pixels[i+jw]&0xffff]++ ;
     }
   }
 double[] retVal = new double[4];
     int sum;
     int totalPixelsInDonor =  (newWidth-xoff-xoff)*(r.height-yoff-yoff)*numOfframes;
     int totalPixelsInAcc   =  (w-margin-xoff-xoff)*(r.height-yoff-yoff)*numOfframes;
     
     int targetDonor = totalPixelsInDonor/2;
    
   //for donor, the median is the dark point
   for(i=0,sum=0; i<65536 && sum<targetDonor; sum +=  hist[i++]);
   retVal[0]=i ;
   
   //for donor, the bright point leaves 1/1000 of the pixels above it
   targetDonor = totalPixelsInDonor/1000;
   // Same walk from the top: the bright point leaves about 1/1000 of the pixels above it, e.g.
   // 1000 of a million.
   for(i=65535,sum=0; i>=0 && sum<targetDonor; sum +=  hist[i--]);
   retVal[1]=i ;
   
   int targetAccep = totalPixelsInAcc/2;
   for(i=0,sum=0;i<65536&&sum<targetAccep;sum+= histAcc[i++]);
   retVal[2]=i;
 
   targetAccep = totalPixelsInAcc/1000;
   for(i=65535,sum=0; i>=0 && sum<targetAccep; sum +=  histAcc[i--]);
   retVal[3]=i ;
   
  // adjust bright values to scales 
   retVal[1]= 256/(retVal[1]-retVal[0]);
   retVal[3] =256/(retVal[3]-retVal[2]);
 
  return retVal;    
 }


   void showAbout() 
   {
    IJ.showMessage("About ZSpotDetect_...",
      "Detect spots by rank analysis and morphology"
      );
   }
   
  
 public void  drawSpotRect(SpotData sd, ImageProcessor ip,
        String cellNumber)
  {
    drawRectangle (ip,(int)(sd.cX+.5), (int)(sd.cY+.5), 
             (int)(3*this.fixedSigmaVal + 1.5), cellNumber);
  }


// this method draws a rectangular box 
 // around the pixels defining the perimeter of the circle
 public void  drawRectangle(  ImageProcessor ip, int cX, int cY,
          int windSize, String text)
  {
  // Boxes too close to the edge are skipped; windSize 7 needs cX from 5 up to width-9.
  if(cX+2<windSize || cX+windSize+2> ip.getWidth()) return;
  if(cY+2<windSize ||cY+windSize+2> ip.getHeight()) return;
   int bd =ip.getCurrentColorModel().getPixelSize();
   
   Color barColour=Color.yellow;  // the default good outline color
  	int satValue =(int)(ip.getMin()+.75*(ip.getMax()-ip.getMin()));

   // Pixel sizes below 24 bits mean a grey image, read here as 16-bit; the box is black over
   // pixels above 75% of the display range and white otherwise, while colour images keep yellow.
   // The sampled pixel sits windSize right of and below the centre.
   if(bd<24)
   {  //figure out pixel brightness at this point, choose contrasting color
         int w = ip.getRoi().width;
        short[] pixels = (short[])ip.getPixels();
	int r=cY+windSize;
  	int c=cX+windSize;
   	int here =pixels[c+r*w]&0xffff;
	if(here>satValue)  barColour =Color.black;  else 
	barColour = Color.white;
   }
   ip.setColor(barColour);
      int my;
   // The box side is at least 9 and always odd: 7 gives 9, 10 gives 11.
   if(windSize<9) my =9; else my = windSize;   
   int z = my/2; my=z*2+1;
   	Rectangle r = new Rectangle();
  	 r.x = cX-z-1;
   	r.y =  cY-z-1;
   	r.width = my;
   	r.height = my; 
   	ip.drawRect( r.x, r.y, r.width, r.height);
   	
  	if(text.length()>0)
  	{
  	// The label is centred on cX, its baseline on the box's top edge.
  	int labelX = cX-ip.getStringWidth(text)/2;
  	int labelY = cY -z- 1;
    ip.setFont(new Font("SansSerif", Font.PLAIN, 11));
   	ip.drawString(text, labelX,labelY); 
  	} 
  } 

  /**
   * Copies each 16-bit slice so drawing never marks the input stack.
   */
  ImageStack copyStack(ImageStack inStack)
  {
   int newWidth   = inStack.getWidth();
   int newHeight  = inStack.getHeight(); 
  
  
   int sliceLen = newHeight*newWidth;
   ImageStack  labeledStack  = 
        new ImageStack(newWidth,newHeight , inStack.getProcessor(1).getColorModel());
   //for every frame
   for(int sliceId=1;sliceId<=inStack.getSize();sliceId++)
    {
      short[] pixels=(short[])inStack.getPixels(sliceId);
      short[] pixCopy = new short[sliceLen];
      for(int i=0;i<sliceLen;i++){pixCopy[i]=pixels[i];}
      ShortProcessor  shortProc = new ShortProcessor(newWidth, newHeight); 
      shortProc.setPixels(pixCopy);
      labeledStack.addSlice(null,shortProc);
    }
    return labeledStack;
  }

   private void printTheGaussians( )
   {
   String fileName = ioDir+"/Gaussians.csv";
   PrintWriter printOut = null;  //its global to this object
    
    try 
    {
     printOut = new PrintWriter(new FileWriter(fileName)); 
     printOut.println("i,x0,y0,sigmaSquare,Amplitude,Background,slice");
     SpotData sd;
     int numOfGauss  = theGList.getListSize();      
     
     for(int i=0;i<numOfGauss;i++)
     {
   	if(i%100==0)
   	{
    	IJ.showStatus( " writing the spot data on file, spot id=" + i + "/" + numOfGauss );
    	IJ.showProgress((double)i/numOfGauss);
  	}
	sd = theGList.getSpot( i);  
    	printOut.println(""+i+", "+sd.cX+", "+sd.cY+", "
	+Math.sqrt(-1.0/(2*sd.sigma))+", "+sd.amplitude
			+", "+sd.baseline+", "+sd.frameId  );
     }
    }
    catch (IOException e) {
    IJ.showMessage("Can't write file " + fileName);
    return;
    }
    finally {
    if (printOut != null) printOut.close();
    }
   return;
  
  }  
  
   // ******************************* class scope stuff from here down
     
private double[] computePValue(int   numDonors, int numAcceptors, 
    		int numPairs, double expKappaByHalfArea)
 {
  if(numPairs<0) numPairs=0;
  double pVal[] =  new double[numPairs+1];
  
  if(numDonors<2||numAcceptors<2 || numPairs<3)
  {myLog(" cannot compute p-value, numbers too low"); return pVal;}
  
 // for betai, need smaller, bigger and exp. val =              
 int smaller,bigger;
  if(numAcceptors> numDonors)
  { smaller = numDonors; bigger = numAcceptors;}
    else  {smaller=numAcceptors; bigger = numDonors;}

//save this matrix for efficiency
  double[][] bCoeff = new double[smaller+1][smaller+1];
  computeBinomialCoeffs(bCoeff,  smaller+1,smaller+1);
  
 // sum of p for k = numPairs..smaller
  double sum =0;  
  // Tail from smaller down to numPairs gives the chance of at least numPairs pairs.
  for(int k=smaller; k>= numPairs;k--)
  { double qVal = computeP(bCoeff, smaller, k, expKappaByHalfArea*bigger);
    sum+=qVal;	
  }

  pVal[numPairs]=sum;
  
  // Each lower entry adds the exactly-k term to the one above, so the array is cumulative.
  for(int k=numPairs-1; k>0; k--)
  { 
    double qVal = computeP(bCoeff, smaller, k, expKappaByHalfArea*bigger);
    pVal[k]=pVal[k+1]+qVal;
  }
  pVal[0]=1;
  for(int k=0; k<=numPairs; k++) pVal[k]=-Math.log10(pVal[k]);
  
  return pVal;
 }
 
private double computeP( double[][]bCof, int n, int k, double np)
{  
 // Binomial term C(n,k) p^k (1-p)^(n-k), with p passed as np.
 return bCof[n][k]*Math.pow(np,k)*Math.pow( 1-np, n-k);
 }
 
/**
 * Pascal's triangle: theCoeffs[i][j] is i choose j, zero where j > i, e.g. [4][2] = 6. The array
 * must be at least n by k.
 */
private void computeBinomialCoeffs(double[][]theCoeffs, int n,int k)
{

  int i,j;

  //Set up the triangle
  for (i=1; i<k; i++) theCoeffs[0][i] = 0;
  for (i=0; i<n; i++) theCoeffs[i][0] = 1;

  for (i=1; i<n; i++)
      for (j=1; j<k; j++)
         theCoeffs[i][j] = theCoeffs[i-1][j-1]+ theCoeffs[i-1][j];
  return;
}

}
