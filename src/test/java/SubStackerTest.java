/*
 * Checks that ZL_subStacker writes the frames named in its dialog to the input's path plus
 * "(first-last).zout.tif", matching the input pixel for pixel. The file is picked in its file
 * chooser. Inputs are a saved spot stack, the plug-in's own output, and a hand-written big-endian
 * TIFF whose IFDs follow each frame's pixels; Z_TiffOpener must also read that TIFF frame by
 * frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImageStack;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubStackerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One spot at (10, 8) has amplitude 3000, dropping to 500 from frame 9, and drifts 0.5 px
	 * right per frame, so neighbouring frames differ.
	 */
	final ImageStack stack = TestStacks.spots(32, 16, 20, new double[][] { { 10, 8, 3000, 500 } }, 9, 0.5, 0);

	/** cuts frames first-last of the file and checks them against the input stack's frames from inputFrame on */
	File assertCut(File file, int first, int last, int inputFrame) throws Exception {
		TestStacks.runWithChooser(new ZL_subStacker(), "frames=" + first + "-" + last, file);

		File output = new File(file.getPath() + "(" + first + "-" + last + ").zout.tif");
		ImageStack cut = IJ.openImage(output.getPath()).getStack();
		assertEquals(last - first + 1, cut.getSize());
		// Output frame f must equal input frame inputFrame + f − 1; for the 2-14 cut, output frame
		// 1 is input frame 2.
		for (int f = 1; f <= cut.getSize(); f++)
			assertArrayEquals("frame " + f, (short[]) stack.getPixels(inputFrame + f - 1), (short[]) cut.getPixels(f));
		return output;
	}

	@Test
	public void writesTheChosenFramesAsAStack() throws Exception {
		File output = assertCut(new File(TestStacks.save(stack, folder.getRoot(), "movie.tif")), 2, 14, 2);
		assertCut(output, 3, 5, 4); // Sub Stacker's own output: frames 3-5 are the input's 4-6
	}

	@Test
	public void aRangeMayHaveSpacesAroundItsNumbers() throws Exception {
		File file = new File(TestStacks.save(stack, folder.getRoot(), "movie.tif"));
		TestStacks.runWithChooser(new ZL_subStacker(), "frames=[ 2 - 5 ]", file);
		// The bracketed answer lets the spaces through, and the output name still reads (2-5), so
		// the numbers were read without them.
		assertEquals(4, IJ.openImage(file.getPath() + "(2-5).zout.tif").getStackSize());
	}

	@Test
	public void readsStacksWithAnIfdAfterEachFrame() throws Exception {
		// as acquisition software often writes them: big-endian, each frame's pixels, then its IFD
		File file = new File(folder.getRoot(), "acquired.tif");
		// An IFD holds a 2-byte entry count, nine 12-byte entries and a 4-byte next offset, 114
		// bytes in all; image is 32 · 16 · 2 = 1024 bytes.
		int w = stack.getWidth(), h = stack.getHeight(), n = stack.getSize(), image = w * h * 2, ifd = 2 + 9 * 12 + 4;
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		out.writeShort(0x4d4d);
		out.writeShort(42);
		out.writeInt(8 + image);
		for (int f = 0; f < n; f++) {
			// Frame f's pixels follow f earlier blocks of 1024 + 114 bytes; frame 1 starts at 8 +
			// 1138 = 1146.
			int pixels = 8 + f * (image + ifd);
			for (short v : (short[]) stack.getPixels(f + 1)) out.writeShort(v);
			int[][] tags = { { 256, 3, w }, { 257, 3, h }, { 258, 3, 16 }, { 259, 3, 1 }, { 262, 3, 1 },
					{ 273, 4, pixels }, { 277, 3, 1 }, { 278, 3, h }, { 279, 4, image } }; // tag, type, value
			out.writeShort(tags.length);
			for (int[] tag : tags) {
				out.writeShort(tag[0]);
				out.writeShort(tag[1]);
				out.writeInt(1);
				if (tag[1] == 3) out.writeInt(tag[2] << 16); // a SHORT sits in the first two bytes
				else out.writeInt(tag[2]);
			}
			// Skips this frame's pixels, its IFD and the next frame's pixels: for frame 0, 8 +
			// 2048 + 114 = 2170. A 0 ends the chain.
			out.writeInt(f + 1 < n ? pixels + 2 * image + ifd : 0); // the next frame's IFD
		}
		out.close();
		assertEquals(n, IJ.openImage(file.getPath()).getStackSize());

		assertCut(file, 3, 9, 3);
		Z_TiffOpener opener = new Z_TiffOpener(folder.getRoot().getPath() + "/", "acquired.tif");
		for (int f = 1; f <= n; f++) assertArrayEquals("frame " + f, (short[]) stack.getPixels(f), opener.getNextFrame());
	}
}
