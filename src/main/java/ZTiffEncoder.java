import ij.io.FileInfo;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * writes a 16-bit unsigned TIFF stack, big-endian: the header, the frames one after
 * the other with no gap, then one IFD per frame. The caller closes the stream.
 */
public class ZTiffEncoder {

	private static final int HEADER_SIZE = 8;
	private static final int NUM_OF_ENTRIES = 9;
	private static final int IFD_SIZE = 2 + NUM_OF_ENTRIES * 12 + 4;
	private static final int SHORT = 3, LONG = 4;

	private FileInfo fi;
	private int imageSize;
	private DataOutputStream out;

	public ZTiffEncoder(FileInfo fi) {
		this.fi = fi;
		imageSize = fi.width * fi.height * 2;
	}

	public void writeTiffHeader(DataOutputStream out) throws IOException {
		this.out = out;
		out.writeBytes("MM");
		out.writeShort(42);
		out.writeInt(HEADER_SIZE + fi.nImages * imageSize); // the first IFD follows the frames
	}

	public void write16BitImage(short[] pixels) throws IOException {
		byte[] buffer = new byte[pixels.length * 2];
		for (int i = 0; i < pixels.length; i++) {
			buffer[2 * i] = (byte) (pixels[i] >> 8);
			buffer[2 * i + 1] = (byte) pixels[i];
		}
		out.write(buffer);
	}

	public void writeTrailer(int nImages) throws IOException {
		int ifdOffset = HEADER_SIZE + nImages * imageSize;
		for (int i = 0; i < nImages; i++) {
			out.writeShort(NUM_OF_ENTRIES);
			writeEntry(256, LONG, fi.width); // ImageWidth
			writeEntry(257, LONG, fi.height); // ImageLength
			writeEntry(258, SHORT, 16); // BitsPerSample
			writeEntry(259, SHORT, 1); // Compression: none
			writeEntry(262, SHORT, 1); // PhotometricInterpretation: black is zero
			writeEntry(273, LONG, HEADER_SIZE + i * imageSize); // StripOffsets
			writeEntry(277, SHORT, 1); // SamplesPerPixel
			writeEntry(278, LONG, fi.height); // RowsPerStrip
			writeEntry(279, LONG, imageSize); // StripByteCounts
			ifdOffset += IFD_SIZE;
			out.writeInt(i == nImages - 1 ? 0 : ifdOffset); // the next IFD
		}
	}

	private void writeEntry(int tag, int type, int value) throws IOException {
		out.writeShort(tag);
		out.writeShort(type);
		out.writeInt(1);
		if (type == SHORT) {
			out.writeShort(value);
			out.writeShort(0);
		} else out.writeInt(value);
	}
}
