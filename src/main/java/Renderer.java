import javax.microedition.lcdui.Image;

/**
 * The sprite table. The game's art is not part of this project: every sprite is a blank
 * placeholder image of one size, anchored at its bottom middle.
 */
public final class Renderer {
	public Tile[] sprites = new Tile[214];

	public void markSprite(int id) {
		if (sprites[id] == null)
			sprites[id] = new Tile(Image.createImage(24, 40), 12, 40);
	}
}
