/*
 * Runs the PSM analysis as an ImageJ command: a dialog fills the static psmParameters, then the
 * chosen 16-bit stack is read twice through one ZTiffOpener. The first pass detects spots into the
 * shared SingletonSpotList, up to the design's initial-frame limit, and compiles traces to a CSV.
 * The regions are then organized or matched, and the second pass over every frame adds the missing
 * Gaussians. Sigma finding, baseline correction and output run only when both passes complete,
 * after the stack is closed in a finally block.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * starts the PSM experiment-design analysis: asks for the parameters, the 16-bit
 * stack and the design file, then drives PsmExperimentDesign through the stack
 */
public class Z_PsmAnalysis implements PlugIn {

	public void run(String arg) {
		GenericDialog gd = new GenericDialog("PSM analysis");
		gd.addNumericField("sigma", psmParameters.fixedSigmaVal, 2);
		gd.addNumericField("min num of spots", psmParameters.minNumOfSpots, 0);
		gd.addNumericField("start of analysis frame", psmParameters.startOfAnalysisFrame, 0);
		gd.addCheckbox("ALEX style", psmParameters.ALEXstyle);
		gd.addCheckbox("single trace files", psmParameters.singleTraceFiles);
		gd.addCheckbox("force pairs", psmParameters.forcePairs);
		gd.addCheckbox("debug Gaussian fitting", psmParameters.debugGaussianFitting);
		gd.addNumericField("x limit of histograms", psmParameters.xHistLimit, 0);
		gd.addNumericField("y limit of histograms", psmParameters.yHistLimit, 0);
		gd.showDialog();
		if (gd.wasCanceled()) return;
		// GenericDialog hands back numbers and checkboxes in the order they were added, so these
		// reads must keep the order of the add calls above.
		psmParameters.fixedSigmaVal = gd.getNextNumber();
		// This is derived here because it depends on the sigma just read: sigma 2 gives (int) (6 +
		// 1.5) = 7.
		psmParameters.integrationSideLen = (int) (3 * psmParameters.fixedSigmaVal + 1.5);
		psmParameters.minNumOfSpots = (int) gd.getNextNumber();
		psmParameters.startOfAnalysisFrame = (int) gd.getNextNumber();
		psmParameters.ALEXstyle = gd.getNextBoolean();
		psmParameters.singleTraceFiles = gd.getNextBoolean();
		psmParameters.forcePairs = gd.getNextBoolean();
		psmParameters.debugGaussianFitting = gd.getNextBoolean();
		psmParameters.xHistLimit = gd.getNextNumber();
		psmParameters.yHistLimit = gd.getNextNumber();

		OpenDialog od = new OpenDialog("Stack to analyze (16-bit TIFF)...", "");
		String dir = od.getDirectory(), name = od.getFileName();
		// A cancelled open dialog leaves the file name null, and the command ends before anything
		// is read.
		if (name == null) return;
		ZTiffOpener opener = new ZTiffOpener(dir, name);
		if (!opener.fileIsReadyToRead()) {
			IJ.showMessage("cannot read " + dir + name);
			return;
		}
		int numOfFrames = opener.getNumOfFrames();
		ImageParams.getInstance().setParams(dir, name, opener.getWidth(), opener.getHeight(), numOfFrames);

		PsmExperimentDesign design = new PsmExperimentDesign();
		// Every return inside this block still reaches the finally below, so the stack is closed
		// even when the design is refused or a frame is missing.
		try { // the stack is closed on every way out
			if (!design.getParameters()) return;
			design.logExperimentDesign();
			if (!design.checkImage()) {
				IJ.showMessage("a region of the design lies outside the image");
				return;
			}
			design.computeDriftCorrection(dir, name, psmParameters.ALEXstyle);

			// Spot ids are list indices, so the list is emptied here to restart the numbering at 0
			// instead of adding to an earlier run's spots.
			SingletonSpotList.getInstance().cleanup();
			// Detection covers frames 1 to the smaller of the design's limit and the stack length:
			// a limit of 41 on a 100-frame stack stops at 41.
			int lastFrame = Math.min(design.getMaxInitialFrames(), numOfFrames);
			for (int frame = 1; frame <= lastFrame; frame++) {
				IJ.showStatus(" detecting spots, frame " + frame + "/" + lastFrame);
				short[] pixels = opener.getNextFrame();
				if (pixels == null) {
					IJ.showMessage("cannot read frame " + frame + " of " + dir + name);
					return;
				}
				design.analyzeFrame(pixels, frame);
				zLog.getInstance().log(" frame " + frame + " spots: " + design.getSpotNumbers(frame));
			}

			PrintWriter pw = null;
			try {
				pw = new PrintWriter(new FileWriter(dir + name + "-compiledTraces.csv"));
				design.compileTraces(pw);
			} catch (IOException e) {
				IJ.showMessage("cannot write " + dir + name + "-compiledTraces.csv");
				return;
			} finally {
				// The writer is null when opening the file failed, so only a writer that was
				// actually opened is closed.
				if (pw != null) pw.close();
			}
			if (psmParameters.showSpotDebugImage) showDetectedSpots(design, dir + name);

			if (design.numOfRegions == 1) design.organizeSingleRegion();
			else design.matchRegions();

			// Reopening starts getNextFrame again at frame 1, and this pass covers every frame,
			// not just the detection frames.
			opener.reopen();
			for (int frame = 1; frame <= numOfFrames; frame++) {
				IJ.showStatus(" fitting the marked traces, frame " + frame + "/" + numOfFrames);
				short[] pixels = opener.getNextFrame();
				if (pixels == null) {
					IJ.showMessage("cannot read frame " + frame + " of " + dir + name);
					return;
				}
				design.addMissingGaussians(pixels, frame);
			}
		} finally {
			opener.close();
		}
		// These calls sit after the finally, so they run only when no return was taken inside it.
		design.findSigma();
		design.correctBaseline();

		design.printDonorAcceptorTraces(design.sortTraces());
		design.showMatchedTraces(dir, name);
		for (int r = 0; r < design.numOfRegions; r++) design.plotHistogram(r, name, design.getRegion(r).RegionName);
		SingletonSpotList.getInstance().cleanup();
	}

	/** the stack with a box on every detected spot */
	private void showDetectedSpots(PsmExperimentDesign design, String path) {
		ImagePlus imagePlus = new ImagePlus(path);
		ImageStack stack = imagePlus.getStack();
		SingletonSpotList spots = SingletonSpotList.getInstance();
		for (int spotId : design.getDetectedSpotIds()) {
			SpotData sd = spots.getSpot(spotId);
			// Adding 0.5 and truncating rounds a non-negative centre to the nearest pixel, e.g.
			// 20.6 becomes 21; the frame id indexes the 1-based stack directly.
			design.drawRectangle(stack.getProcessor(sd.frameId), (int) (sd.cX + 0.5), (int) (sd.cY + 0.5),
					psmParameters.integrationSideLen, "");
		}
		imagePlus.setTitle(imagePlus.getTitle() + " detected spots");
		imagePlus.show();
	}
}
