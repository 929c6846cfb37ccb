/**
 * a rectangle of the image, in pixels: rows top..bottom-1, columns left..right-1
 */
public class Region {
	int top, left, bottom, right;

	public Region(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
