import ij.ImagePlus;
import ij.process.ShortProcessor;

/**
 * This class does spot detection on a given image.
 */

public class LowLevelSD  {

	int  imageWidth,imageHeight,imageSize;
	short[] inputPixels;
	int spotWindowSize;
	boolean doit;
	int top, left, bottom, right;

	/**
	 * Creates a new instance of LowLevelSD.
	 */
	public LowLevelSD() {
	}
	
	/**
	 * This constructor takes an array of voxel values, as well as the spot
	 * window size. Image width, height and size are taken from the singleton ImageParams class.
	 * The whole image is used as the region of interest.
	 * @param vxls array containing voxel values
	 * @param spotWindowSize number of voxels in a window to detect spots
	 */
	
	public LowLevelSD(short[] vxls,  int spotWindowSize){
		inputPixels = vxls;
		this.spotWindowSize  = spotWindowSize;
		ImageParams.getInstance(); //ImageParams stores image size, resolution, etc.
		imageWidth = ImageParams.imageWidth;
		imageHeight = ImageParams.imageHeight;
		imageSize = ImageParams.numOfPixels;
		left=0;
		top=0;
		bottom=imageHeight;
		right=imageWidth;
	}
	public LowLevelSD(short[] vxls,  int spotWindowSize, int top, int left, int bottom, int right) {
		inputPixels = vxls;
		this.spotWindowSize  = spotWindowSize;
		this.top = top;
		this.bottom=bottom;
		this.left=left;
		this.right=right;
		imageWidth = ImageParams.imageWidth;
		imageHeight = ImageParams.imageHeight;
		imageSize = ImageParams.numOfPixels;
	}

	/**
	 * The whole image, of the given size, is the region of interest.
	 */
	public LowLevelSD(short[] vxls, int imageWidth, int imageHeight, int spotWindowSize) {
		this(vxls, spotWindowSize, 0, 0, imageHeight, imageWidth);
		// The delegated constructor copied the ImageParams sizes; these replace them with the
		// given ones.
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		imageSize = imageWidth*imageHeight;
	}

	public boolean detectSpotPixels(byte[] spotsOutput) {
		return detectSpotPixels(spotsOutput, false);
	}

	/**
	 * This is the main spotfinding function.
	 * @param spotsOutput (byte array) will contain the result (1=spot here)
	 * @param showIntermediateResults (boolean) will pop up a window with the max-filtered image
	 * @return false on error
	 */
	public boolean detectSpotPixels(byte []spotsOutput, boolean showIntermediateResults) 
	{
		// Marks spots by writing 1 into spotsOutput, which must hold imageSize entries; other
		// entries are left untouched. Returns false only when r1 falls outside 1..100.
		int r1 = spotWindowSize / 2;
		if( r1 < 1 || r1 > 100){
			zLog.getInstance().log(" error - weird radius, ="+r1+", can't compute max. (sigma="+r1);
			return(false);
		}
		// A spotWindowSize of 2 or 3 is raised to r1=2, a 5x5 window.
		if( r1 < 2 )
			r1 = 2;
		// Only ROI entries are filled; the filters never read outside the ROI.
		short[] pmax = new short[imageSize];
		//Copy the region of interest of the current image to the max pixels
		for (int y=top; y<bottom; y++) {
			int offset = y*imageWidth;
			int i1 = offset+left;
			int i2 = offset+right;
			for (int i=i1; i<i2; i++)
				pmax[i] = inputPixels[i];
		}
		// Each pass widens the max window from k/3 to k (3, 9, 27...). Once k overshoots 2*r1+1, r
		// is cut so the last pass lands exactly on it. For example, r1=5 gives widths 3, 9, then r
		// = 9-(27-11)/2 = 1 for width 11.
		int r = 1;
		for (int k=3; ; k*=3) {
			if (k>2*r1+1)
				r -= (k-(2*r1+1))/2;
			if (!findXMax(pmax,r))
				return(false);
			if (!findYMax(pmax,r))
				return(false);
			if (k>2*r1+1){		// was that the last step
				if (showIntermediateResults){
					ShortProcessor sp = new ShortProcessor(imageWidth, imageHeight);
					sp.setPixels(pmax);
					sp.setMinAndMax(0, sp.getMax());
					ImagePlus iip = new ImagePlus("Max",sp);
					iip.show(); //Shows the max-filtered image
				}
				int noiseSaf = getNoiseSaf(inputPixels, r1, r1, (imageWidth+1)*r1); //estimate the noise from a histogram of
				//differences between each pixel and its diagonal neighbour r1 pixels away
				for (int y=top+r1; y<bottom-r1; y++) {
					int rowOffset = y*imageWidth;
					int rowStart = rowOffset+left+r1;
					int rowEnd = rowOffset+right-r1;
					for (int x=rowStart; x<rowEnd; x++) {
						if (inputPixels[x]==pmax[x]) { // is this pixel the local maximum
							// Ties with the right or lower neighbour reject the pixel, and at most
							// one of left and upper may be equal. So two equal horizontal or
							// vertical neighbours are never both marked.
							if ((inputPixels[x]&0xffff)-(inputPixels[x+(imageWidth+1)*r1]&0xffff)>noiseSaf              //AND
									&& (inputPixels[x]&0xffff)>(inputPixels[x+1]&0xffff)   //X-direction greater than neighbor to the right
									&& (inputPixels[x]&0xffff)>(inputPixels[(x+imageWidth)]&0xffff))  { //and greater than the next row
								if (((inputPixels[x]&0xffff)>(inputPixels[(x-imageWidth)]&0xffff)    
										&& (inputPixels[x]&0xffff)>=(inputPixels[x-1]&0xffff)) //greater than the previous row and not less than left
										|| ((inputPixels[x]&0xffff)>=(inputPixels[(x-imageWidth)]&0xffff)   //or greater than left and not less than the previous row
												&& (inputPixels[x]&0xffff)>(inputPixels[x-1]&0xffff))){  //then this pixel is a spot pixel
									spotsOutput[x] = 1; //This adds the detected candidates to a spotpixels array
								}//end if spot pixel
							}//end if large enough difference
						}
					}
				}
				return(true);
			}
			r *= 3;
		}
	}

	private int getNoiseSaf(short[] input, int r0, int r1, int dz) //Automated noise threshold from a histogram of pixel differences
	{
		// 65536 bins hold every absolute difference of two unsigned 16-bit values.
		int[] hist = new int[256*256];
		for (int y=top+r1; y<bottom-r1; y++) {
			int offset = y*imageWidth;
			int i1 = offset+left+r0;
			int i2 = offset+right-r0;
			for (int i=i1; i<i2; i++)     {
				// With dz=(imageWidth+1)*r1 this is the pixel r1 rows up and r1 columns left; the
				// loop margins keep it inside the ROI.
				int index = (input[i]&0xffff)-(input[i-dz]&0xffff);
				if (index<0)
					index = -index;
				hist[index]++;
			}
		}

		// Find the median difference, largely representing background
		int min2 = 10;
		int max2 = hist.length;
		int numOfPixels = 0;
		int i = min2; 
		while (i<max2)
			numOfPixels += hist[i++]; //differences below 10 are ignored
		// If every difference is below 10, the count is 0 and no bin exceeds it. Then i ends at
		// 65536 and the returned 131072 exceeds any difference, so no spot passes.
		int halfNumOfPixels = numOfPixels/2;
		int bins = 0;
		i = min2;
		while (i < max2) {
			bins += hist[i];
			if (bins > halfNumOfPixels)
				break;
			i++;
		}
		return (i*2); //This i is the first difference index to go through the center of the histogram
	}

	boolean findXMax(short[] pmax,int dif) //Replace each pixel in a row by the larger of itself and the pixels dif away
	{

		int y = top;
		int rowOffset = top * imageWidth;
		while(y<bottom) {  //For all rows
			// The forward pass reads right pixels not yet changed, and the backward pass reads
			// left pixels already raised. Each pixel ends as the max of itself and the pixels dif
			// left and right in the previous image. Within dif of the ROI edge only the inner side
			// counts.
			for(int i = left;i+dif < right;i++) {
				if((pmax[i+rowOffset]&0xffff) < (pmax[i+dif+rowOffset]&0xffff))
					pmax[i+rowOffset] = pmax[i+dif+rowOffset];
			}
			for(int i = right-1;i-dif >= left; i--) {
				if ((pmax[i+rowOffset]&0xffff) < (pmax[i-dif+rowOffset]&0xffff))
					pmax[i+rowOffset] = pmax[i-dif+rowOffset];
			}
			y++;
			rowOffset += imageWidth; //the offset of the next row
		}
		return true;
	}

	boolean findYMax(short[] pmax,int dif) 
	{

		int y = top;
		int rowOffset = top * imageWidth;
		int otherRowOffset = rowOffset + (dif*imageWidth);
		// Same two-pass scheme by rows; rows within dif of top or bottom see only the inner row.
		while(y+dif < bottom) { 
			for (int i = left; i<right; i++){
				if((pmax[i+rowOffset]&0xffff) < (pmax[i+otherRowOffset]&0xffff))
					pmax[i+rowOffset] = pmax[i+otherRowOffset];
			}
			y++;
			rowOffset += imageWidth;
			otherRowOffset += imageWidth;
		}
		y = bottom-1;
		rowOffset = y*imageWidth;
		otherRowOffset = rowOffset - (dif*imageWidth);
		while(y-dif >= top) { 
			for (int i = left; i<right; i++){
				if((pmax[i+rowOffset]&0xffff) < (pmax[i+otherRowOffset]&0xffff))
					pmax[i+rowOffset] = pmax[i+otherRowOffset];
			}
			y--;
			rowOffset -= imageWidth;
			otherRowOffset -= imageWidth;
		}
		return true;
	}
}
