/*
 * Captures what Z_TiffTester prints and checks 101 lines of "fraction, value", each value being
 * the k-th largest of 0 to 99.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TiffTesterTest {

	@Test
	public void logsTheKthLargestValues() {
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		try {
			new Z_TiffTester().run("");
		} finally {
			System.setOut(console);
		}
		String[] lines = log.toString().trim().split("\n");
		assertEquals(101, lines.length);
		for (String line : lines) { // fraction f: the k-th largest of 0..99, k = round(100 f), at least 1
			String[] fractionAndValue = line.split(",");
			// For fraction 0.25, k = 25 and the value must be 75; fraction 0 still gives k = 1 and
			// value 99.
			long k = Math.max(1, Math.round(100 * Double.parseDouble(fractionAndValue[0])));
			assertEquals(line, 100 - k, Double.parseDouble(fractionAndValue[1].trim()), 0.0);
		}
	}
}
