/*
 * Tests Z_analyzeFretProfiles5 on pair-profile CSVs built here. In each pair the donor falls from
 * 6000 to 1500 and the acceptor rises from 1500 to 6000 at a chosen frame, with Gaussian noise of
 * 100. One test checks the per-event rows of statsOut.csv. The other checks that every chosen
 * file, including an empty one, is closed after reading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FretProfilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** pair profiles as ZSpotDetect2_ writes them: donor steps down and acceptor up at the given frames */
	File profile(String name, int frames, int... steps) throws Exception {
		// The seed is the number of steps, so each profile's noise repeats from run to run.
		Random random = new Random(steps.length);
		List<String> lines = new ArrayList<String>();
		String head = "";
		for (int p = 0; p < steps.length; p++) head += (p + 1) + ":10.00-20.00, 74.00-20.00,FRET,";
		lines.add(head);
		for (int f = 1; f <= frames; f++) {
			String line = "";
			for (int step : steps) {
				double d = (f < step ? 6000 : 1500) + 100 * random.nextGaussian();
				double a = (f < step ? 1500 : 6000) + 100 * random.nextGaussian();
				// The third column is a / (a + d): 1500 / 7500 = 0.2 before the step and 6000 /
				// 7500 = 0.8 after it, the values row[8] is checked against.
				line += d + ", " + a + ", " + a / (a + d) + ",";
			}
			lines.add(line);
		}
		lines.add(""); // a trailing empty line
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), lines);
		return file;
	}

	@Test
	public void writesOneStatsLinePerEventOfEveryPair() throws Exception {
		File one = profile("pairProfile1.csv", 40, 20), two = profile("pairProfile2.csv", 60, 15, 45);
		TestStacks.runWithChooser(new Z_analyzeFretProfiles5(), "", one, two);

		List<String> stats = Files.readAllLines(new File(folder.getRoot(), "statsOut.csv").toPath());
		assertEquals(7, stats.size()); // header, two events of each of the three pairs
		// A step at frame s splits a pair into events 0 to s - 1 and s - 1 to the last frame, so a
		// step at 20 in 40 frames gives 0-19 and 19-40.
		int[][] expected = { { 0, 19 }, { 19, 40 }, { 0, 14 }, { 14, 60 }, { 0, 44 }, { 44, 60 } };
		for (int i = 0; i < 6; i++) {
			String[] row = stats.get(i + 1).split(",\\s*");
			assertEquals(expected[i][0], Integer.parseInt(row[2]));
			assertEquals(expected[i][1], Integer.parseInt(row[3]));
			assertTrue(Double.parseDouble(row[5]) < 150); // donor stdev: the noise only, no frame of the other state
			assertEquals(i % 2 == 0 ? 0.2 : 0.8, Double.parseDouble(row[8]), 0.05);
		}
		assertTrue(new File(two.getPath() + "-anlz.csv").exists());
	}

	@Test
	public void everyChosenFileIsClosedAfterReading() throws Exception {
		File one = profile("pairProfile1.csv", 40, 20), empty = new File(folder.getRoot(), "empty.csv");
		empty.createNewFile();
		TestStacks.runWithChooser(new Z_analyzeFretProfiles5(), "", one, empty);

		// The empty file adds no row: the header plus the two events of the one pair.
		assertEquals(3, Files.readAllLines(new File(folder.getRoot(), "statsOut.csv").toPath()).size());
		assertEquals(0, TestStacks.openHandles(one)); // its trailing empty line ends the reading
		assertEquals(0, TestStacks.openHandles(empty));
	}
}
