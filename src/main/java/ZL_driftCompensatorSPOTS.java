/*
 * Estimates lateral drift in 16-bit TIFF stacks by locating bright spots in sampled frames, then
 * writes a drift-compensated copy of each stack. After a dialog for the ALEX flag and the frame
 * interval, every TIFF found under a chosen directory is analysed: spots in one frame are matched
 * against spots `frameInterval` frames later, and the most agreed-upon displacement, divided by
 * the interval, becomes a per-frame shift. computeCorrection turns these sparse shifts into a full
 * table of zero-mean corrections, which is saved as CSV and applied to every frame by separable
 * cubic resampling while the file is reread and written out. The fields are shared state set by
 * run and listFiles and read by the per-file methods, so per-file work must follow the dialog and
 * the directory scan.
 */
import ij.IJ;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.PlugIn;

import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFileChooser;

public class ZL_driftCompensatorSPOTS implements PlugIn 
{ 
    /**
     * Frame count of the file currently being processed; analyzeFile sets it and resampleSequence
     * sets it again.
     */
    int numOfImages ;
    /**
     * When set, only the first half of the frames is measured, and the second half reuses the same
     * shift table in resampleSequence.
     */
    boolean isAlex ;
    /**
     * Number of paths stored by listFiles; run resets it to zero before the scan and uses it as
     * the loop bound.
     */
    int fileIndex;
    int frameInterval =5; //average over this many frames when doing drift compensation


    public void run(String arg) 
    { 
        if (IJ.versionLessThan("1.40"))
        {
            IJ.showMessage(" Error: IJ version too old");
            return;
        }

        //read user input 
        GenericDialog gd = new GenericDialog(" ALEX style ");
        gd.setSize(500, 50);
        Font font16 = new Font("ARIAL", Font.PLAIN, 16);
        gd.setFont(font16);
        gd.addMessage("ALEX style experiment?" );		

        gd.addCheckbox("Yes",  isAlex);
        gd.addNumericField("frame interval", 5, 0) ;               
        gd.showDialog();
        if (gd.wasCanceled()) 
        {
            return;
        }

        isAlex = gd.getNextBoolean() ;
        // Rounds the typed value to the nearest integer, e.g. 4.6 becomes 5; anything below 0.5
        // rounds to 0 and is rejected below.
        frameInterval = (int) (0.5+ gd.getNextNumber());
        if (frameInterval < 1)
        {
            IJ.showMessage(" Error: the frame interval should be at least 1");
            return;
        }



        JFileChooser fc = new JFileChooser(); 
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) 
            return; 

        File dir  = fc.getSelectedFile();
        // Holds at most 1000 paths; listFiles skips further files once the array is full.
        String[] fileList = new String[1000];
        fileIndex = 0;
        listFiles(dir, fileList);

        for (int i=0;i<fileIndex; i++)
        {
            String filePath = fileList[i];
            // Splits on the last backslash; the directory part keeps its trailing separator
            // because later code joins directory and name directly. Without a backslash cutInd is
            // -1, giving an empty directory and the whole path as the name.
            int cutInd = filePath.lastIndexOf("\\");

            String fileDir = filePath.substring(0 , cutInd+1);
            String fileName = filePath.substring(cutInd+1);

            analyzeFile(fileDir, fileName);
        }

        IJ.showStatus("finished");
    }






    /**
     * Frames are read strictly in order: frame 0 gives the reference spots, then each pass of the
     * inner loop reads `period` more frames and keeps only the last. With period 5 the first pass
     * reads frames 1 to 5, leaves i at 6, and stores the frame 0 to frame 5 displacement divided
     * by 5 in shiftX[6]. Later entries land at 11, 16 and so on, the spacing computeCorrection
     * expects. A final block that reaches resNumOfImages is read but not measured. Displacements
     * are earlier minus later spot positions.
     */
    private void analyzeFile(String dirName, String fileName)
    {
        short[] currFrame;	
        int period = frameInterval;

        IJ.log("file:"+fileName);

        ZTiffOpener opener = new ZTiffOpener(dirName, fileName) ;
        if (!opener.fileIsReadyToRead())
        {
            IJ.log("canot read file " + dirName +"/" + fileName);
            return;
        }

        int imageW = opener.getWidth();
        int imageH = opener.getHeight();
        numOfImages = opener.getNumOfFrames();

        int resNumOfImages = numOfImages;
        // Integer division, e.g. 101 frames give a 50-entry shift table in ALEX mode.
        if (isAlex) resNumOfImages /= 2;


        ImageParams imageParams = ImageParams.getInstance();
        imageParams.setParams(dirName,  fileName,  imageW,  imageH,  numOfImages);   

        // Index 0 and the entries between measured indices stay zero until computeCorrection fills
        // them.
        double[] shiftX = new double[resNumOfImages];
        double[] shiftY = new double[resNumOfImages];


        currFrame = opener.getNextFrame();
        if (currFrame== null)
        {
            IJ.log("could not get frame 0, goodbye "  );
            return;
        }

        Region interiorRegion = new Region(5,5, imageH-5, imageW-5);//exclude a 5 pixel border from fitting

        Vector<double[]> frame1Spots = getSpots(currFrame, imageW,  imageH, interiorRegion) ;

        for (int i=1; i < resNumOfImages; )
        {

            currFrame = null;
            // i advances together with j, so after this loop i already points one past the last
            // frame read; a failed read leaves currFrame null and ends the analysis.
            for (int j=0;  j<period && (i<resNumOfImages) ;j++, i++)
            {
                currFrame = opener.getNextFrame();
                if (currFrame== null)
                {
                    IJ.log("could not get frame " + i +", goodbye "  );
                    break;
                }
            }
            if (currFrame== null) break;

            // If the block ran into the end of the range, no shift is measured for it and the
            // outer loop ends.
            if (i<resNumOfImages)
            {
                int frameNumber = i;
                Vector<double[]> frame2Spots = getSpots(currFrame, imageW,  imageH, interiorRegion);
                IJ.showProgress(frameNumber/(double)resNumOfImages );
                IJ.showStatus( " file: " + fileName + " computing shift: " + i + "/" + numOfImages);

                double[] vec = findShift(frame1Spots, frame2Spots);

                if (vec[0]< -1000)
                {
                    IJ.log("bad shift, = " + vec[0] + "  goodbye") ;
                    return;
                }
                // Converts the displacement over the gap into a per-frame value, e.g. a 2.5 pixel
                // move over period 5 stores 0.5.
                shiftX[i]= vec[0]/period;
                shiftY[i]= vec[1]/period;

                // The later frame becomes the new reference, so each measurement compares
                // consecutive sampled frames rather than frame 0.
                frame1Spots = frame2Spots;	
            }

        }
        // computeCorrection rewrites both arrays in place into corrections, so the CSV and the
        // resampling both receive corrected values.
        computeCorrection(shiftX, shiftY, period);
        printDriftCorrection( dirName,  fileName, shiftX, shiftY);

        resampleSequence(dirName,fileName, shiftX, shiftY, resNumOfImages);
        IJ.showProgress(1.0);
        IJ.showStatus( " done "); 
    }

    /**
     * Returns x,y pairs taken from stats[0] and stats[1] of a Gaussian fit at each pixel that
     * LowLevelSD's detectSpotPixels leaves positive in toDetect. A fit is kept only when stats[3]
     * is positive and stats[5] exceeds the frame threshold from getMinIntensity.
     */
    private Vector<double[]> getSpots(short[] currFrame, int imageW, int imageH, Region region)
    {
        Vector<double[]> spot1Vec = new Vector<double[]>();

        int min = getMinIntensity(currFrame, imageW); 
        GaussianFitter gf = new GaussianFitter(null);

        LowLevelSD  lowDet =  new LowLevelSD(currFrame,3, region.top,region.left, region.bottom,region.right);

        byte[] toDetect = new byte[imageW*imageH];
        lowDet.detectSpotPixels(toDetect, false) ;	

        // Keeps the scan at least two pixels from every image edge, whatever the region allows.
        int minShift = 2;
        int itop = region.top;
        if (itop < minShift) itop = minShift;

        int ibottom = region.bottom;
        if (ibottom > imageH-minShift) ibottom = imageH -minShift;

        int ileft = region.left;
        if (ileft < minShift) ileft = minShift;

        int iright = region.right; 
        if (iright > imageW -minShift) iright = imageW -minShift;

        // Flat indices of the first and one-past-last scanned pixel in row itop; both advance by
        // one row per outer iteration.
        int start = itop*imageW+ileft;
        int end = itop*imageW+iright;

        //detect spot candidates

        for (int ih=itop;ih < ibottom;ih++)
        {
            for (int i=start;i < end;i++)
            {
                if (toDetect[i]<= 0) continue;


                // i-end+iright recovers the column: with imageW 100, iright 95 and row 7, end is
                // 795, so flat index 715 gives column 15.
                float[] stats= gf.fitGaussian(currFrame, i-end+iright, ih);

                if (stats[3] > 0.0f  && stats[5]>min  )
                {
                    //spot not at the edge.  candidate
                    double[] xyPos = new double[2];
                    xyPos[0]= stats[0];
                    xyPos[1]= stats[1];
                    spot1Vec.add(xyPos);

                }
            }

            start +=imageW;
            end +=imageW;
        }
        return spot1Vec;


    }




    /**
     * Opens the file afresh at frame 0 and writes every frame, shifted by its correction, to a
     * 16-bit TIFF named by appending "resampled.tif" to the full input name. The header comes
     * first, then one image per frame, then the trailer with the frame count. half is the length
     * of the shift table; an IOException is reported and the stream closed.
     */
    private void resampleSequence(String dirName, String fileName, double[] shiftX, double[] shiftY, int half)
    {
        ZTiffOpener opener = new ZTiffOpener(dirName, fileName) ;
        if (!opener.fileIsReadyToRead())
        {
            IJ.log("canot read file " + dirName +"/" + fileName);
            return;
        }

        int imageW = opener.getWidth();
        int imageH = opener.getHeight();
        numOfImages = opener.getNumOfFrames();

        FileInfo fI = new FileInfo();
        fI.nImages = numOfImages;
        fI.width = imageW;
        fI.height= imageH;
        fI.fileType = FileInfo.GRAY16_UNSIGNED;//2; //16 bit


        DataOutputStream out = null;
        try 
        {
            ZTiffEncoder encoder = new ZTiffEncoder(fI);
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dirName+fileName + "resampled.tif")));            
            encoder.writeTiffHeader(out);

            short[] currImage = null;
            int frameNumber = 0;
            for (int i=0;i<numOfImages;frameNumber++, i++)
            {
                currImage = opener.getNextFrame();

                IJ.showProgress(frameNumber/(double)numOfImages );
                IJ.showStatus( " resampling: " + i + "/" + (numOfImages-1));

                if (currImage== null)
                {
                    IJ.log("could not get frame " + i +", goodbye "  );
                    break;
                }
                int imgOnset  = i; 
                // Without ALEX, half equals the frame count, so this never applies.
                if (imgOnset >= half) imgOnset -= half; //frames past the shift table reuse it from the start

                resampleImage(currImage,  shiftX[imgOnset], shiftY[imgOnset], imageW, imageH) ;

                encoder.write16BitImage(currImage);  
            }

            encoder.writeTrailer(numOfImages);
            out.close();	

        } catch (IOException e) {
            showErrorMessage(e);
            try { if (out != null) out.close(); } catch (IOException e2) {}
        }
    }

    /**
     * Shifts one frame in place so output pixel (x,y) takes the input value near (x+shiftX,
     * y+shiftY): a horizontal pass into xResampled, then a vertical pass back into image. Pixels
     * the horizontal pass never reaches stay zero, while rows the vertical pass skips keep their
     * input values.
     */
    private void resampleImage(short[] image, double shiftX, double shiftY, int imageW, int imageH) 
    {
        short[] xResampled = new short[image.length]; //horizontally resampled image

        int leftNewFramePixels;
        int leftOldFramePixels;
        double propVertSkip;

        int topNewFramePixels ;
        int topOldFramePixels;
        double propHorizSkip;


        // Splits each shift into an integer offset and a fraction in [0,1): 2.3 skips 2 source
        // pixels with fraction 0.3, while -2.3 starts the output 3 pixels in (floor is -3) with
        // fraction 0.7.
        if (shiftX > 0)
        {
            leftNewFramePixels = 0;
            leftOldFramePixels = (int) Math.floor(shiftX);	
            propHorizSkip = shiftX - leftOldFramePixels;
        }
        else 
        {

            leftOldFramePixels = 0;
            leftNewFramePixels = ((int) - Math.floor(shiftX)) ;	
            propHorizSkip = shiftX + leftNewFramePixels;
        }


        if (shiftY > 0)
        {
            topNewFramePixels = 0;
            topOldFramePixels = (int) Math.floor(shiftY);	
            propVertSkip = shiftY - topOldFramePixels;
        }
        else 
        {

            topOldFramePixels = 0;
            topNewFramePixels = ((int) - Math.floor(shiftY)) ;	
            propVertSkip = shiftY + topNewFramePixels;

        }

        // Both equal the width; they bound the source and destination indices in the horizontal
        // loop.
        int rightInd = imageW;
        int originalRightInd = imageW;

        //cubicInterpolation
        double[] intCoeff= getResamplingCoefficients(propHorizSkip);
        // Coefficients become 10-bit fixed point (scaled by 1024) so the pixel loops run in
        // integers; the added 0.5 shifts each value before rounding.
        int a0 = (int) (Math.round(intCoeff[0]*1024+0.5));
        int a1 = (int) (Math.round(intCoeff[1]*1024+0.5));
        int a2 = (int) (Math.round(intCoeff[2]*1024+0.5));
        int a3 = (int) (Math.round(intCoeff[3]*1024+0.5));

        //horizontally resampling
        int[] line = new int[imageW+imageH]; //larger than max length
        int rowOffset ;
        int column;
        int i ;
        int i2;
        int newPos;
        int sum;


        for (int h=0;h<imageH;h++)
        {
            rowOffset = h*imageW;

            for (column=0; column < imageW; column++)
            {
                // Masking with 0xffff reads the stored shorts as unsigned 0..65535.
                line[column]= 0xffff & image[rowOffset+column];
            }

            //left border
            xResampled[rowOffset+leftNewFramePixels] = (short) ((1-propHorizSkip)*line[leftOldFramePixels] + 
                propHorizSkip*line[leftOldFramePixels+1]);

            // Destination column i2 takes source position i plus the fraction from samples
            // i-1..i+2; the loop stops when i+2 leaves the row or i2 reaches the last column.
            for (i=leftOldFramePixels+1, i2=leftNewFramePixels+1; ((i+2 < rightInd ) && (i2+1<originalRightInd)); i++,i2++)
            {
                newPos = rowOffset+i2;

                sum = a0*line[i-1]+ a1*line[i] + a2*line[i+1]  + a3*line[i+2]; //10-bit fixed point coefficients

                // 67106816 is 65534*1024, so larger sums saturate to the short -1, which reads as
                // 0xFFFF unsigned.
                if (sum< 0) xResampled[newPos] = 0;  //ringing
                else if (sum >  67106816) xResampled[newPos] = -1; //ringing
                else xResampled[newPos] = (short) (sum  >> 10);
            }
            //right border
            xResampled[rowOffset+i2] = (short) ((1-propHorizSkip)*line[i] + 
                propHorizSkip*line[i+1]);                	
        }


        //vertical resampling
        intCoeff= getResamplingCoefficients(propVertSkip);
        a0 = (int) (Math.round(intCoeff[0]*1024+0.5));
        a1 = (int) (Math.round(intCoeff[1]*1024+0.5));
        a2 = (int) (Math.round(intCoeff[2]*1024+0.5));
        a3 = (int) (Math.round(intCoeff[3]*1024+0.5));

        int j;

        int row;
        // Destination row j takes source row i plus the fraction; for each column, the whole
        // column of xResampled is reloaded into line before the four taps are applied.
        for (i=topOldFramePixels+1,j=topNewFramePixels+1; i+2<imageH  && j < imageH;i++,j++)
        {
            rowOffset= j*imageW;

            for (column=0; column < imageW; column++)
            {
                newPos = column; 	
                for (row =0; row < imageH; newPos+=imageW, row++) //filling line with i_column
                    line[row]= 0xffff & xResampled[newPos];  //unsign image

                sum = a0*line[i-1]+ a1*line[i] + a2*line[i+1]  + a3*line[i+2]; //back to 2-byte precision

                if (sum< 0)
                    image[rowOffset+column] = 0; //ringing
                else if (sum >  67106816) 
                    image[rowOffset+column] = -1; //ringing
                else
                {
                    image[rowOffset+column] = (short) (sum >> 10);
                }
            }
        }
    }


    /**
     * Shows at most the first 100 characters of the exception message in an ImageJ error dialog.
     */
    void showErrorMessage(IOException e) 
    {
        String msg = e.getMessage();
        if (msg.length()>100)
            msg = msg.substring(0,100);
        IJ.error("FileSaver", "An error occured writing the file.\n \n"+msg);
    }


    /**
     * Input holds per-frame shifts measured at indices 1+k*interval. Gaps are filled by linear
     * interpolation, the last measurement is copied forward, a running sum gives each frame's
     * displacement, and average minus displacement gives zero-mean corrections. Example: per-frame
     * shifts [0,1,1,1] sum to [0,1,2,3], the mean is 6/4 = 1.5, and the corrections are
     * [1.5,0.5,-0.5,-1.5].
     */
    private void computeCorrection(double[] shiftX, double[] shiftY, int interval)
    {
        //linear interpolation for first corrections
        if (1 + interval < shiftX.length) //frames 1 .. interval carry the first measured shift
        {
            // Frame 1 has no measurement of its own, so it takes the first measured value and the
            // first segment is flat.
            shiftX[1] = shiftX[1 + interval];
            shiftY[1] = shiftY[1 + interval];
        }
        int i=1; 
        while (i < shiftX.length)
        {
            int ind2 = i + interval;
            // E.g. length 20 and interval 5: segments 1-6, 6-11 and 11-16 are interpolated, i=16
            // gives ind2 21 and stops, and entries 17-19 copy entry 16 below.
            if (ind2 >= shiftX.length-1) break;
            
            for (int j=i+1; j < ind2;j++)
            {
                // a runs from 1/interval to (interval-1)/interval, so segment ends keep their
                // measured values.
                float a = (float) (j-i)/interval;
                shiftX[j] = a * shiftX[ind2] + (1-a)* shiftX[i];
                shiftY[j] = a * shiftY[ind2] + (1-a)* shiftY[i];
            }
            
            i+=interval;
        }

        for (int j=i+1; j < shiftX.length ;j++)
        {
            shiftX[j] = shiftX[j-1];
            shiftY[j] = shiftY[j-1];
        }

        //converting displacements to corrections
        double avX=0,avY=0;

        // The running sum turns per-frame shifts into each frame's displacement relative to frame
        // 0, whose entry stays zero.
        for (i=1; i < shiftX.length  ;i++)
        {
            shiftX[i] += shiftX[i-1];
            shiftY[i] += shiftY[i-1];
            avX += shiftX[i];
            avY += shiftY[i];
        }

        //resetting general displacement to zero 
        avX/= shiftX.length;
        avY/= shiftY.length;

        for (i=0; i < shiftX.length  ;i++)
        {
            shiftX[i] = avX - shiftX[i]; //reverse the direction for resampling
            shiftY[i] = avY - shiftY[i];
        }

    }


    //find shift that most common and which dominates difSets of spot pairs
    private double[] findShift(Vector<double[]> spot1Vec, Vector<double[]> spot2Vec)
    {
        double[] shifts = new double[2];
        double maxShift = 1;
        Vector<Double> difVecX = new Vector<Double>();
        Vector<Double> difVecY = new Vector<Double>();

        for (int i=0; i< spot1Vec.size(); i++)
        {
            double [] spotI = spot1Vec.get(i);
            for (int j=0; j< spot2Vec.size(); j++)
            {
                double difX;
                double difY;
                double[] spotJ = spot2Vec.get(j);

                difX = spotI[0] - spotJ[0];
                difY = spotI[1] - spotJ[1];
                if ((difX < maxShift) && (difX > -maxShift))
                if  ((difY < maxShift) && (difY > -maxShift))
                {
                    difVecX.add(difX);
                    difVecY.add(difY);
                }
            }
        }

        IJ.log("spot1= " + spot1Vec.size() + " spot2= " + spot2Vec.size() + " difVecSize = " + difVecX.size());

        if (difVecX.size() < 1)
        {
            return shifts;
        }


        double avError = 0.1;
        int vecSize  = difVecX.size();
        int[] vote = new int[vecSize];


        //counting votes for each shift vectors - how many other shift vectors it agrees with
        for (int i=0; i< vecSize ; i++)
            for (int j=i+1; j< vecSize ; j++)
            {
                double dif = difVecX.get(i) - difVecX.get(j);
                if (dif > avError) continue;
                if (dif < -avError) continue;

                dif = difVecY.get(i) - difVecY.get(j);
                if (dif > avError) continue;
                if (dif < -avError) continue;

                vote[i]++;
                vote[j]++;
            }

        //finding vector with the max votes

        int maxVal =0;
        int maxInd = 0;
        for (int i=0; i< vecSize ; i++)
        {
            if (vote[i] > maxVal)
            {
                maxVal = vote[i];
                maxInd = i;
            }
        }

        shifts[0] = difVecX.get(maxInd);
        shifts[1] = difVecY.get(maxInd);
        return shifts;
    }




    //intensity above which the brightest 1% (at least 1000) of pixels lie
    private int getMinIntensity(short[] in, int w)
    {
        int len = in.length;

        //histogram
        int[] hist = new int[1024];
        int intBound = w + 1;
        int fillPercent = len/100;
        if (fillPercent < 1000) fillPercent = 1000;
        for (int i=intBound + 1; i< len - intBound -1 ; i++)
        {
            hist[(in[i] &  0xffff)>>7] +=1; 
        }

        int indThresh = -1;
        int cumSignal = 0;
        for (int i=hist.length-1; i >=0 ; i--)
        {
            cumSignal += hist[i];
            if (cumSignal > fillPercent) 
            {
                indThresh = i;
                break;
            }

        }

        indThresh<<=7;
                       		
        if (indThresh> 10000) indThresh = 10000;
                        
        if (indThresh< 1000) 
        {
            IJ.log("WARNING: computation threshold too low, = " +indThresh  + " should be at least 1000");
        }
        
        return indThresh;
    }	


    // Bi-cubic interpolation coefficients


    private double[] getResamplingCoefficients( double x)
    {
        double[] rCoeff = new double[4];

        assert (x >= 0 && x <=1) ;

        if (x < 0.001)
        {
            rCoeff[3] = 0;
            rCoeff[2] = 0;
            rCoeff[0] = 0;
            rCoeff[1]  = 1;
            return rCoeff;
        }
        if (x > 0.999)
        {
            rCoeff[3] = 0;
            rCoeff[1] = 0;
            rCoeff[0] = 0;
            rCoeff[2] = 1;
            return rCoeff;
        }

        double a = -0.5;


        double a3 = interpolationPolynomial2(a, 1 + x);
        double a1 = interpolationPolynomial1(a,  x);
        double a2 = interpolationPolynomial1(a,  1 - x);
        double a4 = interpolationPolynomial2(a,  2 - x);

        double na = 1/(a1 + a2 + a3 + a4);
        a1 =na * a1;
        a2 =na * a2;
        a3 =na * a3;
        a4 =na * a4;

        rCoeff[0] = a3;
        rCoeff[1] = a1;
        rCoeff[2] = a2;
        rCoeff[3] = a4;
        return rCoeff;
    }

    /**
     * Kernel for distances up to 1 pixel; it expands to (a+2)x^3-(a+3)x^2+1.
     */
    double interpolationPolynomial1(double a, double x)
    {
        return( ((a + 2)*x*x - x - 1)*(x-1));
    }

    /**
     * Kernel for distances between 1 and 2 pixels, zero at both ends.
     */
    double interpolationPolynomial2(double a, double x)
    {
        return(a*(x-1)*(x-2)*(x-2));
    }




    /**
     * Walks directories recursively, appending absolute paths ending in .tif, .tiff, .TIF or .TIFF
     * (mixed case is not matched) to fname at fileIndex, and dropping them once the array is full.
     */
    private void listFiles(File file, String[] fname)
    {		
        File[] files = file.listFiles(); 
        for (File afile:files)
        {
            String name = afile.getAbsolutePath();
            if (name.endsWith(".tif") ||  name.endsWith(".tiff") || name.endsWith(".TIF") || name.endsWith(".TIFF"))
            {
                if (fileIndex < fname.length)
                {
                    fname[fileIndex] = name;
                    fileIndex++;
                }
            }
            if (afile.isDirectory()) listFiles(afile, fname);
        }	
    }


    /**
     * Writes one CSV row per frame index holding the corrections used for resampling, to the input
     * path plus "-DriftCorrection.csv"; if the file cannot be opened, the error is logged and
     * nothing is written.
     */
    private void printDriftCorrection(String dirName, String fileName, double[] shiftX, double[] shiftY)
    {		
        PrintWriter printOut = null;
        String fileOut = dirName+fileName + "-DriftCorrection.csv";


        try 
        {
            printOut = new PrintWriter(new FileWriter(fileOut));
        }
        catch (IOException e) 
        {
            IJ.log("ERROR: Can't write file " + fileOut);
            return;
        }

        if (printOut == null)  
        {
            IJ.log("ERROR:  printOut = null, cannot write the spot numbers file  "+fileOut);
            return;
        }
        printOut.println("frameId, shiftX, shiftY ");

        for (int i=0; i < shiftX.length; i++)
        {
            printOut.println("" + i + ", " + shiftX[i] + ", " + shiftY[i]);
        }
        printOut.close();

    }




    /**
     * For 2-element entries, returns {meanX, sdX, meanY, sdY} using the n-1 sample deviation; the
     * vector must be non-empty, and a single entry makes the divisor zero.
     */
    private double[] getAvDev(Vector<double[]> vec)
    {
        int len = vec.get(0).length;
        if (len != 2)
        {
            IJ.log("ERROR = datalen should be 2 but is" +len);
            return null;
        }
        int numEvents = vec.size();
        double [] output = new double[len*2];

        int ind = 0;

        for (int ll=0; ll<len;ll++)
        {
            double sum=0;
            double sum2=0;
            Iterator<double[]> it  = vec.iterator();
            while (it.hasNext())
            {    			
                double[] stats = it.next();
                double val = stats[ll];
                sum+= val;
                sum2 += val*val;    			 		
            }

            double av = sum/numEvents;

            double sumsq = sum*sum/numEvents;
            // One-pass variance: (sum of squares minus sum squared over n) divided by n-1.
            double dev = Math.sqrt((sum2-sumsq)/(numEvents-1));

            output[ind++] = av;
            output[ind++] = dev;
        }
        return output;
    }



}
