/*
 * Opens a 16-bit unsigned grayscale TIFF stack and returns its frames in order as short arrays
 * through one forward-only stream. run decodes the header, accepts it only for GRAY16_UNSIGNED at
 * 2 bytes per pixel, and opens the stream. The frame count and the gap between frames come from
 * the first directory's FileInfo, which testFile may rewrite. getNextFrame then skips from the
 * stream's current position to each requested frame, so reopen is the way back to the start.
 */
import ij.IJ;
import ij.io.FileInfo;
import ij.io.ImageReader;
import ij.io.RandomAccessStream;
import ij.io.TiffDecoder;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Z_TiffOpener implements PlugIn {

    String directory, fileName;

    /**
     * The first directory's FileInfo; every frame count, offset and size calculation reads it,
     * including the nImages and gapBetweenImages that testFile may have rewritten.
     */
    FileInfo     thisFileInfo;
    InputStream  thisInputStream;
    ImageReader  thisFileReader;
    /**
     * Index of the next frame; 0 means the stream is still at the file start.
     */
    int          nextFrameToBeRead;
    Object       pixels;

    /**
     * fileIsValidTiff becomes true before the stream opens; fileIsOpenForReading becomes true only
     * after every step of run succeeds.
     */
    boolean fileIsValidTiff;
    boolean fileIsOpenForReading;

    public boolean fileIsReadyToRead() { return fileIsOpenForReading; }
    public boolean fileIsOK() { return fileIsValidTiff; }
    public int  getWidth() {return thisFileInfo.width; }
    public int  getHeight() { return  thisFileInfo.height; }
    public int  getNumOfFrames () { return thisFileInfo.nImages; }

    /**
     * Shows the exception text, or its toString when the message is empty, if closing fails.
     */
    public void close() {
	    try {
	        thisInputStream.close();
	        fileIsOpenForReading = false;
	    } catch (IOException e) {
			    String msg = e.getMessage();
		        if (msg==null||msg.equals("")) msg = ""+e;
		        IJ.error("Z_TiffOpener close", msg);
		}
    }

    /**
     * Validates and opens at once; errors go to the log or a dialog instead of being thrown.
     */
    public Z_TiffOpener(String directory, String fileName) {
        this.directory = directory;
        this.fileName  = fileName;
        fileIsValidTiff = false;
        fileIsOpenForReading = false;
        thisFileInfo = null;
        thisFileReader =  null;

        run("");
    }

    /**
     * Re-reads the header and opens a new stream, resetting reading to frame 0.
     */
    public void reopen() { run(""); }

	@Override
	public void run(String arg) {

        FileInfo[] info = null;

	    TiffDecoder td = new TiffDecoder(directory, fileName);
        if (IJ.debugMode) td.enableDebugging();

        String msg = null;

	    try {

	        info = td.getTiffInfo();
	        String err = testFile(info);
	        if (err!=null) {
	            IJ.log(directory + fileName + " is not a TIFF file, error: "+err);
		        return;
		    }
            fileIsValidTiff = true;
            thisFileInfo = info[0];

	        thisFileReader =  new ImageReader(thisFileInfo);
	        if (thisFileReader == null) return;

	        thisInputStream = createInputStream(thisFileInfo);
            if (thisInputStream ==  null) return;

            nextFrameToBeRead = 0;

            pixels =  new short[getWidth()*getHeight()];
            if (pixels == null) return;

	        fileIsOpenForReading = true;
        }
	    catch (IOException e) {
			msg = e.getMessage();
	        if (msg==null||msg.equals("")) msg = ""+e;
	        IJ.error("TiffDecoder", msg);
	        return;
	    }

	    if (info==null) return;


	}

	/**
	 * Returns null when usable, otherwise a reason. When the decoder returns several directories
	 * but reports nImages as 0 or 1, each directory counts as one frame. The gap is then computed
	 * from the first two offsets only. For example, 256x256 frames at 2 bytes are 131072 bytes;
	 * offsets 8 and 131088 give a gap of 8. These values are written into info[0] and so persist
	 * in thisFileInfo.
	 */
	private String testFile(FileInfo[] info) {

	    if (info==null || info.length<1)
            return "info.length < 1, is " + (info==null ? 0 : info.length);
	    FileInfo fi = info[0];

	    if ((info.length>1) &&((fi.nImages == 1) || (fi.nImages == 0))) {
	    	fi.nImages = info.length;
	    	// one directory per frame: what lies between two frames' pixels is skipped
	    	fi.gapBetweenImages = info[1].offset - info[0].offset - fi.width*fi.height*fi.getBytesPerPixel();
	    }

        if (fi.fileType!=FileInfo.GRAY16_UNSIGNED)
            return "fileType!=2, is " +fi.fileType;

        if (fi.getBytesPerPixel()!=2)
            return "bytesPerPixel != 2, is " +fi.getBytesPerPixel();


        return null;
    }

    public short[] getNextFrame() {
	    
	    return getNextFrame(0);

    }

      /**
       * Skips frameNum frames beyond the next one and reads the following frame. For a first call
       * with frameNum 0 the skip is the data offset; later calls skip gap + frameNum*(gap + frame
       * bytes) from the current position. Returns null past the last frame or on an error.
       */
      public short[] getNextFrame(int frameNum) {

	    if (nextFrameToBeRead>thisFileInfo.nImages - 1) return null;

        long offset;
        // A positive longOffset takes precedence over the int offset.
        if (thisFileInfo.longOffset > 0) offset = thisFileInfo.longOffset;
        else                             offset = thisFileInfo.offset;
        // the stream is already positioned after the previous frame, only skip the gap
        if (nextFrameToBeRead>0)           offset = thisFileInfo.gapBetweenImages;
        offset += (long)frameNum * (thisFileInfo.gapBetweenImages
                                     + getWidth()*getHeight()*thisFileInfo.getBytesPerPixel());

	    try {
		
			pixels = thisFileReader.readPixels(thisInputStream, offset);
    	    if (pixels == null) return null;
	    }
	    catch(Exception e) {IJ.log(""+e); return null;}
		catch(OutOfMemoryError e) {IJ.outOfMemory(thisFileInfo.fileName); return null;}
		
	    // Advancing by one plus the frames skipped keeps the index matched to the stream position.
	    nextFrameToBeRead++;
	    nextFrameToBeRead += frameNum;
        return (short[]) pixels;

    }


	/**
	 * Reuses a stream attached to the FileInfo if present. Otherwise it opens directory plus
	 * fileName, returns null for a directory, and wraps LZW-or-higher compression in a
	 * RandomAccessStream.
	 */
	InputStream createInputStream(FileInfo fi) throws IOException {

        if (fi.inputStream!=null) return fi.inputStream;
        File f = new File(fi.directory + fi.fileName);
        if (f==null||  f.isDirectory()) return null;

    	InputStream is = new FileInputStream(f);
        if (fi.compression>=FileInfo.LZW) is = new RandomAccessStream(is);
        return is;

    }

    /**
     * Writes the first directory's FileInfo fields to the ImageJ log.
     */
    private void logFileInfo(FileInfo[] info) {


        IJ.log("num Files=" + info.length);

        FileInfo fi = info[0];
        IJ.log("directory= " + fi.directory);
        IJ.log("fileName= " + fi.fileName);
        IJ.log("TIFF= " + FileInfo.GRAY16_UNSIGNED);
        IJ.log("nImages= " + fi.nImages);
        IJ.log("bytesPerPixel= " + fi.getBytesPerPixel());
        IJ.log("height= " + fi.height);
        IJ.log("width= " + fi.width);
	    IJ.log("offset= " + fi.offset);
	    IJ.log("long offset= " + fi.longOffset);
	    IJ.log("gap between images= " + fi.gapBetweenImages);
	    IJ.log("frame Interval = " + fi.frameInterval);

        IJ.log(" stripLengths size: " + fi.stripLengths.length);
        if (fi.stripLengths.length > 1) IJ.log(" strip lengths: " + fi.stripLengths[1]);
        IJ.log(" stripOffsets size: " + fi.stripOffsets.length);
        if (fi.stripOffsets.length > 1) IJ.log(" strip offsets: " + fi.stripOffsets[1]);

	    IJ.log("pixels= " + fi.pixels);
	    IJ.log("samplesPerPixel= " + fi.samplesPerPixel);
	    IJ.log("description= " + fi.description);
	    IJ.log("frameInterval= " + fi.frameInterval);
	    IJ.log("fileType= " + fi.fileType);
	    IJ.log("gapBetweenImages= " + fi.gapBetweenImages);
	    IJ.log("intelByteOrder= " + fi.intelByteOrder);
	    IJ.log("metaData= " + fi.metaData);
	    IJ.log("metaDataTypes= " + fi.metaDataTypes);
	    IJ.log("pixelDepth= " + fi.pixelDepth);
	    IJ.log("pixelHeight= " + fi.pixelHeight);
	    IJ.log("pixelWidth= " + fi.pixelWidth);

        IJ.log("  .... ");

	    IJ.log("debugInfo= " + fi.debugInfo);
	    IJ.log("info= " + fi.info);
	    IJ.log("unit= " + fi.unit);
	    IJ.log("url= " + fi.url);
	    IJ.log("valueUnit= " + fi.valueUnit);
    }


}
