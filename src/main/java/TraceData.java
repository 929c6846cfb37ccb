import ij.IJ;

/**
 * Contains data of the trace, accesses singletonSpotList
 */

public class TraceData {

	/**
	 * first and last frame ids covered by the trace
	 */
	private int firstFrameId,lastFrameId; 
	/**
	 * Indexed directly by frame id, with -1 for a frame without a spot. The length is
	 * numOfFrames+1 so frame ids 1..numOfFrames need no offset.
	 */
	private int spotId[]; // collection of all spot IDs for this Trace 
	/**
	 * While the trace has real spots, these hold the sums of their coordinates and getcX()/getcY()
	 * divide by numOfRealSpots. With no real spots they hold the center itself.
	 */
	private double cX,cY; 
	private int numOfRealSpots; 
	private int initialFrame;
	/**
	 * used for permanent access to singleton class with spot data 
	 */
	private SingletonSpotList theGList;

	/**
	 * is true if the trace was completed by calling completeTrace()
	 */
	boolean traceWasCompleted;	
	
	boolean traceIsMarked;
	/**
	 * calculated by the method testTrace. Is used in printCompiledTraces
	 */
	boolean tracePassedTest;
    private double maxDist;
    	     
   
    fullGaussianFitting fgf;
	/**
	 * Constructor
	 * @param spotData - first spot of the trace
	 * @param maxDist - max distance of further spots from the trace center
	 */
	public TraceData(SpotData spotData,double maxDist,int id) {
		// All other methods assume spotId.length is numOfFrames+1, so spotId arrays of different
		// traces line up frame by frame.
		spotId = new int[ImageParams.numOfFrames+1];
		initialFrame = -1; 
		tracePassedTest = false; 
		traceIsMarked = false; 
		traceWasCompleted = false;
		theGList = SingletonSpotList.getInstance();
		int i;
		for (i=0; i<spotId.length; i++) spotId[i] = -1;
		if (spotData.peak) {
			this.maxDist = maxDist;
			numOfRealSpots = 1;
			cX = spotData.cX;
			cY = spotData.cY;
			firstFrameId = lastFrameId = spotData.getFrameId();
			spotId[spotData.getFrameId()] = spotData.spotId;
		} else {
			myLog(" Error in TraceData, first spot has peak==false");
			numOfRealSpots = 0;
		} 
                fgf = new fullGaussianFitting(psmParameters.integrationSideLen+2,ImageParams.imageWidth);
	}
	
	
	/**
	 * Constructor of a completed trace with an empty spot in every frame
	 * @param x - trace center x
	 * @param y - trace center y
	 */
	public TraceData(double x,double y) {
		initialFrame = -1; 
		tracePassedTest = false; 
		traceIsMarked = false; 
		traceWasCompleted = true; 
		maxDist = 1.0;
		numOfRealSpots = 0;
		cX = x;
		cY = y;
		theGList = SingletonSpotList.getInstance();
		spotId = new int[ImageParams.numOfFrames+1];
		firstFrameId = 1;
		lastFrameId = ImageParams.numOfFrames;
		// Starts at index 0, so frame 0 also gets a placeholder. numOfRealSpots stays 0, so cX and
		// cY keep the given center undivided.
		for (int f=0; f<spotId.length; f++) {
			SpotData spotData = new SpotData();
			spotData.setFrameId(-1);
                        spotData.cX = (float)x;
			spotData.cY = (float)y;
			theGList.addSpot(spotData);
                        spotId[f] = theGList.getLastSpotId();
		}
                fgf = new fullGaussianFitting(psmParameters.integrationSideLen+2,ImageParams.imageWidth);
	}
	
	
	/**
	 * fills the spot of frame n with the parameters of a Gaussian fitted
	 * at the trace center shifted by (x,y)
	 * @param pixValue -- pixel values of the frame
	 * @param n -- frame number
	 * @param x -- shift of the fitting position in x
	 * @param y -- shift of the fitting position in y
	 */
	public void addMissingGaussian(short[] pixValue, int n, double x,double y,
                                        GaussianFitter gFit,int minAmplitude) {
		// Fills every empty frame first, so getSpot(n) below never looks up spot id -1.
		if (!traceWasCompleted) completeTrace();
		SpotData spotData = getSpot(n);
		
		spotData.setFrameId(n);
		boolean debug = psmParameters.debugGaussianFitting;
     
		double[] amBl =  gFit.getAmplitudeAndBaseline(pixValue,getcX()+x,getcY()+y,debug);
                spotData.cX = (float)(getcX()+x); spotData.cY = (float)(getcY()+y);
                spotData.amplitude = (float)amBl[0]; spotData.baseline = (float)amBl[1];
		spotData.R2 = (float)amBl[2];
		spotData.fittingFraction = (float)amBl[3];
                fgf.fitFullGaussian(pixValue,spotData,minAmplitude); 
		if (false) {
			String spotDataStr = spotData.getSpotData();
			int pix = (pixValue[0] & 0xFFFF);
			IJ.log(" addMissing,"+n+","+pix+","+spotDataStr);
		}
	}
        
        /**
         * returns the lowest fitting score bin, normalized to scoreNorm, that is
         * exceeded by the cumulative count of a quarter of the spots brighter than minJump
         */
        public double getTraceScore(int minJump) {
            // bin = round(50*(R2+fittingFraction)), so the 101 bins cover a summed score of 0..2.
            // For example, 0.9+0.8 gives bin 85, and returning that bin gives 0.85.
            int scoreNorm = 100;
            int nn = scoreNorm/2;
            int[] hist = new int[scoreNorm+1];
            int cm = 0;
            for (int i=1; i<spotId.length; i++) {
                // getAmplitude gives 0.0 outside the trace range, so those frames are counted only
                // when minJump is negative.
                if (getAmplitude(i) > minJump) {
                    float score = getSpot(i).R2 + getSpot(i).fittingFraction;
                    int scoreBin = (int)(nn*score+0.5);
                    hist[scoreBin]++;
                    cm++;
                }
            }
            // Fewer than 10 bright frames give a score of 0.0.
            if (cm < 10) return 0.0;
            // First bin where the cumulative count passes a quarter. With cm=20 this is the bin
            // that holds the 6th lowest score.
            int cm1 = cm/4;
            int cm2 = 0;
            for (int k=0; k<hist.length; k++) {
                cm2 = cm2 + hist[k];
                if (cm2 > cm1) {
                   return (double)k/scoreNorm;
                }
            }
            return 1.0;
        }
        
	/**
	 * adds this spot to Trace, if this spot is close enough
	 * returns true if the spot has been added to this trace.
	 * 
	 */
	public boolean addRealSpot(SpotData spotData) {
		if (numOfRealSpots < 1) {
			return false;
		} else {
			 // The distance is tested per axis against the running mean, giving a square window.
			 // With center 10.0 and maxDist 1.0, a spot at x=11.2 is rejected.
			 double  dist = cX/numOfRealSpots - spotData.cX;
			 if ((dist > maxDist) || (dist < -maxDist)) return false;
			 dist = cY/numOfRealSpots - spotData.cY;
			 if ((dist > maxDist) || (dist < -maxDist)) return false;
			 // the condition is satisfied, add to chain
			 cX += spotData.cX;
			 cY += spotData.cY;
			 int n = spotData.getFrameId();
			 spotId[n] = spotData.spotId;
			 if (n < firstFrameId) { 
				 myLog(" Warning: first frameId out of order, this="
						 +n+", first= "+firstFrameId);
				 firstFrameId = n;
			 }
			 if (n > lastFrameId) lastFrameId = n;
			 numOfRealSpots++;
			 return true;
		}
	}

	/**
	 * imposes two conditions on the fitted Gaussian done out of the best 
	 * spot detected in the close neighborhood.  These are:
	 * 1. the peak amplitude of the single Gaussian spot exceeds the threshold
	 * 2. the length of the (bounded by amplitude>=threshold) is not shorter than 
	 * a pre-set parameter minNumOfSpots
	 * 
	 * the result "true" sets true to the data member this.tracePassedTest 
	 * @param threshold -- minimum amplitude. 
	 * 
	 * uses spot data only from frames between the first and last "real" spots
	 */
	public void testTrace(int threshold, int minNumOfSpots) {
		
		// The run has to fit before the end of the array. The first run of minNumOfSpots frames
		// wins: it starts above threshold and every later frame in it is not below threshold. This
		// method never sets tracePassedTest back to false.
		for (int i=1; i<spotId.length-minNumOfSpots; i++) {
			if (getAmplitude(i) > threshold) {
				int iStart = i;
				i++;
				while (i<iStart+minNumOfSpots && !(getAmplitude(i) < threshold)) i++;
				int length = i - iStart;
				if (length >= minNumOfSpots) {
					tracePassedTest = true; 
					initialFrame = iStart;
					break;
				} else {
					i++;
				}
			}
		}
	}
	/**
	 * executed after the best spot selection 
	 */
	public void completeTrace() {
		if (traceWasCompleted) return;
		// Range 0..numOfFrames sets firstFrameId to 0. It is set back to 1 afterwards, so frame 0
		// stays outside the range seen by getAmplitude.
		completeTrace(0, ImageParams.numOfFrames);
		firstFrameId = 1;
		traceWasCompleted = true;
	}

	/**
	 * adds a placeholder spot at the trace center, with its frame id, to every frame
	 * first..last without a spot, and widens the trace to these frames
	 */
	public void completeTrace(int first, int last) {
		for (int f=first; f<=last; f++) {
			// Real spots are kept. Placeholders take the current center, and because
			// numOfRealSpots is unchanged they do not move the center.
			if (spotId[f] == -1) {
				SpotData spotData = new SpotData();
				spotData.setFrameId(f);
				spotData.cX = (float)getcX();
				spotData.cY = (float)getcY();
				theGList.addSpot(spotData);
				spotId[f] = theGList.getLastSpotId();
			}
		}
		if (first < firstFrameId) firstFrameId = first;
		if (last > lastFrameId) lastFrameId = last;
	}

	/** the frame of the first placeholder spot, -1 if there is none */
	public int getFirstMissingSpotId() {
		return getNextMissingSpotId(0);
	}

	/** the frame of the next placeholder spot after frame id, -1 after the last */
	public int getNextMissingSpotId(int id) {
		for (int f=id+1; f<spotId.length; f++) {
			// A frame counts as missing when its spot exists but has peak false. A frame with no
			// spot at all is skipped.
			if (spotId[f] != -1 && !getSpot(f).peak) return f;
		}
		return -1;
	}

	public int getTotalNumOfSpots() {
		return numOfRealSpots;
	}

	/** the window of fullGaussianFitting around the center stays inside the image */
	public boolean isInside() {
		// Half the fitting window plus one pixel. For integrationSideLen 7: 9/2+1 = 5, so cX must
		// lie in [5, width-5).
		int margin = (psmParameters.integrationSideLen+2)/2 + 1;
		return getcX() >= margin && getcX() < ImageParams.imageWidth-margin
				&& getcY() >= margin && getcY() < ImageParams.imageHeight-margin;
	}

	/** the integral of the Gaussian fitted in frame n */
	public double getSpotVolume(int n) {
		if (n < firstFrameId || n > lastFrameId || spotId[n] == -1) return getAmplitude(n);
		SpotData spot = getSpot(n);
		// The integral of a 2D Gaussian is amplitude*2*pi*sigmaX*sigmaY.
		return spot.amplitude*2*Math.PI*spot.sigmaX*spot.sigmaY;
	}

	/**
	 * subtracts the regression line of the baseline
	 */
        public void correctBackground() {
            if (!traceWasCompleted) return;
            // Least-squares fit of baseline = a*frame + b. x[1]=1 is the intercept column.
            ZSVD svd = new ZSVD(2,1);
            double y[] = new double[1];
            double[] x = new double[2];
            x[1] = 1;

             for (int f=1; f<spotId.length; f++) {
                 // Every frame 1..numOfFrames needs a spot. At the first gap the method returns
                 // before any spot is changed.
                 if (spotId[f] == -1) {
                     myLog(" Warning: correctBackground: should not happen ");
                     return;
                 } else {
                      float base = getSpot(f).baseline;
                     x[0] = f; y[0] = base;
                     svd.collect(x, y);
                 }
             }
             double[] abCoefs = svd.solveVec();
             double a = abCoefs[0]; double b = abCoefs[1];
  
             for (int f=1; f<spotId.length; f++) {
                 double base = a*f + b;
                 SpotData spot = getSpot(f); 
                 double newBase = base - spot.baseline;
                 spot.amplitude = (float)(spot.amplitude-newBase);
                 spot.baseline = (float)(spot.baseline+newBase);
             }
        }
	public void eatUp(TraceData td) {
		int i,n = spotId.length;
		for (i=1; i<n; i++) {
			// Only frames where this trace has no spot are taken from td. Frames where both traces
			// have a spot keep this trace's spot, and td itself is not changed.
			if (td.spotId[i] != -1 && spotId[i] == -1) {
				spotId[i] = td.spotId[i];
				cX += getSpot(i).cX;
				cY += getSpot(i).cY;
				numOfRealSpots++;
				if (i < firstFrameId) firstFrameId = i;
				if (i > lastFrameId) lastFrameId = i;
			}
		}
	}
	public void setSpotAmplitudeAndBaseline(int frame,double a,double b) {
		getSpot(frame).amplitude = (float)a;
		getSpot(frame).baseline = (float)b;
	}
	public SpotData getSpot(int frame) {
            return theGList.getSpot(spotId[frame]);
	}
	public int getFirstFrameId() {
		return firstFrameId;
	}
	public int getLastFrameId() {
		return lastFrameId;
	}
	public double getAmplitude(int n) {
		if (n < firstFrameId || n > lastFrameId) return 0.0;
		// -1.0 marks a frame in range with no spot, while 0.0 marks a frame outside the trace
		// range.
		if (spotId[n] == -1) return -1.0;
		return getSpot(n).amplitude;
	}
	public double getBaseline(int n) {
		if (n < firstFrameId || n > lastFrameId) return 0.0;
		if (spotId[n] == -1) return -1.0;
		return getSpot(n).baseline;
	}
	
	public double getMaxAmplitude() {
		// Starts at 0, so the result is never negative.
		double amp0 = 0,amp;
		for (int i=1; i<spotId.length; i++) {
			amp = getAmplitude(i);
			if (amp > amp0) amp0 = amp;
		}
		return amp0;
	}
	
	public double getcX() {
		if (numOfRealSpots > 0) return cX/numOfRealSpots; 
		else return cX;
	}

	public double getcY() {
		if (numOfRealSpots > 0) return cY/numOfRealSpots; 
		else return cY;
	}
	
	public int getInitialFrame() {
		return initialFrame;
	}

	private void myLog(String s) {
		zLog.getInstance().log(s);
	}

    /**
     * marks step-like events (+1 up, -1 down) by comparing the amplitudes
     * of the windows before and after each frame with a t-test
     */
    public void findStepEvents(int[] stepEvents) {
        int step = 8;
        double minBetaProb = 0.005;
        double sum1,sum2,sum1sq,sum2sq;
        sum1 = 0; sum2 = 0; sum1sq = 0; sum2sq = 0;
        int upOrDown;
        
        int nsteps = spotId.length;
        double[] initialBetaProb = new double[nsteps];
        for (int k=0; k<nsteps; k++) {
            initialBetaProb[k] = 1.0;
        }
        
            // Preloads two windows of step frames: 0..7 and 8..15. After the update at k, they are
            // k-7..k and k+1..k+8, so a mark at k is a change between frames k and k+1.
            for (int k=0; k<step; k++) {
                // Only the first step entries are cleared here, and later entries are written only
                // where a step is found. The caller has to pass a zeroed array of at least
                // spotId.length entries.
                stepEvents[k] = 0;
                double a = getAmplitude(k);
                double b = getAmplitude(k+step);
                
                sum1 += a; sum2 += b;
                sum1sq += a*a; sum2sq += b*b;
            }
        
            for (int k=step; k<nsteps-step; k++) {
                sum1 = sum1 + getAmplitude(k) - getAmplitude(k-step);
                sum2 = sum2 + getAmplitude(k+step) - getAmplitude(k);
                sum1sq = sum1sq + getAmplitude(k)*getAmplitude(k) - 
                                  getAmplitude(k-step)*getAmplitude(k-step);
                sum2sq = sum2sq + getAmplitude(k+step)*getAmplitude(k+step) - 
                                  getAmplitude(k)*getAmplitude(k);
                double betaProb = getTprob(sum1,sum2,sum1sq,sum2sq,step);
                if (betaProb < minBetaProb) {
                if (sum2 > sum1) upOrDown = 1; else upOrDown = -1;
                    stepEvents[k] = upOrDown;
                }
            }
   
    }
    private double getTprob(double sum1,double sum2,double sum1sq,double sum2sq,int nn) {
            specialFunctions sf = new specialFunctions();
            double t,df,aveVar,avei1,avei2;
            avei1 = sum1/nn;
            avei2 = sum2/nn;
            // The sum of the two sample variances divided by nn. With nn=8, df is 14.
            aveVar = ((sum1sq-nn*avei1*avei1)/(nn-1) + 
                    (sum2sq-nn*avei2*avei2)/(nn-1))/nn; 
            t = (avei1-avei2)/Math.sqrt(aveVar);
            df = 2*nn-2;
            // With a=df/2 and b=1/2, the incomplete beta at df/(df+t*t) gives the two-sided tail
            // probability of Student's t.
            return sf.betai(0.5*df,0.5,df/(df+t*t));
    
    }
    
    
    /**
     * logs spot data for debugging
     */
    public void logTrace() {
        IJ.log("logging spot data cX= " + getcX() + " cY= " + getcY());
        IJ.log("frameId, amplitude, baseline, R2, fittingFraction");
        for (int k=0; k<spotId.length; k++) {
            SpotData spotData = getSpot(k);
            String strLog = ""+spotData.getFrameId()+",";
            strLog = strLog + spotData.amplitude+",";
            strLog = strLog + spotData.baseline+",";
            strLog = strLog + spotData.R2+",";
            strLog = strLog + spotData.fittingFraction+",";
            IJ.log(strLog);
        }
    }
}
