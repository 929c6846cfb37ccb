/**
 * Holds image dimensions, frame count and I/O paths in static fields shared across the program.
 * setParams overwrites all of them at once and derives the pixel count, so it must run before
 * anything reads them. getInstance lazily creates the single object through which setParams is
 * called.
 */
public final class ImageParams {
    public static String ioDir;
    public static String inputFileName;
    public static int imageWidth;
    public static int imageHeight;
    public static int numOfPixels;
    public static int numOfFrames;

    private static ImageParams instance = null;

    private ImageParams() {
    }

    public static ImageParams getInstance() {

        if (instance == null) {
            instance = new ImageParams();
        }

        return instance;

    }

    public void setParams(String ioDir, String inputFileName, int imageWidth, int imageHeight, int numOfFrames) {

        ImageParams.ioDir = ioDir;
        ImageParams.inputFileName = inputFileName;
        ImageParams.imageWidth = imageWidth;
        ImageParams.imageHeight = imageHeight;
        ImageParams.numOfFrames = numOfFrames;

        // Recomputed on each call so it always matches the width and height just set; for example,
        // 640 by 480 gives 307200.
        numOfPixels = imageWidth * imageHeight;

    }
}
