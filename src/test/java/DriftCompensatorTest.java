import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DriftCompensatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final double[][] SPOTS = { { 20, 16, 6000, 6000 }, { 84, 16, 3000, 3000 }, { 40, 34, 6000, 6000 },
			{ 104, 40, 3000, 3000 }, { 26, 50, 6000, 6000 }, { 90, 48, 3000, 3000 } };

	File movie(double driftX) {
		return new File(TestStacks.save(TestStacks.spots(128, 64, 41, SPOTS, 0, driftX, 0), folder.getRoot(),
				"drift.tif"));
	}

	/** x of the intensity centroid around the first spot */
	static double centroidX(ImageProcessor ip, double x0) {
		double sum = 0, sumX = 0;
		for (int y = 8; y < 25; y++) for (int x = (int) x0 - 8; x < x0 + 8; x++) {
			double v = ip.get(x, y) - 1000;
			sum += v;
			sumX += v * x;
		}
		return sumX / sum;
	}

	@Test
	public void resamplesEachFrameBackByTheDrift() throws Exception {
		File input = movie(0.05);
		TestStacks.runWithChooser(new ZL_driftCompensator(), "no", folder.getRoot());

		ImagePlus out = IJ.openImage(input.getPath() + "resampled.tif");
		assertEquals(41, out.getStackSize());
		double first = centroidX(out.getStack().getProcessor(1), 21), last = centroidX(out.getStack().getProcessor(41), 21);
		assertEquals(first, last, 0.3); // the input moves 2 px
	}

	@Test
	public void spotsCommandFindsTheDrift() throws Exception {
		File input = movie(0.1);
		TestStacks.runWithChooser(new ZL_driftCompensatorSPOTS(), "frame=5", folder.getRoot());

		List<String> lines = Files.readAllLines(new File(input.getPath() + "-DriftCorrection.csv").toPath());
		assertEquals(42, lines.size());
		double first = Double.parseDouble(lines.get(1).split(",")[1]), last = Double.parseDouble(lines.get(41).split(",")[1]);
		assertEquals(4.0, last - first, 0.6);
		ImagePlus out = IJ.openImage(input.getPath() + "resampled.tif");
		assertEquals(centroidX(out.getStack().getProcessor(1), 22), centroidX(out.getStack().getProcessor(41), 22), 0.6);
	}

	@Test
	public void alexModeReusesTheShiftsOfTheFirstHalf() throws Exception {
		// ALEX: the second half of the stack repeats the drift of the first half
		ImageStack half = TestStacks.spots(128, 64, 20, SPOTS, 0, 0.1, 0), stack = new ImageStack(128, 64);
		for (int i = 0; i < 40; i++) stack.addSlice(null, half.getProcessor(i % 20 + 1).duplicate());
		File input = new File(TestStacks.save(stack, folder.getRoot(), "alex.tif"));
		TestStacks.runWithChooser(new ZL_driftCompensatorSPOTS(), "yes frame=5", folder.getRoot());

		assertEquals(21, Files.readAllLines(new File(input.getPath() + "-DriftCorrection.csv").toPath()).size());
		ImageStack out = IJ.openImage(input.getPath() + "resampled.tif").getStack();
		for (int f = 1; f <= 20; f++) assertArrayEquals((short[]) out.getPixels(f), (short[]) out.getPixels(f + 20));
	}
}
