/*
 * Detects and fits Gaussian spots in one rectangular region of each frame, records them, and later
 * groups them into traces. The constructor parses a comma-separated region description and
 * allocates the per-region buffers. analyzeFrame is called once per frame: it fetches the shared
 * singleton spot lists and runs buildGaussianList, which fits candidates, subtracts drift and
 * stores accepted fits both in the global list and in this region's spot id list. It can also add
 * to a pixel noise histogram. compileTraces then builds a TraceList from the recorded ids, and
 * addMissingGaussiansToMarkedTraces extends the traces stored by markTrace or markNewTrace.
 */
import ij.IJ;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class PsmRegion {
        
        /**
         * DonorAcceptor is only tested by substring in isDonor and isAcceptor, so one value
         * containing both words satisfies both.
         */
        String RegionName, DonorAcceptor; 
        int regionId;
        /**
         * Bounds are in full-image pixel coordinates, and the scan loops treat Bottom and Right as
         * exclusive. MinIntensity is the threshold for the B spot lists and for
         * TraceList.testTraces.
         */
        int Top,Left,Bottom,Right,MinIntensity;
        /**
         * Set true only by the range check at the end of the string constructor; the copy
         * constructor copies it unchanged.
         */
        boolean OKRegion;
        double MinFret, minSumIntensities, ExpectedRotation, expectedTranslationX, expectedTranslationY;
        boolean computeRotation;
        /**
         * Together with psmParameters.startOfAnalysisFrame this sets the length of numOfSpotVec,
         * which is indexed by frame id.
         */
        int initialFrames;
        /**
         * The five spot lists are shared singletons, assigned on every analyzeFrame call; theGList
         * is null until the first call.
         */
        SingletonSpotList theGList = null;
        Singleton0TSpotList the0TList = null;
        Singleton0BSpotList the0BList = null;
        Singleton1TSpotList the1TList = null;
        Singleton1BSpotList the1BList = null;
        /**
         * Ids in theGList of every fit this region accepted, in frame order and then in row-major
         * scan order within a frame.
         */
        Vector  <Integer> spotIdList = null;
        TraceList TL;
        Vector <TraceData> markedTraces = null;
        /**
         * numOfSpotVec[frameId] holds the number of fits accepted in that frame; entries for
         * frames never analyzed stay 0.
         */
        int [] numOfSpotVec = null;
        boolean doNoiseHistogram = false;
        int [][] noiseHistogram; // first index is the high 8 bits of the pixel (256), second index is the frame-to-frame difference divided by 16 (256)
        /**
         * Passed to the GaussianFitter used for marked traces, and queried by findSigma.
         */
        SigmaFinder sFinder = new SigmaFinder();
        /**
         * When set, every fit within one pixel of this position is appended to
         * psmParameters.spotDebugString.
         */
        spot debugSpot = null;
        /**
         * Zero-based per-frame offsets subtracted from fitted x and y; they stay null unless
         * setDriftCorrection was called.
         */
        public double [] driftCorrectionX = null, driftCorrectionY = null;
        

        PsmRegion(String RegDescription, int id) {
            regionId= id;
            int lastIdx = 0;
            int idx = 0;
            OKRegion = false;
            // The description is a comma separated line:
            // "Region" or "SourceRegion", donor/acceptor, region name, top, left, bottom, right, minimum intensity,
            // min-FRET, min-sum, expected rotation, compute rotation, expected translation (x:y, first character skipped), initial frames.
            // Empty optional fields keep their default values.
            idx = RegDescription.indexOf(',', lastIdx); 
            // A description without any comma makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException. Any first field other than the two titles leaves
            // OKRegion false and allocates no buffers, so spotIdList stays null.
            String regTitle = RegDescription.substring(lastIdx, idx);
            if(regTitle.equals("Region") || regTitle.equals("SourceRegion") ) {
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',',lastIdx);
                DonorAcceptor = RegDescription.substring(lastIdx,idx);
                
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',',lastIdx);
                RegionName = RegDescription.substring(lastIdx,idx);
                
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                // The integer fields are required: empty or non-numeric text makes the Integer
                // constructor throw NumberFormatException.
                Top = (new Integer (RegDescription.substring(lastIdx, idx))).intValue();
       
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                Left = (new Integer (RegDescription.substring(lastIdx, idx))).intValue();
        
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                Bottom = (new Integer (RegDescription.substring(lastIdx, idx))).intValue();
        
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                Right = (new Integer (RegDescription.substring(lastIdx, idx))).intValue();
        
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                MinIntensity = (new Integer (RegDescription.substring(lastIdx, idx))).intValue();
        
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                // idx > lastIdx is false for an empty field (two adjacent commas), so the field
                // keeps its default of 0.0.
                if(idx > lastIdx)
                    MinFret = (new Double (RegDescription.substring(lastIdx, idx)));
        
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                if(idx > lastIdx)
                    minSumIntensities = (new Double (RegDescription.substring(lastIdx, idx))); 

                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                if(idx > lastIdx)
                    ExpectedRotation = (new Double (RegDescription.substring(lastIdx, idx)));

                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                // The Boolean constructor gives true only for "true" in any letter case; any other
                // text gives false.
                if(idx > lastIdx)
                    computeRotation = (new Boolean (RegDescription.substring(lastIdx, idx)));
                
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                // Skipped when computeRotation is true. For the field "T3.5:-2", the leading
                // character is dropped, giving "3.5:-2", which yields X = 3.5 and Y = -2.0.
                if(idx > lastIdx && ! computeRotation) {
                    String translationDesc = RegDescription.substring(lastIdx+1, idx);
                    String [] dims = translationDesc.split(":");
                    if(dims.length != 2){
                        IJ.log("ERROR: translation string  should have the format x:y, instead is " + translationDesc);
                        // Returning here leaves OKRegion false and skips allocateBuffers, so
                        // spotIdList and markedTraces remain null.
                        return;
                    }
                    expectedTranslationX = (new Double(dims[0]));
                    expectedTranslationY = (new Double(dims[1]));
                }
                
                lastIdx = idx+1;
                idx = RegDescription.indexOf(',', lastIdx);
                if(idx == -1)  // we are at the end of the line
                    idx = RegDescription.length();
                // The last field may end at the end of the line or at a further comma; if it is
                // empty, initialFrames stays 0.
                if(idx > lastIdx)
                    initialFrames = (new Integer (RegDescription.substring(lastIdx, idx)));

        
                // For example, Top=10, Bottom=200, Left=0, Right=256 and MinIntensity=300 pass.
                // MinIntensity must lie between 1 and 64999. Buffers are allocated whether or not
                // the check passes.
                if( Top < Bottom && Top >= 0 && Left < Right && Left >= 0 && MinIntensity > 0 && MinIntensity < 65000)
                    OKRegion = true;
                allocateBuffers();        
            }

        } // constructor
        /**
         * Copies the parsed configuration only; detected spot ids, traces, drift corrections, the
         * debug spot and noise state start empty or null in the copy.
         */
        PsmRegion(PsmRegion pReg) {  // clone 
            RegionName = pReg.RegionName; 
            DonorAcceptor = pReg.DonorAcceptor; 
            regionId= pReg.regionId;
            Top = pReg.Top ; Left = pReg.Left; Right = pReg.Right; Bottom = pReg.Bottom;
            MinIntensity = pReg.MinIntensity;
            OKRegion = pReg.OKRegion;
            MinFret = pReg.MinFret;
            minSumIntensities = pReg.minSumIntensities;
            ExpectedRotation = pReg.ExpectedRotation;
            expectedTranslationX = pReg.expectedTranslationX;
            expectedTranslationY = pReg.expectedTranslationY;
            computeRotation = pReg.computeRotation;
            initialFrames = pReg.initialFrames; 
            allocateBuffers();
        }
        /**
         * numOfSpotVec has initialFrames + startOfAnalysisFrame + 1 entries, so every frame id
         * passed to analyzeFrame must be below that length, or the store at the end of
         * buildGaussianList throws ArrayIndexOutOfBoundsException.
         */
        private void allocateBuffers(){
            spotIdList = null;
            numOfSpotVec = null;
            markedTraces = null;
            System.gc();
            spotIdList = new Vector <Integer>();
            numOfSpotVec = new int[initialFrames + psmParameters.startOfAnalysisFrame + 1];
            markedTraces = new Vector <TraceData>();
            
        }
        /**
         * The debug string is shared through psmParameters and is only created when null, so
         * several regions append to the same text.
         */
        public void setDebugSpot(int x, int y){
            debugSpot = new spot(x, y);
            if(psmParameters.spotDebugString == null)
                psmParameters.spotDebugString = "debug spot string: \n";
        }
        
        /**
         * pixels is the whole frame in row-major order, ImageParams.imageWidth wide; frameId is
         * one-based when drift correction is used.
         */
        public void  analyzeFrame(short[] pixels, int frameId, int initialFrame) {
            theGList = SingletonSpotList.getInstance();
            the0TList =Singleton0TSpotList.getInstance();
            the0BList =Singleton0BSpotList.getInstance();
            the1TList =Singleton1TSpotList.getInstance();
            the1BList =Singleton1BSpotList.getInstance();
            buildGaussianList(pixels, frameId, initialFrame);
            if(doNoiseHistogram)    computePixelNoise(pixels);
        }

        
        /**
         * Returns the number of traces that passed testTraces. Progress is shown when the
         * counter's old value is a multiple of 1000, so with 2500 spots it appears at 1/2500,
         * 1001/2500 and 2001/2500.
         */
        public int compileTraces(){   
            if(doNoiseHistogram) {
                IJ.log("noise histogram, region = " + RegionName);
                logNoiseHistogram();
            }
            // A fresh TraceList is built on each call, using half of the fixed sigma, so calling
            // again rebuilds the traces from all recorded spot ids.
            TL = new TraceList(psmParameters.fixedSigmaVal / 2.0);
            Iterator <Integer> spotIdListIter = spotIdList.iterator();
            int ii;
            int size = spotIdList.size();
            ii = 0;
            while(spotIdListIter.hasNext()){
                int spotId = spotIdListIter.next();
                SpotData spot = null;
                if(ii++ % 1000 == 0) {
                    IJ.showProgress((double)ii / (double)size);
                    IJ.showStatus(" compiling traces in region: " + RegionName + ", spot Id=" + ii + "/" + size);
                }
                spot = theGList.getSpot(spotId);
                TL.addRealSpot(spot);
            }
           
            // Traces are merged first and then tested against MinIntensity, so the test sees the
            // merged traces.
            TL.mergeTraces();
            TL.testTraces(MinIntensity);
            return TL.getNumOfTestedTraces();
        }    //  compileTraces
      
        /**
         * completeTrace runs before the trace is stored; markNewTrace, by contrast, stores a trace
         * built only from coordinates.
         */
        public void markTrace (TraceData t) {
            t.completeTrace();
            markedTraces.add(t);
        }   // markTrace
        public void markNewTrace(double xTrace, double yTrace) {
            TraceData t = new TraceData(xTrace, yTrace);
            markedTraces.add(t);
            
        }
        /**
         * The spot detector marks candidate centers in a full-image byte mask. Each marked pixel
         * inside the clamped region is fitted, and fits with positive amplitude are stored. hw is
         * the detector window: for sigma 1.3, (int)(2.6+1.5) = 4.
         */
        private void buildGaussianList(short[] pixels, int frameId, int initialFrame) {
            boolean verbose = false;
            boolean printTheTrace = false;
            double driftCorrX = 0.0, driftCorrY = 0.0;
            if(driftCorrectionX != null){
                driftCorrX = driftCorrectionX[frameId-1];  // note: frameId is one based, driftCorrectionX is zero based
                driftCorrY = driftCorrectionY[frameId-1];
            }

            int imageWidth = ImageParams.imageWidth;
            int imageHeight = ImageParams.imageHeight;
            GaussianFitter fitSys = new GaussianFitter(null);
            int hw = (int)(2.0*psmParameters.fixedSigmaVal + 1.5);
            LowLevelSD spotDetector = new LowLevelSD(pixels,
                                                     hw,
                                                     Top,
                                                     Left,
                                                     Bottom,
                                                     Right);
            int imAtSize = imageWidth*imageHeight;
            byte[] spotsArray = new byte [imAtSize]; // image with detected spots 1 / 0
            spotDetector.detectSpotPixels(spotsArray, false);  // the spots array mark the possible center of Gaussian in the given pixels array.
            
            int currentPoint = 0, skipped = 0;
            // Keeps the scanned pixels at least two pixels from every image edge; bottom and right
            // are exclusive in the loops below.
            int top = Top; if(top < 2) top = 2;
            int bottom = Bottom; if(bottom > (imageHeight - 2)) bottom = imageHeight - 2;
            int left = Left; if(left < 2) left = 2;
            int right = Right; if(right > (imageWidth - 2)) right = imageWidth - 2;
            if(verbose) IJ.log("" + RegionName + " MinIntensity = " + MinIntensity);
            // ii indexes (left, yLine) and endOfline indexes (right, yLine); both move down one
            // row per line, so pos-ii+left is the x of pos. With width 512, top 2 and left 10, ii
            // is 1034, and pos 1040 gives x = 16.
            int ii = top * imageWidth + left;
            int endOfline = top * imageWidth + right;
           
            // On the initial frame the T and B lists are reset, those of region 0 for regionId 0
            // and the region 1 lists for any other id.
            if(regionId == 0){
                if(frameId == initialFrame){
                    the0TList.setZeroSpots();
                    the0BList.setZeroSpots();
                }
            }
            else {
                if(frameId == initialFrame){
                    the1TList.setZeroSpots();
                    the1BList.setZeroSpots();
                }
            }
           
            for(int yLine = top; yLine < bottom; yLine++){ 
                boolean processLine = false;
                // The debug window covers the three rows around debugSpot.y, and below the three
                // columns around debugSpot.x.
                if(debugSpot != null && yLine <= (debugSpot.y + 1) && yLine >= (debugSpot.y - 1) )
                    processLine = true;
                
                for(int pos = ii; pos < endOfline; pos++) {
                    if(spotsArray[pos] > 0) {  // spotsArray[pos] is positive for a spot candidate
                        float[] mPar = fitSys.fitGaussian(pixels, pos-ii+left, yLine); 
                        int xPos = pos-ii+left;
                        if(processLine && xPos <= (debugSpot.x + 1) && xPos >= (debugSpot.x - 1)){
                            String nextSpotStr = " GF," + frameId + "," + (pixels[pos]&0xffff) + "," + Arrays.toString(mPar) + "\n";
                            psmParameters.spotDebugString += nextSpotStr;
                        }
                        boolean printed = false;
                        // Fits with non-positive amplitude are counted as skipped and stored
                        // nowhere.
                        if(mPar[3] > 0){ // mPar[3] == amplitude, mPar[4] == residual error, mPar[5] == integral error
                            // Drift is subtracted before storing, so every list receives corrected
                            // coordinates.
                            mPar[0] -= driftCorrX;
                            mPar[1] -= driftCorrY;
                            if(regionId == 0){
                                the0TList.addSpot(frameId, mPar);
                                // The T list receives every accepted fit, but the B list only
                                // those whose mPar[5] exceeds MinIntensity.
                                if(mPar[5] > MinIntensity) 
                                    the0BList.addSpot(frameId, mPar);
                            }
                            else {
                                the1TList.addSpot(frameId, mPar);
                                if(mPar[5] > MinIntensity)
                                    the1BList.addSpot(frameId, mPar);
                            }
                            theGList.addSpot(frameId, mPar);
                            // The id is read right after addSpot, so it refers to the fit just
                            // added.
                            spotIdList.add(theGList.getLastSpotId());
                            if(verbose || (! printed && printTheTrace)){
                                String str = "GF," + frameId + "," + (pixels[0]&0xffff) + "," + theGList.getLastSpot().getSpotData();
                                IJ.log(str);
                                IJ.log("fitting results: " + mPar[0] + ", " + mPar[1] + ", " +mPar[2] + ", " + mPar[3] + ", " + mPar[4] + ", " + mPar[5]);
                            }
                            currentPoint++;
                        
                        }
                        else
                            skipped++;
                        
                    }
                }
                ii += imageWidth;
                endOfline += imageWidth;
            }
            // Only accepted fits are counted; skipped candidates are not recorded.
            numOfSpotVec[frameId] = currentPoint;
            return ;
        }    // buildGaussianList
        
        // getters
        public Region getRegionCoords() {
            // Arguments are passed in top, left, right, bottom order.
            return new Region(Top,Left,Right,Bottom);
        }
        public int getWidth() {
            // Plain differences with no +1, so Left=0 and Right=256 give a width of 256.
            return Right - Left;
        }
        public int getHeight() {
            return Bottom - Top;
        }
        public int getArea() {
            return getWidth()*getHeight();
        }
        public int getNumOfTraces() {
            // TL is created by compileTraces; the trace getters need it to have run.
            return TL.getNumOfTraces();
        }
        public int getNumOfTestedTraces() {
            return TL.getNumOfTestedTraces();
        }
        public int getNumOfMarkedTraces() {
            return markedTraces.size();
        }
        public boolean isDonor() {
            return DonorAcceptor.contains("Donor");
        }
        public boolean isAcceptor() {
            return DonorAcceptor.contains("Acceptor");
        }
        public double getMinFret() {
            return MinFret;
        }
        public double getMinSumIntensities() {
            return minSumIntensities;
        }
        /**
         * Returns a new array: [rotation, translation x, translation y].
         */
        public double [] getExpectedRegistration() {
            double [] dd = new double [3];
            dd[0] = ExpectedRotation;
            dd[1] = expectedTranslationX;
            dd[2] = expectedTranslationY;
            return dd;
        }
        public boolean getComputeRotation() {
            return computeRotation;
        }
        public double getDiagonal() {
            double d1 = getWidth();
            double d2 = getHeight();
            // For example, 300 by 400 gives 500.
            return Math.sqrt(d1*d1+d2*d2);
        }
        public Vector<Integer> getDetectedSpotIds() {
            // Returns the live vector, so changes made by the caller affect this region.
            return spotIdList;
        }
        public Vector<TraceData> getCompiledTraces() {
            return TL.getTraces();
        }
        public double [][] getTraceCoordinates() {
            return TL.getTracesCoordinates();
        }
        public double [] getRegionCenter() {  // return the center of this region in the original image 
            double [] dd = new double[2];
            // Left=0 and Right=255 give x = 127.5.
            dd[0] = (Left + Right) / 2.0;
            dd[1] = (Top + Bottom ) / 2.0;
            return dd;
        }
        /**
         * Estimates pixel noise from the whole frame and fits with a GaussianFitter that uses
         * sFinder. Only marked traces whose isInside is true get a fit attempt for frameIdx.
         * frameIdx must be one-based when drift correction is set.
         */
        public void addMissingGaussiansToMarkedTraces(short [ ] pixels, int frameIdx) {
            int sigma = computeStdev(pixels);
            GaussianFitter fitSys = new GaussianFitter(sFinder);
            double driftCorrX = 0.0, driftCorrY = 0.0;
            if(driftCorrectionX != null){
                driftCorrX = driftCorrectionX[frameIdx-1];  // note: frameIdx is one based, driftCorrectionX is zero based
                driftCorrY = driftCorrectionY[frameIdx-1];
            }
            Iterator <TraceData>  traceIter = markedTraces.iterator();
            while(traceIter.hasNext()){
                TraceData t = traceIter.next();
                if(t.isInside())
                    t.addMissingGaussian(pixels, frameIdx, driftCorrX, driftCorrY, fitSys, sigma);
            }
	}
        
        public void findSigma(){
            // A negative result is treated as failure and logged.
            double s = sFinder.findSigma(0.7, 1.5, 10, false);
            if(s < 0.0)
                IJ.log("Cannot compute Sigma in region \""+ RegionName +"\"");
            else
                IJ.log("Sigma in region \""+ RegionName +"\" = " + s);
            
            // Warns when either sigma exceeds the other by more than 30%: with a fixed value of
            // 1.0, a found 1.4 warns and 1.2 does not.
            if(s >= 0.0 && (s > 1.3*psmParameters.fixedSigmaVal || psmParameters.fixedSigmaVal > s*1.3))
                IJ.log("WARNING: best sigma significantly different than presumed sigma, " + s +" : " + psmParameters.fixedSigmaVal);
        }
         
        /**
         * Frames outside numOfSpotVec report "0" instead of throwing.
         */
        public  String getNumOfSpots(int frameId) {
            String answer = "0";
            if(frameId < numOfSpotVec.length)
                answer =  "" +  numOfSpotVec[frameId];
            return answer;
        }
        public void printCompiledTraces(PrintWriter outPut) {
            // Header row, followed by one row per trace written by TL.
            outPut.println("cX,cY,initialFrame");
            TL.printCompiledTraces(outPut);
        }
        public void logRegionDesign() {
            String str = "Region Name =" + RegionName + "\n";
            str += "donor acceptor: " + DonorAcceptor + "\n";
            str += "regionId = " + regionId + "\n";
            str += "geometry (t-l-b-r) : " + Top + ", "+ Left + ", " + Bottom + ", " + Right + "\n";
            str += "Min Intensity = " + MinIntensity + "\n";
            str += "MinFret = " + MinFret + "\n";
            str += "minSumIntensities = " + minSumIntensities + "\n";
            str += "Expected Rotation=" + ExpectedRotation + "\n";
            str += "compute rotation =" + computeRotation + "\n";
            str += "initial frames =" + initialFrames + "\n";
            // The expected translation is not included in this log.
            zLog.getInstance().log(str);
        }
        /**
         * Runs over the whole array in linear order, so pairs can span a row end. The result is
         * the sample standard deviation, truncated to int. With fewer than four pixels the divisor
         * is zero or negative, so NaN results and the cast gives 0.
         */
        private int computeStdev(short[] pixels) { 
            // standard deviation of the differences between pixels two positions apart
            double count = 0.0, sx = 0.0, sxx = 0.0;
            int val, n = pixels.length - 2;

            for(int pos = 0; pos < n; ++pos) {
                 val = (pixels[pos]&0xffff) - (pixels[pos+2]&0xffff);
                 count += 1.0;
                 sx += val;
                 sxx += (double)val * val;
            }
            double sigma = Math.sqrt( (sxx  - sx*sx / count) / (count - 1) ) ;
            return (int)sigma;
            
        }
        /**
         * Builds a histogram of the central half of the region (a quarter of the width and height
         * trimmed from each side) and slides a three-bin window over it. It returns the bin index
         * recorded with the largest window sum, times 64.
         */
        private int computeBackground(short[] pixels) {
                int top = Top, left = Left, bottom = Bottom, right = Right;
                int width = right - left;
                int height = bottom - top;
                int area = width * height;
                int mh = 1<<10; // number of histogram bins
                int binWidth = 1 << (16 - 10); // width of bin is 2^16/2^10 = 64
                int maxBin = 0;
                int maxSum = 0;
                int sum,yy,xx,ii,j;
                int[] histogram = new int[mh];
                int imageWidth = ImageParams.imageWidth;
                int centralBottom = bottom - height / 4;
                int centralTop = top + height / 4;
                int centralRight = right - width / 4;
                int centralLeft = left + width / 4;
                int median = 0;
                int minimum = 0;
                int k = 3;
                int p0;

                for(yy = centralTop; yy < centralBottom; yy++) {
                  ii = yy*imageWidth;
                  for(xx = centralLeft; xx < centralRight; xx++) {
                    p0 = pixels[ii+xx]&(0xffff);
                    // Shifting right by 6 gives the 64-wide bin, so value 1000 falls in bin 15.
                    ++histogram[p0>>6];
                  }
                }
                median = area/4;
                int cumSum = histogram[0] + histogram[1];
                sum = cumSum + histogram[2]; // sum over a window of k bins
                maxSum = sum;
                maxBin = 1;
                for(j = k; j<(histogram.length - 1); ++j) {
                  cumSum += histogram[j];
                  // minimum becomes the first bin where the running count exceeds area/4, which is
                  // about half of the central pixel count.
                  if(cumSum > median && minimum == 0) {
                    minimum = j;
                  }
                  if(sum>maxSum) {
                    maxSum = sum;
                    maxBin = j;
                  }
                  sum += histogram[j] - histogram[j-k];
                }

                int bgValue = (maxBin * binWidth);
                int medianValue = (minimum * binWidth);
                return bgValue;
        }
        
        /**
         * Previous frame's pixels, holding only the central part of the region; it is allocated at
         * full-frame size so image indexes can be used directly.
         */
        short [] lastPixels;
        /**
         * The first call only stores the central pixels. Each later call histograms the absolute
         * change from the previous frame. For p0=5000 and p1=4700, delta 300 gives column 18 and
         * row 5000>>8 = 19. Changes of 4096 or more go to column 255.
         */
        private void computePixelNoise(short[] pixels) {
             if(noiseHistogram == null)
                 noiseHistogram = new int [256][256];
             
             int top = Top, left = Left, bottom = Bottom, right = Right;
             int width = right - left;
             int height = bottom - top;
           
             int centralBottom = bottom - height / 4;
             int centralTop = top + height / 4;
             int centralRight = right - width / 4;
             int centralLeft = left + width / 4;
             
             int imageWidth = ImageParams.imageWidth;
             int yy, ii, xx;
                
             if(lastPixels == null){
                lastPixels = new short [pixels.length];
                for(yy = centralTop; yy < centralBottom; yy++) {
                      ii = yy*imageWidth;
                      for(xx = centralLeft; xx < centralRight; xx++) {
                          lastPixels[ii+xx] = pixels[ii+xx];
                      }
                 }
             }
             else {
                 int p0, p1; 
                 for(yy = centralTop; yy < centralBottom; yy++) {
                    ii = yy*imageWidth;
                    for(xx = centralLeft; xx < centralRight; xx++) {
                        p0 = pixels[ii+xx]&(0xffff);
                        p1 = lastPixels[ii+xx]&(0xffff);
                        lastPixels[ii+xx] = pixels[ii+xx];
                        int delta = p0 - p1;
                        if(delta < 0)
                            delta = -delta; 
                        int deltaII = delta>>4;
                        if(deltaII >= 256){
                            int refII = p0>>8;
                            noiseHistogram[refII][255]++;
                        }
                        else {
                            int refII = p0>>8;
                            noiseHistogram[refII][deltaII]++;
                        }
                        
                    }
                }
             }
      }    // computePixelNoise
      /**
       * For each 256-wide intensity row it logs the row's lower pixel value, its count and the
       * median difference. The median is the first column where the running count exceeds half the
       * row total, times 16. Empty rows report a difference of 0.
       */
      private void logNoiseHistogram() {
            int rows = noiseHistogram.length;
            int cols = noiseHistogram[0].length;          
            for(int ii = 0; ii < rows; ii += 1){
                int sum = 0, sum0 = 0, jj = 0;
                for(jj = 0; jj < cols; ++jj)
                    sum += noiseHistogram[ii][jj];
                sum0 = sum / 2;
                jj = 0;
                if(sum > 0){
                    int cumSum = 0;
                    for(; jj < cols; ++jj){
                        cumSum += noiseHistogram[ii][jj];
                        if(cumSum > sum0)
                            break;
                    }
                }
                IJ.log("" + (ii<<8) + ", " + sum +  ", " + (jj<<4));
            }
      } // logNoiseHistogram
      /**
       * Copies both arrays so later changes by the caller do not affect this region. It can be set
       * only once: a second call logs an error and keeps the first values. y must be at least as
       * long as x, and the arrays are indexed by frame id minus one.
       */
      public void setDriftCorrection(double [] x, double [] y){
          if(driftCorrectionX != null || driftCorrectionY != null){
               IJ.log("ERROR: drift correction should be null at this point");
               return;
          }
          else {
              int vecSize = x.length;
              driftCorrectionX = new double [vecSize];
              for(int ii = 0; ii < vecSize; ++ii)
                  driftCorrectionX [ii] = x[ii];
              driftCorrectionY = new double [vecSize];
              for(int ii = 0; ii < vecSize; ++ii)
                  driftCorrectionY [ii] = y[ii];   
          }
      }
} // class PsmRegion
