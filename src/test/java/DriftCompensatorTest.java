import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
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

	/**
	 * Each entry is {x, y, amplitude before the step, amplitude from the step on}. The two
	 * amplitudes are equal, so the only change over the frames is the drift.
	 */
	static final double[][] SPOTS = { { 20, 16, 6000, 6000 }, { 84, 16, 3000, 3000 }, { 40, 34, 6000, 6000 },
			{ 104, 40, 3000, 3000 }, { 26, 50, 6000, 6000 }, { 90, 48, 3000, 3000 } };

	File movie(String name, int frames, double driftX, double driftY) {
		return new File(TestStacks.save(TestStacks.spots(128, 64, frames, SPOTS, 0, driftX, driftY), folder.getRoot(),
				name));
	}

	/** the intensity centroid (x, y) in a 17 x 17 box around (x0, y0) */
	static double[] centroid(ImageProcessor ip, double x0, double y0) {
		double sum = 0, sumX = 0, sumY = 0;
		for (int y = (int) Math.round(y0) - 8; y <= Math.round(y0) + 8; y++)
			for (int x = (int) Math.round(x0) - 8; x <= Math.round(x0) + 8; x++) {
				// Subtracts the 1000 background so the centroid is that of the spot alone. The 17
				// x 17 box reaches 8 px, or four sigmas of 2, from the centre.
				double v = ip.get(x, y) - 1000;
				sum += v;
				sumX += v * x;
				sumY += v * y;
			}
		return new double[] { sumX / sum, sumY / sum };
	}

	/**
	 * both commands move every frame to the mean position of the input's spots over the drifting frames, and
	 * leave the background of the rows near the bottom as it was
	 */
	static ImageStack assertSpotsAtTheirMeanPosition(File input, int driftingFrames, double driftX, double driftY) {
		ImageStack out = IJ.openImage(input.getPath() + "resampled.tif").getStack();
		// The drift is linear, frame f sits at x0 + drift * (f - 1), and the mean over n frames is
		// x0 + drift * (n - 1) / 2. For example, 41 frames at 0.05 px give 20 + 1.0 = 21.
		double meanX = SPOTS[0][0] + driftX * (driftingFrames - 1) / 2, meanY = SPOTS[0][1] + driftY * (driftingFrames - 1) / 2;
		for (int f = 1; f <= out.getSize(); f++) {
			ImageProcessor ip = out.getProcessor(f);
			double[] c = centroid(ip, meanX, meanY);
			assertEquals("x in frame " + f, meanX, c[0], 0.15);
			assertEquals("y in frame " + f, meanY, c[1], 0.15);
			// Rows 58 to 62 and columns 4 to 123 lie at least 8 px, four sigmas, from every spot.
			// Only the background is counted there.
			for (int y = 58; y < 63; y++) {
				double sum = 0;
				for (int x = 4; x < 124; x++) sum += ip.get(x, y);
				assertEquals("background of row " + y + " in frame " + f, 1000, sum / 120, 15);
			}
		}
		return out;
	}

	/** the drift in x and y from the first to the last frame, as the spots command's CSV gives it */
	static void assertCsvDrift(File input, int frames, double driftX, double driftY) throws Exception {
		List<String> lines = Files.readAllLines(new File(input.getPath() + "-DriftCorrection.csv").toPath());
		// A header line plus one line per frame.
		assertEquals(frames + 1, lines.size());
		String[] first = lines.get(1).split(","), last = lines.get(frames).split(",");
		assertEquals(driftX * (frames - 1), Double.parseDouble(last[1]) - Double.parseDouble(first[1]), 0.1);
		assertEquals(driftY * (frames - 1), Double.parseDouble(last[2]) - Double.parseDouble(first[2]), 0.1);
	}

	@Test
	public void resamplesEachFrameBackByTheDrift() throws Exception {
		File input = movie("drift.tif", 41, 0.05, -0.04);
		TestStacks.runWithChooser(new ZL_driftCompensator(), "no", folder.getRoot());

		assertEquals(41, assertSpotsAtTheirMeanPosition(input, 41, 0.05, -0.04).getSize());
	}

	@Test
	public void resamplesShiftsOfMoreThanAPixel() throws Exception {
		File input = movie("drift.tif", 41, 0.1, 0.03); // frame 41 moves back by 2 px in x
		TestStacks.runWithChooser(new ZL_driftCompensator(), "no", folder.getRoot());

		assertEquals(41, assertSpotsAtTheirMeanPosition(input, 41, 0.1, 0.03).getSize());
	}

	@Test
	public void spotsCommandFindsTheDrift() throws Exception {
		File input = movie("drift.tif", 41, 0.05, -0.04);
		TestStacks.runWithChooser(new ZL_driftCompensatorSPOTS(), "frame=5", folder.getRoot());

		assertCsvDrift(input, 41, 0.05, -0.04);
		assertSpotsAtTheirMeanPosition(input, 41, 0.05, -0.04);
	}

	@Test
	public void alexModeReusesTheShiftsOfTheFirstHalf() throws Exception {
		// ALEX: the second half of the stack repeats the drift of the first half
		ImageStack half = TestStacks.spots(128, 64, 20, SPOTS, 0, 0.08, 0), stack = new ImageStack(128, 64);
		// i % 20 + 1 adds frames 1 to 20 twice, so the second half repeats the first half's drift
		// exactly.
		for (int i = 0; i < 40; i++) stack.addSlice(null, half.getProcessor(i % 20 + 1).duplicate());
		File input = new File(TestStacks.save(stack, folder.getRoot(), "alex.tif"));
		TestStacks.runWithChooser(new ZL_driftCompensatorSPOTS(), "yes frame=5", folder.getRoot());

		// The CSV covers only the first half, 20 frames.
		assertCsvDrift(input, 20, 0.08, 0);
		ImageStack out = assertSpotsAtTheirMeanPosition(input, 20, 0.08, 0);
		// Each frame of the second half must come out identical to its match in the first half.
		for (int f = 1; f <= 20; f++) assertArrayEquals((short[]) out.getPixels(f), (short[]) out.getPixels(f + 20));
	}
}
