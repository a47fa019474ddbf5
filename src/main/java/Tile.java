import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite: an image and the anchor point that draw places at (x, y).
 */
public class Tile {
	private Image image;
	private int ax, ay;

	public Tile(Image image, int anchorX, int anchorY) {
		this.image = image;
		ax = anchorX;
		ay = anchorY;
	}

	public final int anchorX() {
		return ax;
	}

	public final int anchorY() {
		return ay;
	}

	public final int width() {
		return image.getWidth();
	}

	public final int height() {
		return image.getHeight();
	}

	public void draw(Graphics g, int x, int y) {
		g.drawImage(image, x - ax, y - ay, Graphics.TOP | Graphics.LEFT);
	}
}
