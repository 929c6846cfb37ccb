/**
 * an image position, in pixels
 */
public class spot {
	int x, y;

	public spot(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
