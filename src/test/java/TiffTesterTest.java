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
		assertEquals(90.0, Double.parseDouble(lines[10].split(",")[1].trim()), 0.0);
	}
}
