import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubStackerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesTheChosenFramesAsAStack() throws Exception {
		ImageStack stack = TestStacks.spots(32, 16, 20, new double[][] { { 10, 8, 3000, 500 } }, 9, 0.5, 0);
		File input = new File(TestStacks.save(stack, folder.getRoot(), "movie.tif"));
		TestStacks.runWithChooser(new ZL_subStacker(), "frames=2-14", input);

		String output = new File(folder.getRoot(), "movie.tif(2-14).zout.tif").getPath();
		ImagePlus imp = IJ.openImage(output);
		assertEquals(13, imp.getStackSize());
		Z_TiffOpener opener = new Z_TiffOpener(folder.getRoot() + File.separator, "movie.tif(2-14).zout.tif");
		for (int f = 1; f <= 13; f++) {
			assertArrayEquals((short[]) stack.getPixels(f + 1), (short[]) imp.getStack().getPixels(f));
			assertArrayEquals((short[]) stack.getPixels(f + 1), opener.getNextFrame());
		}
	}
}
