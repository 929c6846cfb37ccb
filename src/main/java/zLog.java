import ij.IJ;

/**
 * the project's log: every message goes to ImageJ's log window, one line at a time
 */
public class zLog {

	private static zLog instance = null;

	private zLog() {
	}

	public static zLog getInstance() {
		if (instance == null) instance = new zLog();
		return instance;
	}

	public void log(String s) {
		for (String line : s.split("\n")) IJ.log(line);
	}
}
