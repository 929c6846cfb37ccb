import static org.junit.Assert.assertEquals;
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
	static final String ACCEPTOR = "Region,Acceptor,Right,0,64,64,128,500,0,0,0,false,?-64:0,41";

	File stack() {
		return new File(TestStacks.save(TestStacks.spots(128, 64, 40, ZSpotDetect2Test.PAIRS, 20, 0, 0),
				folder.getRoot(), "psm.tif"));
	}

	File design(String... lines) throws Exception {
		File file = new File(folder.getRoot(), "design.csv");
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	@Test
	public void writesThePairProfileOfTheMatchedTraces() throws Exception {
		File stack = stack();
		File design = design("PSM_EXPERIMENT_DESIGN_FILE", SOURCE, ACCEPTOR);
		TestStacks.answerDialogs("sigma=2 stack=" + stack + " open=" + design);
		new Z_PsmAnalysis().run("");

		List<String> profile = Files.readAllLines(new File(folder.getRoot(), "psm.tif-pairProfile.csv").toPath());
		String[] head = profile.get(0).split(", , ");
		assertEquals(3, head.length);
		for (String trace : head) { // donor x-y, acceptor x-y
			String[] xy = trace.split("[:\\-, ]+");
			assertEquals(Double.parseDouble(xy[1]) + 64, Double.parseDouble(xy[4]), 0.5);
			assertEquals(Double.parseDouble(xy[2]), Double.parseDouble(xy[5]), 0.5);
		}
		// volumes: donor and acceptor of the first trace before (frame 10) and after (frame 30) the step
		String[] before = profile.get(10).split(","), after = profile.get(30).split(",");
		assertTrue(Double.parseDouble(before[0]) > 2 * Double.parseDouble(after[0]));
		assertTrue(Double.parseDouble(after[1]) > 2 * Double.parseDouble(before[1]));
	}
}
