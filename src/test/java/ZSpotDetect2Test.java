import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZSpotDetect2Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// three donors with acceptor partners 64 px to the right; donor steps down, acceptor up at frame 20
	static final double[][] PAIRS = { { 20, 16, 6000, 1500 }, { 84, 16, 1500, 6000 }, { 40, 34, 6000, 1500 },
			{ 104, 34, 1500, 6000 }, { 26, 50, 6000, 1500 }, { 90, 50, 1500, 6000 } };

	@Test
	public void findsThePairsAndWritesTheirProfiles() throws Exception {
		File dir = folder.getRoot();
		ImagePlus imp = IJ.openImage(TestStacks.save(TestStacks.spots(128, 64, 40, PAIRS, 20, 0, 0), dir, "pairs.tif"));
		TestStacks.answerDialogs("sigma=2 draw compute select=" + new File(dir, "pairProfile.csv"));
		ZSpotDetect2_ plugin = new ZSpotDetect2_();
		plugin.setup("", imp);
		plugin.run(imp.getProcessor());

		List<String> pairs = Files.readAllLines(new File(dir, "DAPairData.csv").toPath());
		assertEquals(4, pairs.size());
		for (int i = 1; i <= 3; i++) {
			List<String> profile = Files.readAllLines(new File(dir, "pairProfile" + i + ".csv").toPath());
			String[] head = profile.get(0).split("[:\\-, ]+");
			double dx = Double.parseDouble(head[1]), dy = Double.parseDouble(head[2]);
			assertEquals(dx + 64, Double.parseDouble(head[3]), 0.5);
			assertEquals(dy, Double.parseDouble(head[4]), 0.5);
			boolean known = false;
			for (int p = 0; p < PAIRS.length; p += 2)
				known |= Math.abs(PAIRS[p][0] - dx) < 0.5 && Math.abs(PAIRS[p][1] - dy) < 0.5;
			assertTrue(known);
			// frame 10 before the step, frame 30 after: donor down, acceptor up
			String[] before = profile.get(10).split(","), after = profile.get(30).split(",");
			assertTrue(Double.parseDouble(before[0]) > 4000 && Double.parseDouble(after[0]) < 2500);
			assertTrue(Double.parseDouble(before[1]) < 2500 && Double.parseDouble(after[1]) > 4000);
		}
		assertTrue(new File(dir, "ZDLogFile.txt").exists());
		assertTrue(new File(dir, "AllDADataDonors.csv").exists());
	}
}
