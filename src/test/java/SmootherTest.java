/*
 * Builds a two-frame 48×32 16-bit stack, flat 1000 with one 10000 pixel, and runs ZPSmoother16
 * with the filter width given through its dialog. Frame 2 of the window titled P-Smoothed is then
 * checked against a peak predicted from getFilter's weights. Each test leaves that window open
 * until close shuts it, so the next lookup by title finds the new output.
 */
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import org.junit.After;
import org.junit.Test;

public class SmootherTest {

	/** a flat 1000 with a single 10000 pixel at (20, 12), smoothed with the filter width typed in */
	ImageProcessor smooth(int width, java.awt.Rectangle roi) {
		ImageStack stack = new ImageStack(48, 32);
		for (int f = 0; f < 2; f++) {
			ShortProcessor ip = new ShortProcessor(48, 32);
			ip.set(1000);
			ip.set(20, 12, 10000);
			stack.addSlice(null, ip);
		}
		ImagePlus imp = new ImagePlus("movie", stack);
		if (roi != null) imp.setRoi(roi);
		TestStacks.answerDialogs("filter=" + width);
		ZPSmoother16 smoother = new ZPSmoother16();
		smoother.setup("", imp);
		smoother.run(imp.getProcessor());
		return WindowManager.getImage("P-Smoothed").getStack().getProcessor(2);
	}

	/** the filter's centre weight, squared, spreads the extra 9000 */
	double centre(int width) {
		double[] a = new double[width], b = new double[width], c = new double[width];
		ZPSmoother16.getFilter(a, b, c, width);
		// For width 7, c[3] is the middle weight, and the expected peak is 1000 + 9000 · c[3]².
		return 1000 + 9000 * c[width / 2] * c[width / 2];
	}

	@After
	public void close() {
		WindowManager.getImage("P-Smoothed").close();
	}

	@Test
	public void smoothsWithTheTypedWidth() {
		ImageProcessor out = smooth(7, null);
		assertEquals(48, out.getWidth());
		assertEquals(centre(7), out.get(20, 12), 1);
		assertEquals(1000, out.get(30, 20), 1);
		// 48 − 3 − 1 = 44: with half-width 3, its window spans columns 41 to 47, the last index.
		assertEquals(1000, out.get(48 - 3 - 1, 20), 1); // the last column whose window fits
	}

	@Test
	public void smoothsARectangleSelection() {
		ImageProcessor out = smooth(5, new java.awt.Rectangle(10, 4, 24, 20));
		assertEquals(24, out.getWidth());
		assertEquals(20, out.getHeight());
		// The output is cropped to the selection, so the spot at (20, 12) lands at (20 − 10, 12 −
		// 4) = (10, 8).
		assertEquals(centre(5), out.get(10, 8), 1);
	}
}
