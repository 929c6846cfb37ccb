/*
 * A plugin whose run calls findKthLargest.findKthLargestVal on the values 0 to 99 for selection
 * fractions from 0 to about 1 and logs each fraction beside the returned value. Two further
 * helpers show an error dialog and dump a FileInfo to the log.
 */
import ij.IJ;
import ij.io.FileInfo;
import ij.plugin.PlugIn;

import java.io.IOException;

public class Z_TiffTester implements PlugIn {


	@Override
	public void run(String arg) {
		
		// test the k-th largest value selection

		double[] testData = new	double[100];

		for (int i = 0; i < 100; i++) testData[i] = i;

		double answer;
		
		findKthLargest fkl = new findKthLargest();
		
		// The bound of 1.01 rather than 1.0 keeps the final step near 1.0. Repeated addition of
		// 0.01 drifts slightly from exact hundredths, which also shows in the logged sel values.
		for (double sel = 0.0; sel < 1.01; sel += 0.01) {
			
			answer = fkl.findKthLargestVal( testData, sel );
			IJ.log("" + sel + ", " + answer);
			
		}

	}

/**
 * Shows a FileSaver error dialog with the exception message cut to its first 100 characters.
 */
void showErrorMessage (IOException e) {
	String msg = e.getMessage();
	if (msg.length()>100) msg = msg.substring(0, 100);
	IJ.error("FileSaver", "An error occured writing the file.\n \n" + msg);
}

	
	    /**
	     * Writes each FileInfo field to the ImageJ log under an output file heading.
	     */
	    private void logFileInfo(FileInfo fi) {
		    
		IJ.log("\n\n output file info:");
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
