/*
 * Copies an inclusive, 1-based range of frames from a chosen TIFF stack into a new 16-bit TIFF
 * beside it, one frame at a time. run opens the file and reads its geometry, asks for the range
 * through getInput, then writes a header, each frame and a trailer. Pressing Escape or an
 * IOException closes and deletes the partial output.
 */
import ij.IJ;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.plugin.PlugIn;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

public class ZL_subStacker implements PlugIn 
{   
    /**
     * Frame count of the opened file; sets the default range and the upper bound that getInput
     * checks.
     */
    int numOfImages ;
    /**
     * 1-based, inclusive bounds, valid only after getInput returns true.
     */
    int startIndex;
    int endIndex;


    public void run(String arg) 
    { 
        //read user input 
        JFileChooser fc = new JFileChooser(); 
        fc.setFileFilter(new TifFilter());
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) 
            return; 


        File savedFile = fc.getSelectedFile();

        String dirName = fc.getCurrentDirectory().getAbsolutePath() + File.separator;
        String fileName = savedFile.getName();


        ZTiffOpener opener = new ZTiffOpener(dirName, fileName) ;
        if (!opener.fileIsReadyToRead())
        {
            IJ.log(" canot read file " + dirName +"/" + fileName);
            return;
        }

        int imageW = opener.getWidth();
        int imageH = opener.getHeight();
        numOfImages = opener.getNumOfFrames();




        if (!getInput()) return;

        //read sequence
        IJ.resetEscape();	
        
        short[] image;
        
        // Inclusive count, e.g. range 2-14 gives 13 frames.
        int length = (endIndex - startIndex + 1);
        
        //save 16 bit data
        FileInfo fI = new FileInfo();
        fI.nImages = length;
        fI.width = imageW;
        fI.height= imageH;
        fI.fileType = FileInfo.GRAY16_UNSIGNED;//2; //16 bit

        // Appends "(start-end).zout.tif" to the full input name, e.g. movie.tif becomes
        // movie.tif(2-14).zout.tif.
        File outFile = new File(dirName+fileName + "("+ startIndex +"-"+ endIndex +").zout" + ".tif");
        DataOutputStream out = null;
        try 
        {
            ZTiffEncoder encoder = new ZTiffEncoder(fI);
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
            encoder.writeTiffHeader(out);
           
            // The 1-based start is passed as startIndex-1 to fetch the first requested frame;
            // later frames are read sequentially.
            image = opener.getNextFrame(startIndex-1); 
            for (int i=1; i<= length; i++)
            {
                // Escape aborts: the partial output is closed and deleted, and the progress bar is
                // set to complete.
                if (IJ.escapePressed()) {IJ.beep(); IJ.showProgress(1.0); out.close(); outFile.delete(); return;}
                IJ.showProgress(i/(double)length );
               
                if (image ==  null)
                {
                    IJ.log(" could not get frame " + (startIndex + i - 1) +", goodbye "  );
                    break;
                }
                encoder.write16BitImage(image);  
                // The next frame is read only while more are needed, so reading never goes past
                // endIndex.
                if (i < length) image = opener.getNextFrame(); 
            }
            
            encoder.writeTrailer(length);
            out.close();	
        } catch (IOException e) {
            showErrorMessage(e);
            try { if (out != null) out.close(); } catch (IOException e2) {}
            outFile.delete();
        }
    }

    void showErrorMessage(IOException e) {
        String msg = e.getMessage();
        if (msg.length()>100)
            msg = msg.substring(0,100);
        IJ.error("FileSaver", "An error occured writing the file.\n \n"+msg);
    }



    /**
     * Repeats the dialog until a valid "a-b" range is entered, or returns false on cancel. E.g.
     * "2-14" yields 2 and 14; both bounds must lie in 1..numOfImages, with start not after end.
     */
    boolean getInput()
    {
        while (true)
        {
        	   GenericDialog gd = new GenericDialog("Substacker for large files", IJ.getInstance());
               gd.addMessage("Enter frame  range (e.g. 2-14) ");		
        	   gd.addStringField("Frames", "1-"+numOfImages,50);
        	   gd.showDialog();
        	   if (gd.wasCanceled()) return false;
    		
        	   String str= gd.getNextString();		
        	   if (str.length() == 0)
        	   {
               	    IJ.error("Input required.");
               	    continue;
        	   }

        	   int ind = str.indexOf("-");
        	   // ind below 1 rejects a leading dash, and so negative starts; ind above length-2
        	   // rejects a trailing dash.
        	   if ((ind < 1) || (ind > str.length()-2)) 
        	   {
        		   IJ.error("range should be between 1 and "+ numOfImages );
        		   continue;
        	   }
        	   String     minStr = str.substring(0,ind);
        	   String     maxStr = str.substring(ind+1);
        	   try {
        		   startIndex = Integer.parseInt(minStr.trim());
        		   endIndex = Integer.parseInt(maxStr.trim());
        	   } catch (NumberFormatException e) {
        		   IJ.error("range should be between 1 and "+ numOfImages );
        		   continue;
        	   }
        	   if ((startIndex < 1) || (endIndex > numOfImages) || (startIndex > endIndex))
        	   {
        		   IJ.error("range should be between 1 and "+ numOfImages );
        		   continue;
        	   } 
        	   return true;
        }

    }

    /**
     * Prints the fields of an ImageJ FileInfo to the log, one per line.
     */
    private void logFileInfo(FileInfo fI)
    {
        IJ.log("\n\n output file info:");
        IJ.log("directory= " + fI.directory);
        IJ.log("fileName= " + fI.fileName);
        IJ.log("TIFF= " + FileInfo.GRAY16_UNSIGNED);
        IJ.log("nImages= " + fI.nImages);
        IJ.log("bytesPerPixel= " + fI.getBytesPerPixel());
        IJ.log("height= "+ fI.height);
        IJ.log("width= "+ fI.width);

        IJ.log("offset= "+ fI.offset);
        IJ.log("long offset= "+ fI.longOffset);
        IJ.log("gap between images= "+ fI.gapBetweenImages);
        IJ.log("pixels= "+ fI.pixels);


        IJ.log("samplesPerPixel= "+ fI.samplesPerPixel);
        IJ.log("description= "+ fI.description);
        IJ.log("frameInterval= "+ fI.frameInterval);
        IJ.log("fileType= "+ fI.fileType);
        IJ.log("gapBetweenImages= "+ fI.gapBetweenImages);

        IJ.log("intelByteOrder= "+ fI.intelByteOrder);
        IJ.log("metaData= "+ fI.metaData);
        IJ.log("metaDataTypes= "+ fI.metaDataTypes);

        IJ.log("pixelDepth= "+ fI.pixelDepth);
        IJ.log("pixelHeight= "+ fI.pixelHeight);
        IJ.log("pixelWidth= "+ fI.pixelWidth);
        IJ.log("  .... ");
        IJ.log("debugInfo= "+ fI.debugInfo);
        IJ.log("info= "+ fI.info);
        IJ.log("unit= "+ fI.unit);
        IJ.log("url= "+ fI.url);
        IJ.log("valueUnit= "+ fI.valueUnit);

    }

}
