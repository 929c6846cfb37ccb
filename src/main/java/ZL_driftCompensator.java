/*
 * Corrects slow image drift in every tiff stack under a chosen directory. After asking whether the
 * experiment is ALEX style and which directory to use, run collects tiff paths recursively. For
 * each stack, analyzeFile estimates the shift between each pair of consecutive frames from their
 * intensity gradients and turns those shifts into per-frame corrections relative to the mean
 * position. resampleSequence then reads the file again and writes every frame, moved by separable
 * cubic interpolation, to a 16-bit tiff beside the input. The fields numOfImages, isAlex and
 * fileIndex carry state between these steps.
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
import java.io.IOException;

import javax.swing.JFileChooser;

/** Estimates the drift between successive images of each tiff stack
in a directory tree and writes a resampled, drift compensated copy.
 */

public class ZL_driftCompensator implements PlugIn  {



    /**
     * Frame count of the file being processed. It is set in analyzeFile and again in
     * resampleSequence, and is used for progress display and the output header.
     */
    int numOfImages;
    /**
     * When true, shifts are estimated from the first half of the frames only, and the second half
     * reuses them by index. It also sets the checkbox's initial state.
     */
    boolean isAlex;



    public void run(String arg) {
        if (IJ.versionLessThan("1.40")) {
            IJ.showMessage(" Error: IJ version too old");
            return;
        }

        int i;

        GenericDialog gd=new GenericDialog(" ALEX style ");
        gd.setSize(500,50);
        gd.setFont(new Font("ARIAL",Font.PLAIN,16));
        gd.addMessage("ALEX style experiment?");
        gd.addCheckbox("Yes",isAlex);
        gd.showDialog();
        if (gd.wasCanceled())
            return;
        isAlex=gd.getNextBoolean();

        JFileChooser fc =new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int ret=fc.showOpenDialog(null);
        if (ret!=JFileChooser.APPROVE_OPTION)
            return;

        File root=fc.getSelectedFile();
        // Holds at most 1000 paths; listFiles stops adding once the array is full, and later tiffs
        // are skipped without notice.
        String[] fileList=new String[1000];
        // fileIndex is both the next free slot and the count read by the loop below, so it must be
        // zeroed before listing.
        fileIndex=0;
        listFiles(root,fileList);

        for (i=0;i<fileIndex;i++){
            String path=fileList[i];
            // dir keeps the trailing backslash so that dir+fname rebuilds the path. With no
            // backslash, sep is -1, dir is empty and fname is the whole path.
            int sep=path.lastIndexOf("\\");
            analyzeFile(path.substring(0,sep+1),path.substring(sep+1));
        }



        IJ.showStatus("finished");
    }

    private void analyzeFile(String dir,String fname) {

        int i;

        IJ.log(" file:"+fname);

        ZTiffOpener zto=new ZTiffOpener(dir,fname);
        if(!zto.fileIsReadyToRead()){
            IJ.log(" canot read file "+ dir+ "/" +fname);
            return;
        }
        int width=zto.getWidth();
        numOfImages=zto.getNumOfFrames();
        int half;
        if(isAlex){
            // For example, 101 frames give half = 50, so shifts are estimated over frames 0 to 49.
            half=numOfImages/2;
        }
        else
            half=numOfImages;

        // Entry 0 stays 0 because the first frame is the reference. Entry i holds the shift from
        // frame i-1 to frame i.
        double shiftX[]=new double[half];
        double shiftY[]=new double[half];
        short pixels1[]=zto.getNextFrame();

        // pixels1 = pixels2 at the end slides the pair forward one frame. A null frame ends the
        // loop and leaves the remaining shifts at 0.
        for(i=1;i<half;i++){
            short pixels2[]=zto.getNextFrame();
            IJ.showProgress(((double)i)/numOfImages);
            IJ.showStatus(" file: "+ fname +" computing shift: "+i +"/"+numOfImages);
            if(pixels1==null || pixels2==null){
                IJ.log(" could not get frame "+i+", goodbye ");
                break;
            }
            double[] vec=findShift(pixels1,pixels2,i,width);
            shiftX[i]=vec[0];
            shiftY[i]=vec[1];

            IJ.log(""+vec[0]+", "+vec[1]);
            pixels1=pixels2;
        }

        // Converts the incremental shifts in place into the correction to apply to each frame.
        computeCorrection(shiftX,shiftY,20);
        // The file is read through a new opener instead of the one this method has already
        // advanced.
        resampleSequence(dir,fname,shiftX,shiftY,half);
        IJ.showProgress(1.0);
        IJ.showStatus(" done ");
    }

    private void resampleSequence(String dir,String fname,double[]shiftX,double shiftY[],int half){
        int i;
        ZTiffOpener zto=new ZTiffOpener(dir,fname);
        if(!zto.fileIsReadyToRead()){
            IJ.log(" canot read file "+ dir+ "/" +fname);
            return;
        }
        int width=zto.getWidth();
        int height=zto.getHeight();
        numOfImages=zto.getNumOfFrames();

        FileInfo fi= new FileInfo();
        fi.nImages=numOfImages;
        fi.width=width;
        fi.height=height;
        fi.fileType=FileInfo.GRAY16_UNSIGNED;
        ZTiffEncoder fe=null;
        DataOutputStream ds=null;
        try{
            fe=new ZTiffEncoder(fi);
            ds=
                new DataOutputStream(
                                     new BufferedOutputStream(
                                                              new FileOutputStream(dir+fname+"resampled.tif")));
            fe.writeTiffHeader(ds);
            short[] pixels=null;
            for(i=0;i<numOfImages;i++){
                pixels=zto.getNextFrame();
                IJ.showProgress(((double)i)/numOfImages);
                IJ.showStatus(" resampling: "+i +"/"+(numOfImages-1));
                if(pixels==null){
                    IJ.log(" could not get frame "+i+", goodbye ");
                    break;
                }
                // in ALEX mode the second half of the stack reuses the shifts of the first half
                int index=i;
                // With half = 50, frame 73 uses the shift at index 23. In non-ALEX mode half
                // equals the frame count, so index stays i.
                if(index>=half)
                    index-=half;
                resampleImage(pixels,
                              shiftX[index],shiftY[index],width,height);
                fe.write16BitImage(pixels);
            }
            fe.writeTrailer(numOfImages);
            ds.close();
        }
        catch (IOException e) {
            showErrorMessage(e);
            // Exceptions from close are swallowed so that the original write error is the one
            // reported.
            try{ if(ds!=null) ds.close(); } catch(IOException e2){}
        }
    }

    /**
     * Moves the frame in place by (shiftX, shiftY) in two passes: rows are interpolated from
     * pixels into buf, then columns from buf back into pixels. Output positions outside the
     * written range keep their prior values, which are 0 in buf.
     */
    private void resampleImage(short pixels[],
                               double shiftX,double shiftY,
                               int width,int height){

        short buf[]=new short[pixels.length];

        //x - resampling


        int xd1=0;
        int xd2=0;
        double xFraction=0;

        // Splits a shift into integer offsets and a fraction in [0,1). For 2.3, the source starts
        // 2 columns in (xd1 = 2) with fraction 0.3. For -2.3, floor gives -3, so the output starts
        // at column 3 (xd2 = 3) with fraction 0.7. A shift of 0 takes the else branch with all
        // values 0.
        if(shiftX>0){
            xd1=(int)(Math.floor(shiftX));
            xd2=0;
            xFraction=shiftX-xd1;
        }
        else{
            xd1=0;
            xd2=-(int)(Math.floor(shiftX));
            xFraction=shiftX+xd2;
        }

        int yd1=0;
        int yd2=0;
        double yFraction=0;

        if(shiftY>0){
            yd1=(int)(Math.floor(shiftY));
            yd2=0;
            yFraction=shiftY-yd1;
        }
        else{
            yd1=0;
            yd2=-(int)(Math.floor(shiftY));
            yFraction=shiftY+yd2;
        }

        int effectiveHeight=height;
        int effectiveWidth=width;
        int workingWidth=width;


        double[] cubic=getResamplingCoefficients(xFraction);


        // fixed point coefficients, scaled by 1024
        int cFM1=(int)(Math.round(cubic[0]*1024.0+0.5));
        int c0=(int)(Math.round(cubic[1]*1024.0+0.5));
        int c1=(int)(Math.round(cubic[2]*1024.0+0.5));
        int c2=(int)(Math.round(cubic[3]*1024.0+0.5));

        // Sized width+height so that the same buffer can hold either a row or a column.
        int[]strip=new int[width+height];
        int offset;
        for(int i=0;i<height;i++){
            offset=i*width;
            for (int j=0;j<width;j++)
                strip[j]=0xFFFF&pixels[j+offset];
            // The first output pixel of a row is linear between strip[xd1] and strip[xd1+1],
            // because the cubic formula needs a sample at k-1.
            buf[xd2+offset]=
                (short)((1.0-xFraction)*strip[xd1]+
                        xFraction*strip[xd1+1]);
            int k=xd1+1;
            int lastK=xd2+1;
            // Cubic output continues while the source has strip[k+2] and one destination column
            // remains. That last column is then filled linearly from strip[k] and strip[k+1].
            while(k+2<effectiveWidth && lastK+1<workingWidth){
                int c=cFM1*strip[k-1]+c0*strip[k]+c1*strip[k+1]+c2*strip[k+2];
                if(c<0){
                    buf[lastK+offset]=0;
                }
                else if (c>0x3FFF800){
                    buf[lastK+offset]=(short)(-1);
                }
                else{
                    buf[lastK+offset]=(short)(c>>10);
                }
                lastK++;
                k++;
            }
            buf[lastK+offset]=
                (short)((1.0-xFraction)*strip[k]+
                        xFraction*strip[k+1]);
        }

        cubic=getResamplingCoefficients(yFraction);

        cFM1=(int)(Math.round(cubic[0]*1024.0+0.5));
        c0=(int)(Math.round(cubic[1]*1024.0+0.5));
        c1=(int)(Math.round(cubic[2]*1024.0+0.5));
        c2=(int)(Math.round(cubic[3]*1024.0+0.5));

        //y - resampling

        int j=yd1+1;
        // The vertical pass mirrors the horizontal one. It starts at source row yd1+1 and writes
        // to row yd2+1, using weights from yFraction.
        int lastJ=yd2+1;
        while((j+2<effectiveHeight) && (lastJ<height)){
            for(int i=0;i<effectiveWidth;i++){
                offset=i+lastJ*width;
                // Gathers column i of buf into strip with a stride of width.
                for (int k=0,l=i;k<height;k++,l+=width)
                    strip[k]=0xFFFF&buf[l];
                int c=cFM1*strip[j-1]+c0*strip[j]+c1*strip[j+1]+c2*strip[j+2];
                if(c<0){
                    pixels[offset]=0;
                }
                else if (c>0x3FFF800){
                    pixels[offset]=(short)(-1);
                }
                else{
                    pixels[offset]=(short)(c>>10);
                }
            }
            lastJ++;
            j++;
        }
    }
    ////////////////////////////////////////////////////////////////////
    void showErrorMessage(IOException e) {
        String msg = e.getMessage();
        // Long messages are cut to 100 characters before display.
        if (msg.length()>100)
            msg = msg.substring(0, 100);
        IJ.error("FileSaver", "An error occured writing the file.\n \n" + msg);
    }




    /**
     * Works in place. A prefix sum turns frame-to-frame shifts into each frame's offset from frame
     * 0, and each offset is then replaced by the mean minus itself. For example, shifts [0,1,1]
     * become positions [0,1,2], the mean is 1, and the corrections are [1,0,-1]. The mean skips
     * vx[0], which relies on that entry being 0 as analyzeFile leaves it.
     */
    private void computeCorrection(double[] vx, double[] vy, int window){
        int i;

            IJ.log(" integrated");
            double avX=0;
            double avY=0;
            for(i=1;i<vx.length;i++){
                vx[i]+=vx[i-1];
                vy[i]+=vy[i-1];
                avX+=vx[i];
                avY+=vy[i];
            }

            avX/=vx.length;
            avY/=vy.length;
            // correction relative to the mean position
            for(i=0;i<vx.length;i++){
                vx[i]=avX-vx[i];
                vy[i]=avY-vy[i];
                IJ.log(""+vx[i]+", "+vy[i]);
            }
    }

    /**
     * Each interior pixel adds one equation dx*sx + dy*sy = pSum, relating the spatial gradient to
     * the change between frames, to shiftEst. The returned vector from solveVec gives the x and y
     * shift. Starting at width+1 and stopping width+1 before the end keeps i±1 and i±width inside
     * the array.
     */
    private double[] findShift(short p1[],short p2[],int slices,int width){

        int i;
        int len=p1.length;
        int d1=width;
        int d2=d1;
        int dx,dy,pSum;
        double tempX,tempY;
        double addedX=0;
        int countX=0;
        double addedY=0;
        int countY=0;

        ZSVD shiftEst=new ZSVD(2,1);
        double[] b=new double[1];
        double[]dvector=new double [2];
        for(i=d1+1;i<len-d1-1;i++){
            // gradient in x-direction
            dx=(int)(((p1[i+1]&0xffff) +(p2[i+1]&0xffff)
                      -(p1[i-1]&0xffff)-(p2[i-1]&0xffff))*0.25);
            // gradient in y-direction

            dy=(int)(((p1[i+d2]&0xffff) +(p2[i+d2]&0xffff)
                      -(p1[i-d2]&0xffff)-(p2[i-d2]&0xffff))*0.25);

            // difference between the two frames
            pSum=(p2[i]&0xffff)-(p1[i]&0xffff);

            if(dx>2000||dx<-2000){
                tempX=pSum/dx;
                if((tempX<1)&&(tempX>-1)){
                    addedX+=tempX;
                    countX++;
                }
            }

            if(dy>2000||dy<-2000){
                tempY=pSum/dy;
                if((tempY<1)&&(tempY>-1)){
                    addedY+=tempY;
                    countY++;
                }
            }
            b[0]=pSum;
            dvector[0]=dx;
            dvector[1]=dy;

            shiftEst.collect(dvector,b);
        }

        return shiftEst.solveVec();
    }


    /**
     * Returns weights for the samples at offsets -1, 0, 1 and 2 around a point that lies fraction
     * past sample 0. They come from the cubic convolution kernel with a = -0.5 and are normalized
     * to sum to 1. For fraction 0.5 the weights are -0.0625, 0.5625, 0.5625 and -0.0625. Fractions
     * within 0.001 of 0 or 1 copy sample 0 or sample 1 directly.
     */
    private double[] getResamplingCoefficients(double x){
        double cubic[]=new double[4];
        double fraction=x;
        double t1,t2,t3,t4;
        double tNorm;

        // Checked only when assertions are enabled. resampleImage always passes a fraction in
        // [0,1).
        assert fraction>=0 && fraction<=1;

        if(fraction<0.001){
            t2=1;
            t3=0;
            t4=0;
            t1=0;
            cubic[0]=t1;
            cubic[1]=t2;
            cubic[2]=t3;
            cubic[3]=t4;
            return cubic;
        }

        if(fraction>0.999){
            t3=1;
            t2=0;
            t4=0;
            t1=0;
            cubic[0]=t1;
            cubic[1]=t2;
            cubic[2]=t3;
            cubic[3]=t4;
            return cubic;
        }

        double a=-0.5;
        t1=interpolationPolynomial2(a,1.0+fraction);
        t2=interpolationPolynomial1(a,fraction);
        t3=interpolationPolynomial1(a,1.0-fraction);
        t4=interpolationPolynomial2(a,2.0-fraction);
        tNorm=1/(t1+t2+t3+t4);

        t1*=tNorm;
        t2*=tNorm;
        t3*=tNorm;
        t4*=tNorm;

        cubic[0]=t1;
        cubic[1]=t2;
        cubic[2]=t3;
        cubic[3]=t4;
        return cubic;
    }

    double interpolationPolynomial1(double a,double x){
        // Kernel piece for distances up to 1: expanded, it is (a+2)x³ - (a+3)x² + 1, which equals
        // 1 at x = 0 and 0 at x = 1.
        return ((a+2)*x*x-x-1)*(x-1);
    }

    double interpolationPolynomial2(double a,double x){
        // Kernel piece for distances between 1 and 2. It is 0 at x = 1 and x = 2, so the outer
        // taps vanish at whole-pixel positions.
        return a*(x-1)*(x-2)*(x-2);
    }

    ///////////////////////

    //helpers to call up dialog

    int fileIndex;

    /**
     * Depth-first walk that adds paths ending in .tif, .tiff, .TIF or .TIFF, in whatever order
     * File.listFiles returns them, and descends into every subdirectory.
     */
    private void listFiles(File path,String[] fileList){
        File[] files=path.listFiles();
        for(int i=0;i<files.length;i++){
            String name=files[i].getAbsolutePath();
            if((name.endsWith(".tif")||name.endsWith(".tiff") ||
                name.endsWith(".TIF")||name.endsWith(".TIFF"))&&fileIndex<fileList.length){
                fileList[fileIndex]=name;
                fileIndex++;
            }
            if(files[i].isDirectory())
                listFiles(files[i],fileList);
        }
    }
}
