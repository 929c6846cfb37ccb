/*
 * Smooths every slice of a 16-bit ImageJ stack with a separable kernel that takes the centre value
 * of a least-squares parabola fitted over an odd-width window, and shows the results as a new
 * stack. setup records the stack, and run asks for the width and builds the kernel with getFilter.
 * For each slice, run calls smoothImage, which filters rows into a shared full-size scratch image
 * and then filters its columns into an output slice the size of the selection. The new window
 * takes its display range from the first source slice.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.NewImage;
import ij.gui.Roi;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/*
 * ImageJ Plugin: ZPSmoother16. Separable parabolic image smoothing
 * for 16-bit image stacks.
 */

public class ZPSmoother16 implements PlugInFilter {
	/**
	 * Stored in setup so that run can read every slice, not only the processor ImageJ passes in.
	 */
	protected ImageStack stack;
	protected Roi roi;

	/**
	 * Returning DONE for "about" keeps ImageJ from calling run; otherwise the flags limit the
	 * plugin to 16-bit stacks.
	 */
	public int setup(String arg, ImagePlus imp) {
		stack = imp.getStack();
		roi = imp.getRoi();
		if (arg.equals("about")) {
			showAbout();
			return DONE;
		}
		return DOES_16 + SUPPORTS_MASKING + STACK_REQUIRED;
	} // setup

	public void run(ImageProcessor ip) {
		int len = 5; // filter length;
		GenericDialog gd = new GenericDialog("Enter filter width");
		gd.addNumericField("filter width:", len, 0);
		gd.showDialog();
		if (gd.wasCanceled())
			return;
		len = (int) gd.getNextNumber();

		// Rounds an even width up to odd (4→5, 6→7, 5 stays 5), because getFilter rejects even
		// lengths.
		len = ((len / 2) * 2) + 1;
		double[] aFilt = new double[len];
		double[] bFilt = new double[len];
		double[] cFilt = new double[len];

		if (!getFilter(aFilt, bFilt, cFilt, len))
			return;
		
		int frames = stack.getSize();
		int width = stack.getWidth();

		Rectangle r = ip.getRoi();

		// create dummy ImageProcessor of correct size
		ImageProcessor xFilteredIp = NewImage.createShortImage("tmp", width, stack.getHeight(), 1, NewImage.FILL_BLACK)
				.getProcessor();
		xFilteredIp.setRoi(r);
		// Scratch buffer reused for every slice; its leftmost and rightmost len/2 columns of the
		// selection are never written, so they stay zero.
		short[] xFiltered = (short[]) xFilteredIp.getPixels();

		// create ImageStack of correct size
		ImageStack pStack = new ImageStack(r.width, r.height);

		// for each slice in stack...
		for (int i = 1; i <= frames; i++) {
			ImageProcessor smoothedIp = NewImage.createShortImage(
					"detected", r.width, r.height, 1, NewImage.FILL_BLACK).getProcessor();
			smoothedIp.setRoi(r);
			short[] pixelBlock = (short[]) smoothedIp.getPixels();
			short[] origimage = (short[]) stack.getPixels(i);

			smoothImage(origimage, xFiltered, pixelBlock, r, width, cFilt, len);
			pStack.addSlice("PSmoothed" + IJ.d2s(i, 0), pixelBlock);
		}

		// calculate mins and maxs from first image for pixel-scaling
		ImageProcessor ipFirst = stack.getProcessor(1);
		// Only the first slice sets the display range of the whole result.
		double fmin = ipFirst.getMin();
		double fmax = ipFirst.getMax();

		ImagePlus imp = new ImagePlus("P-Smoothed", pStack);
		ip = imp.getProcessor();
		ip.setMinAndMax(fmin, fmax);
		imp.show();
	} // run
	
	/**
	 * Runs a row pass and then a column pass with the same kernel; a border len/2 pixels wide
	 * around the selection comes out zero.
	 */
	void smoothImage(short[] origimage, short[] xFiltered, short[] pixelBlock, Rectangle r, int width, double[] cFilt,
			int len) {
		// Masking reads a signed short as an unsigned 0..65535 value, and the same constant is the
		// upper clamp.
		int mask = 0xFFFF;
		int half = len / 2;

		// do x-filter
		int offset = half;
		int p1 = r.y * width + r.x + offset;
		// With r.x=0, r.width=10 and len=5, columns 2 to 7 are filtered, so every window stays
		// inside the row.
		int p1end = p1 + r.width - len + 1;

		for (int y = r.y; y < r.y + r.height; y++) {
			for (int p = p1; p < p1end; p++) {
				int p2 = p - offset;
				double sum = 0.0;
				for (int f = 0; f < len; f++) {
					sum += cFilt[f] * (mask & origimage[p2]);
					p2++;
				}
				// Rounds, then clamps to the 16-bit range, since negative kernel taps can push
				// sums outside it.
				int y1 = (int) Math.round(sum);
				if (y1 > mask)
					y1 = mask;
				if (y1 < 0)
					y1 = 0;
				xFiltered[p] = (short) y1;
			}
			p1 += width;
			p1end += width;
		}

		// do y-filter
		p1 = (r.y + offset) * width + r.x;
		p1end = p1 + r.width;
		// The offset becomes half rows, so p2 starts half rows above p and steps one row at a
		// time.
		offset *= width;
		for (int y = r.y + half; y < r.y + r.height - half; y++) {
			for (int p = p1; p < p1end; p++) {
				int p2 = p - offset;
				double sum = 0.0;
				for (int f = 0; f < len; f++) {
					sum += cFilt[f] * (mask & xFiltered[p2]);
					p2 += width;
				}
				int y1 = (int) Math.round(sum);
				if (y1 > mask)
					y1 = mask;
				if (y1 < 0)
					y1 = 0;
				// Turns a full-image index into a selection-local one: p/width is the row and
				// p%width is the column.
				pixelBlock[(p / width - r.y) * r.width + p % width - r.x] = (short) y1;
			}
			p1 += width;
			p1end += width;
		}
	}

	void showAbout() {
		IJ.showMessage("About ZPSmoother_...", "Separable parabolic image smoothing");
	} // showAbout

	// ---------------------------------------------------------------
	//
	// getFilter
	// Create parabolic filter and related kernels
	//
	// ---------------------------------------------------------------
	public static boolean getFilter(double[] aFilter, double[] bFilter, double[] cFilter, int len) {
		/*
		 * parabola eqn y = ax2 + bx + c
		 */

		if ((len & 0x1) == 0) {
			IJ.showMessage("bad len");
			return false;
		}

		// Taps sit at x = -half..half; for len 5, a starts as 4,1,0,1,4 (sum 10) and b as -2..2.
		int half = len / 2;
		double t = -half;
		double atot = 0.0, acumm = 0.0;

		for (int i = 0; i < len; i++) {
			aFilter[i] = t * t;
			bFilter[i] = t;
			acumm += aFilter[i];
			t++;
		}
		atot = acumm;

		// center a filter so that sum of its terms is 0.0
		acumm /= len;
		double acumm2 = 0.0;
		for (int i = 0; i < len; i++) {
			aFilter[i] -= acumm;
			// Dividing by the sum of x² makes b return a parabola's slope, because the odd sums
			// cancel; for len 5, b is -0.2,-0.1,0,0.1,0.2.
			bFilter[i] /= atot;
			// For len 5, centred a is 2,-1,-2,-1,2 with a sum of squares of 14; after scaling, c =
			// 0.2 - 2a gives -3/35, 12/35, 17/35, 12/35, -3/35, which sums to 1.
			acumm2 += aFilter[i] * aFilter[i];
		}

		// scale a by the sum of its terms squared
		for (int i = 0; i < len; i++) {
			// ensure: sum aFilter = 0
			aFilter[i] /= acumm2;
			// ensure: sum cFilter = 1
			cFilter[i] = 1.0 / len - aFilter[i] * acumm;
		}

		String afs = "Afilter: ";
		String bfs = "Bfliter: ";
		String cfs = "Cfliter: ";
		for (int i = 0; i < len; i++) {
			afs += (IJ.d2s(aFilter[i], 4) + ",");
			bfs += (IJ.d2s(bFilter[i], 4) + ",");
			cfs += (IJ.d2s(cFilter[i], 4) + ",");
		}
		afs += "\n";
		bfs += "\n";
		cfs += "\n";

		// do dummy test
		double sa = 3.4567, sb = 7.6543, sc = 9.87654, x;
		// Samples a sample parabola at the taps and checks that each kernel recovers its own
		// coefficient.
		acumm = acumm2 = 0.0;
		double testacumm = 0.0, testacumm2 = 0.0, testcacumm = 0.0;
		x = -half;
		for (int i = 0; i < len; i++) {
			double val = sa * x * x + sb * x + sc;
			acumm += val * aFilter[i];
			testacumm += val * bFilter[i];
			testcacumm += val * cFilter[i];
			x++;
		}

		// Relative error (estimate - true) / (estimate + true); each one must lie within ±1e-5.
		acumm2 = (acumm - sa) / (acumm + sa);
		testacumm = (testacumm - sb) / (testacumm + sb);
		testcacumm = (testcacumm - sc) / (testcacumm + sc);

		if (acumm2 < -0.00001 || acumm2 > 0.00001 || testacumm < -0.00001 || testacumm > 0.00001 || testcacumm < -0.00001
				|| testcacumm > 0.00001) {
			IJ.showMessage(" bad merit, bad filter, bad life ");
			// run then returns without making a new image.
			return false;
		}
		return true;
	}

} // class ZPSmoother16
