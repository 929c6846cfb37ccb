/*
 * Runs ZSpotDetect2_ on synthetic 128×64 stacks of donor–acceptor pairs and checks the pair list,
 * profiles, log, overlay and Gaussian output written to a temporary folder. It also tests
 * LowLevelSD's spot-pixel filter at the image edges, and drives TraceList and MatchMaker directly
 * on hand-placed spots. The spot list is a shared singleton, emptied before each test and again
 * inside traces, so one test's spots never feed another. Dialogs are answered through macro
 * options set on the test thread before setup and run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZSpotDetect2Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void emptySpotList() { // as in a new ImageJ
		SingletonSpotList.getInstance().cleanup();
	}

	// three donors with acceptor partners 64 px to the right; donor steps down, acceptor up at frame 20
	static final double[][] PAIRS = { { 20, 16, 6000, 1500 }, { 84, 16, 1500, 6000 }, { 40, 34, 6000, 1500 },
			{ 104, 34, 1500, 6000 }, { 26, 50, 6000, 1500 }, { 90, 50, 1500, 6000 } };

	/** runs the plug-in on a stack of the pairs with these dialog answers, its output named outputName */
	File detect(int frames, String options, String outputName) {
		File dir = folder.getRoot();
		// Saving and reopening gives an image read from a file, unlike the in-memory stack of the
		// selection test.
		return detect(IJ.openImage(TestStacks.save(TestStacks.spots(128, 64, frames, PAIRS, 20, 0, 0), dir, "pairs.tif")),
				options, outputName);
	}

	/** runs the plug-in on imp and its selection with these dialog answers, its output named outputName */
	File detect(ImagePlus imp, String options, String outputName) {
		File dir = folder.getRoot();
		// Every run uses sigma 2, and select names the output file in the temporary folder; the
		// folder is returned so tests can read the files written beside it.
		TestStacks.answerDialogs("sigma=2 " + options + " select=" + new File(dir, outputName));
		ZSpotDetect2_ plugin = new ZSpotDetect2_();
		plugin.setup("", imp);
		plugin.run(imp.getProcessor());
		return dir;
	}

	@Test
	public void findsThePairsAndWritesTheirProfiles() throws Exception {
		File dir = detect(40, "create draw compute", "pairProfile.csv");

		List<String> pairs = Files.readAllLines(new File(dir, "DAPairData.csv").toPath());
		// A header line plus one line per pair means all three pairs were found.
		assertEquals(4, pairs.size());
		for (int i = 1; i <= 3; i++) {
			List<String> profile = Files.readAllLines(new File(dir, "pairProfile" + i + ".csv").toPath());
			// Splits on colons, hyphens, commas and spaces; fields 1–2 are taken as the donor's x,
			// y, and fields 3–4 as the acceptor's, which must lie 64 px to the right.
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
			// The spots are 6000 and 1500 in amplitude, so the limits 4000 and 2500 separate the
			// bright state from the dim one; column 0 is the donor and column 1 the acceptor.
			assertTrue(Double.parseDouble(before[0]) > 4000 && Double.parseDouble(after[0]) < 2500);
			assertTrue(Double.parseDouble(before[1]) < 2500 && Double.parseDouble(after[1]) > 4000);
		}
		assertTrue(new File(dir, "ZDLogFile.txt").exists());
		// the color overlay labels each pair with a yellow box around its donor
		ImagePlus overlay = WindowManager.getImage("Color Overlay");
		for (int p = 0; p < PAIRS.length; p += 2)
			assertArrayEquals(new int[] { 255, 255, 0, 0 }, overlay.getPixel((int) PAIRS[p][0] - 5, (int) PAIRS[p][1]));
		assertTrue(new File(dir, "AllDADataDonors.csv").exists());
	}

	@Test
	public void analyzesTheSelectionOfAStackNotReadFromAFile() throws Exception {
		ImagePlus imp = new ImagePlus("pairs", TestStacks.spots(128, 64, 40, PAIRS, 20, 0, 0));
		// The selection starts at x = 4, so the donor at x = 20 is expected at 16 and its acceptor
		// at 84 is expected at 80.
		imp.setRoi(4, 0, 120, 64);
		File dir = detect(imp, "compute", "pairProfile.csv");

		List<String> pairs = Files.readAllLines(new File(dir, "DAPairData.csv").toPath());
		assertEquals(4, pairs.size());
		for (int i = 1; i <= 3; i++) { // positions in the selection, 4 px left of the stack's
			String[] pair = pairs.get(i).split(",");
			assertEquals(PAIRS[2 * i - 2][0] - 4, Double.parseDouble(pair[1]), 0.5);
			assertEquals(PAIRS[2 * i - 2][1], Double.parseDouble(pair[2]), 0.5);
			assertEquals(PAIRS[2 * i - 1][0] - 4, Double.parseDouble(pair[3]), 0.5);
		}
	}

	@Test
	public void moreInitialFramesThanTheStackHoldsAreRefused() throws Exception {
		// 30 initial frames in a 20-frame stack: the run must stop before writing any pair data.
		File dir = detect(20, "initial=30", "pairProfile.csv");
		assertFalse(new File(dir, "DAPairData.csv").exists());
	}

	@Test
	public void theMaxFilterReachesTheFirstAndLastRows() {
		Random random = new Random(1);
		short[] pixels = new short[32 * 32];
		for (int i = 0; i < pixels.length; i++) pixels[i] = (short) (1000 + 20 * random.nextGaussian());
		pixels[2 * 32 + 10] = 3000; // 2 rows below a brighter pixel in the top row
		pixels[10] = 5000;
		pixels[29 * 32 + 10] = 3000; // 2 rows above and left of a brighter pixel in the last row
		pixels[31 * 32 + 8] = 5000;
		pixels[16 * 32 + 16] = 3000; // alone
		byte[] spots = new byte[pixels.length];
		new LowLevelSD(pixels, 32, 32, 5).detectSpotPixels(spots); // the window of sigma 2
		// The index is y · 32 + x. The lone 3000 at (16, 16) is kept as a spot pixel, while those
		// at (10, 2) and (10, 29) are outshone by 5000 pixels in the top and last rows, 2 px away,
		// which the 5-px window must reach.
		assertEquals(1, spots[16 * 32 + 16]);
		assertEquals(0, spots[2 * 32 + 10]);
		assertEquals(0, spots[29 * 32 + 10]);
	}

	@Test
	public void gaussianProfilingOnlyLeavesNoSpotsForTheNextRun() throws Exception {
		File dir = detect(5, "gaussian write", "Gaussians.csv");
		// One header line plus three donors in each of 5 frames gives 16 lines.
		assertEquals(1 + 3 * 5, Files.readAllLines(new File(dir, "Gaussians.csv").toPath()).size()); // donors only
		assertEquals(0, SingletonSpotList.getInstance().getListSize());
	}

	// ten donors; each acceptor is its donor shifted by (shiftX, shiftY) and rotated by phi about (96, 32)
	static final double[][] DONORS = { { 10, 8 }, { 50, 10 }, { 30, 20 }, { 14, 30 }, { 44, 32 }, { 24, 42 },
			{ 56, 46 }, { 8, 54 }, { 36, 56 }, { 52, 24 } };

	TraceList traces(double shiftX, double shiftY, double phi, double acceptorAmplitude) {
		ImageParams.getInstance().setParams("", "", 128, 64, 10);
		SingletonSpotList.getInstance().cleanup();
		TraceList list = new TraceList(1.0);
		// Frames 3 to 6 each get all ten donors at amplitude 5000 plus their acceptors, so frames
		// 1, 2 and 7 hold no spots.
		for (int f = 3; f <= 6; f++) {
			for (double[] d : DONORS) {
				// The donor is shifted, then taken relative to (96, 32) so the rotation below
				// turns it about that point; with shift (64, 0) and phi 0, the acceptor sits 64 px
				// to the right.
				double x = d[0] + shiftX - 96, y = d[1] + shiftY - 32;
				list.addRealSpot(TestStacks.spot(f, d[0], d[1], 5000));
				list.addRealSpot(TestStacks.spot(f, 96 + x * Math.cos(phi) - y * Math.sin(phi),
						32 + x * Math.sin(phi) + y * Math.cos(phi), acceptorAmplitude));
			}
		}
		list.compileDandATraces(3, 64, 2000, 1000);
		return list;
	}

	/** the overlay's mapping of getResults puts each donor's acceptor on the donor */
	void assertRegistered(MatchMaker matcher, TraceList list) {
		// The checks are linear in r[0], as a small-angle rotation is, with r[1] and r[2] shifting
		// before it and r[3] and r[4] after; each of the ten pairs must land within 0.7 px.
		double[] r = matcher.getResults();
		assertEquals(DONORS.length, list.getNumOfDAPairs());
		for (int i = 0; i < list.getNumOfDAPairs(); i++) {
			TraceData d = list.getDonorPairMember(i), a = list.getAcceptorPairMember(i);
			double x = d.getcX(), y = d.getcY();
			assertEquals(a.getcX(), x + r[1] + r[0] * (y + r[2]) + r[3], 0.7);
			assertEquals(a.getcY(), y - r[0] * (x + r[1]) + r[2] + r[4], 0.7);
		}
	}

	@Test
	public void registrationRecoversShiftAndRotation() {
		TraceList list = traces(67, 2, 0, 5000);
		MatchMaker matcher = new MatchMaker(64, 0, 25, 20, 96, 32, 0, 2);
		// A shift of (67, 2), 3 px off the 64 given here, must still be matched, and the returned
		// report ends with a newline.
		assertTrue(matcher.findDonorAcceptorPairs(list, 0, 2000, 1000, false).endsWith("\n"));
		assertRegistered(matcher, list);

		list = traces(65, -1, 0.08, 5000); // without the rotation only 2 pairs fall within sigma
		matcher = new MatchMaker(64, 0, 25, 20, 96, 32, 0.05, 2);
		// With 0.05 given to the matcher and the last flag true, the 0.08 rad rotation must be
		// registered for all ten pairs.
		matcher.findDonorAcceptorPairs(list, 0, 2000, 1000, true);
		assertRegistered(matcher, list);
	}

	@Test
	public void pairsFailingTheFretOrAmplitudeRuleAreDropped() {
		TraceList list = traces(64, 0, 0, 5000); // FRET 0.5 in every frame
		// Equal amplitudes give 5000 / (5000 + 5000) = 0.5, below the 0.6 passed here, so no pair
		// remains.
		new MatchMaker(64, 0, 25, 20, 96, 32, 0, 2).findDonorAcceptorPairs(list, 0.6, 2000, 1000, false);
		assertEquals(0, list.getNumOfDAPairs());
		list = traces(64, 0, 0, 5000);
		// 0.4 is passed, but a last argument of 6000 exceeds both spots' 5000 amplitude, again
		// leaving none.
		new MatchMaker(64, 0, 25, 20, 96, 32, 0, 2).findDonorAcceptorPairs(list, 0.4, 2000, 6000, false);
		assertEquals(0, list.getNumOfDAPairs());
		list = traces(64, 0, 0, 5000);
		new MatchMaker(64, 0, 25, 20, 96, 32, 0, 2).findDonorAcceptorPairs(list, 0.4, 2000, 1000, false);
		assertEquals(DONORS.length, list.getNumOfDAPairs());
	}

	@Test
	public void placeholderSpotsCarryTheirSlice() {
		TraceList list = traces(64, 0, 0, 5000);
		new MatchMaker(64, 0, 25, 20, 96, 32, 0, 2).findDonorAcceptorPairs(list, 0, 2000, 1000, false);
		// Fills the gaps around frames 3 to 6 with placeholder spots; the donor then spans frames
		// 1 to 7.
		list.completeTraces(2, 7);
		TraceData donor = list.getDonorPairMember(0);
		assertEquals(1, donor.getFirstFrameId());
		assertEquals(7, donor.getLastFrameId());
		int[] missing = new int[4];
		int n = 0;
		// The walk ends on a negative id, and each placeholder's id must equal its frame number.
		for (int id = donor.getFirstMissingSpotId(); id >= 0; id = donor.getNextMissingSpotId(id)) {
			assertEquals(id, donor.getSpot(id).frameId);
			missing[n++] = id;
		}
		// Frames 1, 2 and 7 are placeholders, and the trailing 0 shows no fourth missing spot was
		// reported.
		assertArrayEquals(new int[] { 1, 2, 7, 0 }, missing);
	}
}
