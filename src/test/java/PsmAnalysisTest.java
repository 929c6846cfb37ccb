/*
 * Tests the PSM analysis end to end on generated 128 x 64 stacks of 40 frames, with a donor half
 * on the left and an acceptor half on the right. Each test answers the command's dialogs with a
 * prepared string and reads the files it writes. Pairing is checked as an acceptor 64 px to the
 * right of its donor at the same y. Unit tests cover fullGaussianFitting, the merging in TraceList
 * and the baseline correction in TraceData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PsmAnalysisTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final String SOURCE = "SourceRegion,Donor,Left,0,0,64,64,1000,0,0,0,false,?0:0,41";
	/**
	 * It differs from SOURCE in its type, name, bounds and the field after false;
	 * computesTheRegistrationWhenAsked sets that flag to true and empties the field that follows.
	 */
	static final String ACCEPTOR = "Region,Acceptor,Right,0,64,64,128,500,0,0,0,false,?-64:0,41";

	File design(String... lines) throws Exception {
		File file = new File(folder.getRoot(), "design.csv");
		Files.write(file.toPath(), Arrays.asList("PSM_EXPERIMENT_DESIGN_FILE"));
		Files.write(file.toPath(), Arrays.asList(lines), java.nio.file.StandardOpenOption.APPEND);
		return file;
	}

	/** runs the PSM analysis (Z_PsmAnalysis) on a 40 frame stack with these spots, returns what it wrote for the suffix */
	List<String> analyze(double[][] spots, double driftX, String options, String suffix, String... design)
			throws Exception {
		String stack = TestStacks.save(TestStacks.spots(128, 64, 40, spots, 20, driftX, 0), folder.getRoot(), "psm.tif");
		// One string answers every dialog: sigma, the checkbox keys in options, the stack path and
		// the design path.
		TestStacks.answerDialogs("sigma=2 " + options + " stack=" + stack + " open=" + design(design));
		new Z_PsmAnalysis().run("");
		return Files.readAllLines(new File(stack + suffix).toPath());
	}

	/** the header of the pair profile: per matched trace {donor x, y, acceptor x, y} */
	double[][] matchedTraces(List<String> profile) {
		String[] head = profile.get(0).split(", , ");
		double[][] traces = new double[head.length][4];
		for (int t = 0; t < head.length; t++) {
			String[] xy = head[t].split("[:\\-, ]+");
			// Tokens 1, 2, 4 and 5 of each block are kept, so token 0 and token 3 are skipped.
			for (int i = 0; i < 4; i++) traces[t][i] = Double.parseDouble(xy[i < 2 ? i + 1 : i + 2]);
		}
		return traces;
	}

	void assertPairedAcross(double[][] traces) {
		for (double[] t : traces) {
			// The acceptor lies in the right half, 64 px further in x at the same y, within half a
			// pixel.
			assertEquals(t[0] + 64, t[2], 0.5);
			assertEquals(t[1], t[3], 0.5);
		}
	}

	@Test
	public void writesThePairProfileOfTheMatchedTraces() throws Exception {
		List<String> profile = analyze(ZSpotDetect2Test.PAIRS, 0, "", "-pairProfile.csv", SOURCE, ACCEPTOR);
		double[][] traces = matchedTraces(profile);
		assertEquals(3, traces.length);
		assertPairedAcross(traces);
		// volumes: donor and acceptor of the first trace before (frame 10) and after (frame 30) the step
		String[] before = profile.get(10).split(","), after = profile.get(30).split(",");
		// Row k of the profile is frame k, because row 0 is the header; frames 10 and 30 fall on
		// either side of the step at frame 20 that analyze passes to TestStacks.spots.
		assertTrue(Double.parseDouble(before[0]) > 2 * Double.parseDouble(after[0]));
		assertTrue(Double.parseDouble(after[1]) > 2 * Double.parseDouble(before[1]));
	}

	@Test
	public void computesTheRegistrationWhenAsked() throws Exception {
		String acceptor = "Region,Acceptor,Right,0,64,64,128,500,0,0,0,true,,41";
		double[][] traces = matchedTraces(analyze(ZSpotDetect2Test.PAIRS, 0, "", "-pairProfile.csv", SOURCE, acceptor));
		assertEquals(3, traces.length);
		assertPairedAcross(traces);
	}

	@Test
	public void forcedPairsMarkADonorWithoutAcceptor() throws Exception {
		// The seventh spot has no partner in the acceptor half, so the donor gets a trace only
		// because of the force option, giving four traces; the forced trace must still sit 64 px
		// across.
		double[][] spots = Arrays.copyOf(ZSpotDetect2Test.PAIRS, 7);
		spots[6] = new double[] { 52, 52, 6000, 1500 };
		double[][] traces = matchedTraces(analyze(spots, 0, "force", "-pairProfile.csv", SOURCE, ACCEPTOR));
		assertEquals(4, traces.length);
		assertPairedAcross(traces);
	}

	@Test
	public void aSourceTraceWithTwoCandidatesWithinSigmaIsNotPaired() throws Exception {
		// the closer candidate comes first (frames 1-19), the second lies 1.5 px from it (frames 20-40)
		double[][] spots = { { 20, 16, 6000, 6000 }, { 84, 16, 3000, 0 }, { 85.5, 16, 0, 3000 }, { 40, 34, 6000, 6000 },
				{ 104, 34, 3000, 3000 } };
		// one drift estimate for both regions: a region's own would take the step to the second for drift
		String oneDrift = "perRegionDriftCorrection,false";
		// The donor at (20, 16) has two candidates 1.5 px apart, both within sigma 2, so it is
		// left unpaired; only the pair at (40, 34) remains.
		double[][] traces = matchedTraces(analyze(spots, 0, "", "-pairProfile.csv", oneDrift, SOURCE, ACCEPTOR));
		assertEquals(1, traces.length);
		assertEquals(40, traces[0][0], 0.5);

		double[][] acceptorSource = { { 84, 16, 6000, 6000 }, { 20, 16, 3000, 0 }, { 21.5, 16, 0, 3000 },
				{ 40, 34, 3000, 3000 }, { 104, 34, 6000, 6000 } };
		// Here the roles are swapped: the acceptor half is the source region and the donor half is
		// mapped onto it.
		traces = matchedTraces(analyze(acceptorSource, 0, "", "-pairProfile.csv", oneDrift,
				"SourceRegion,Acceptor,Right,0,64,64,128,500,0,0,0,false,?0:0,41",
				"Region,Donor,Left,0,0,64,64,1000,0,0,0,false,?-64:0,41"));
		assertEquals(1, traces.length);
		assertEquals(40, traces[0][2], 0.5); // the source region, here the acceptor, comes first
	}

	@Test
	public void driftIsCorrectedPerRegionFromTheFirstFrame() throws Exception {
		List<String> drift = analyze(ZSpotDetect2Test.PAIRS, 0.05, "", "-DriftCorrection.csv",
				"perRegionDriftCorrection,true", SOURCE, ACCEPTOR);
		assertEquals(41, drift.size()); // header, 40 frames
		for (int column = 1; column <= 3; column += 2) { // X0, X1
			double x0 = Double.parseDouble(drift.get(1).split(",")[column]);
			double x1 = Double.parseDouble(drift.get(2).split(",")[column]);
			double x39 = Double.parseDouble(drift.get(40).split(",")[column]);
			// Over 39 frames, a drift of 0.05 px per frame adds up to 1.95 px; one step between
			// the first two frames is 0.05.
			assertEquals(0.05 * 39, x39 - x0, 0.3);
			assertEquals(0.05, x1 - x0, 0.03);
		}
	}

	@Test
	public void designFilesWithABadRegionOrNoSourceRegionAreRefused() throws Exception {
		// The second region's bounds swap the first and third numbers of ACCEPTOR, which
		// getParameters must refuse.
		TestStacks.answerDialogs("open=" + design(SOURCE, "Region,Acceptor,Right,64,64,0,128,500,0,0,0,false,?-64:0,41"));
		assertFalse(new PsmExperimentDesign().getParameters());
		// This design has no SourceRegion line.
		TestStacks.answerDialogs("open=" + design(ACCEPTOR));
		assertFalse(new PsmExperimentDesign().getParameters());
	}

	@Test
	public void designFilesAreClosedWhetherReadOrRefused() throws Exception {
		File file = design(SOURCE, ACCEPTOR);
		TestStacks.answerDialogs("open=" + file);
		assertTrue(new PsmExperimentDesign().getParameters());
		assertEquals(0, TestStacks.openHandles(file));
		Files.write(file.toPath(), Arrays.asList("not a design file"));
		TestStacks.answerDialogs("open=" + file);
		assertFalse(new PsmExperimentDesign().getParameters());
		// The handle count must be zero after a refusal as well as after a successful read.
		assertEquals(0, TestStacks.openHandles(file));
	}

	@Test
	public void singleTraceFilesFollowTheOrderOfTheTraces() throws Exception {
		// one region, Gaussian fit debugging: the trace with the step comes first
		double[][] spots = { { 20, 16, 6000, 6000 }, { 40, 34, 6000, 1500 }, { 26, 50, 6000, 6000 } };
		List<String> first = analyze(spots, 0, "single debug", "-pairProfile1.csv", SOURCE);
		// Splitting on ':' and '-' leaves the first trace's x in token 1 and its y in token 2.
		String[] head = first.get(0).split("[:\\-]");
		assertEquals(40, Double.parseDouble(head[1]), 0.5);
		assertEquals(34, Double.parseDouble(head[2]), 0.5);
	}

	@Test
	public void brightSpotsAreFittedOnTheirCentreAndTheEdgePixelsKept() {
		// a spot between two bright lines: the 28 edge pixels on the lines are kept, the 12 others not
		short[] pixels = new short[40 * 40];
		for (int i = 0; i < pixels.length; i++) {
			int dx = i % 40 - 20, dy = i / 40 - 20;
			double line = Math.abs(dx) == 2 || Math.abs(dx) == 3 ? 3000 : 0;
			// The spot is 1000 + 3000 * exp(-r^2 / 8), a Gaussian of sigma 2, with lines of 3000
			// added at columns 17, 18, 22 and 23.
			pixels[i] = (short) (1000 + line + 3000 * Math.exp(-(dx * dx + dy * dy) / 8.0));
		}
		psmParameters.fixedSigmaVal = 2;
		SpotData spot = new SpotData();
		spot.cX = spot.cY = 20;
		spot.amplitude = 3000;
		new fullGaussianFitting(7, 40).fitFullGaussian(pixels, spot, 100);
		assertEquals(9 + 28, spot.fittingFraction, 0);
	}

	@Test
	public void mergedTracesKeepTheSpotsOfBoth() {
		ImageParams.getInstance().setParams("", "", 64, 64, 10);
		TraceList list = new TraceList(1.0);
		list.addRealSpot(TestStacks.spot(1, 10.0, 10, 3000));
		list.addRealSpot(TestStacks.spot(2, 11.1, 10, 4000)); // too far from 10.0: a second trace
		list.addRealSpot(TestStacks.spot(3, 10.9, 10, 3000)); // the first trace moves to 10.45
		list.mergeTraces();
		assertEquals(1, list.getNumOfTraces());
		assertEquals(4000, list.getTrace(0).getAmplitude(2), 0);
		// This is the mean x of all three spots: (10.0 + 11.1 + 10.9) / 3 = 32 / 3, so the merge
		// weights every spot equally.
		assertEquals(32.0 / 3, list.getTrace(0).getcX(), 1e-4);
	}

	@Test
	public void baselineCorrectionFitsALineToTheMarkedTrace() {
		ImageParams.getInstance().setParams("", "", 64, 64, 10);
		TraceData trace = new TraceData(20, 20); // a marked, completed trace
		for (int f = 1; f <= 10; f++) trace.setSpotAmplitudeAndBaseline(f, 500, 1000 + 10 * f + (f % 2 == 0 ? 30 : -30));
		trace.correctBackground();
		for (int f = 1; f <= 10; f++) {
			// The correction moves intensity between baseline and amplitude, but their sum per
			// frame stays as it was.
			assertEquals(1500 + 10 * f + (f % 2 == 0 ? 30 : -30), trace.getAmplitude(f) + trace.getBaseline(f), 0.01);
			// A zero second difference means the corrected baseline of consecutive frames lies on
			// a straight line.
			if (f > 1 && f < 10) // on a line
				assertEquals(0, trace.getBaseline(f - 1) - 2 * trace.getBaseline(f) + trace.getBaseline(f + 1), 0.01);
		}
	}
}
