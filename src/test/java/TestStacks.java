import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.io.FileSaver;
import ij.plugin.PlugIn;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * synthetic 16-bit stacks with Gaussian spots (sigma 2) on a noisy background, and
 * ways to answer the commands' dialogs
 */
class TestStacks {

	/**
	 * @param spots {x, y, amplitude before stepFrame, amplitude from stepFrame on}
	 * @param driftX each frame moves every spot by driftX, likewise driftY
	 */
	static ImageStack spots(int width, int height, int frames, double[][] spots, int stepFrame, double driftX,
			double driftY) {
		// A fixed seed gives the same noise on every call, so two calls with equal arguments give
		// equal stacks.
		Random random = new Random(1);
		ImageStack stack = new ImageStack(width, height);
		for (int f = 1; f <= frames; f++) {
			short[] pixels = new short[width * height];
			for (int i = 0; i < pixels.length; i++) {
				// A background of 1000 plus Gaussian noise with a standard deviation of 20.
				double value = 1000 + 20 * random.nextGaussian();
				for (double[] s : spots) {
					double dx = i % width - s[0] - driftX * (f - 1), dy = i / width - s[1] - driftY * (f - 1);
					// exp(-r² / 8) is a Gaussian of sigma 2. Frames before stepFrame use s[2] and
					// the rest use s[3], so a stepFrame of 0 or 1 uses s[3] throughout.
					value += (f < stepFrame ? s[2] : s[3]) * Math.exp(-(dx * dx + dy * dy) / 8);
				}
				// Values are clamped to 16 bits. Values above 32767 are stored as negative shorts,
				// which ImageJ reads as unsigned.
				pixels[i] = (short) Math.min(65535, Math.round(value));
			}
			stack.addSlice(null, new ShortProcessor(width, height, pixels, null));
		}
		return stack;
	}

	/** a detected spot, as GaussianFitter.fitGaussian reports it, in the spot list */
	static SpotData spot(int frame, double x, double y, double amplitude) {
		SingletonSpotList.getInstance().addSpot(frame,
				new float[] { (float) x, (float) y, 0, 2, -0.125f, (float) amplitude, 1000 });
		return SingletonSpotList.getInstance().getLastSpot();
	}

	static String save(ImageStack stack, File dir, String name) {
		String path = new File(dir, name).getPath();
		new FileSaver(new ImagePlus(name, stack)).saveAsTiffStack(path);
		return path;
	}

	/** how many of this process's open file handles point at file (Linux: /proc/self/fd) */
	static int openHandles(File file) throws IOException {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) n++;
			} catch (IOException e) { // closed meanwhile
			}
		}
		return n;
	}

	/** ImageJ's dialogs in the calling thread take their answers from these macro options */
	static void answerDialogs(String options) {
		// ImageJ hands macro options only to threads whose name starts with "Run$_".
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
	}

	/** runs the command, its dialogs answered by options, and picks the files in its file chooser */
	static void runWithChooser(final PlugIn command, final String options, final File... files) throws Exception {
		// The command runs on its own thread because its file chooser blocks until a file is
		// approved.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				answerDialogs(options);
				command.run("");
			}
		});
		thread.start();
		JFileChooser found = null;
		// Polls every 100 ms, up to 300 times, for 30 s in all, for a showing file chooser.
		for (int i = 0; i < 300 && found == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) if (w.isShowing() && found == null) found = findChooser(w);
		}
		final JFileChooser chooser = found;
		// The chooser is changed only on the Swing event thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setCurrentDirectory(files[0].getParentFile());
				if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
				else chooser.setSelectedFile(files[0]);
				chooser.approveSelection();
			}
		});
		// Waits at most 120 s for the command to finish.
		thread.join(120000);
	}

	private static JFileChooser findChooser(Component c) {
		if (c instanceof JFileChooser) return (JFileChooser) c;
		if (c instanceof Container) for (Component child : ((Container) c).getComponents()) {
			JFileChooser chooser = findChooser(child);
			if (chooser != null) return chooser;
		}
		return null;
	}
}
