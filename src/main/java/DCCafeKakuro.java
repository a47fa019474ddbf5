import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It shows the player's avatar; the game's other screens are not part of this
 * project.
 */
public class DCCafeKakuro extends MIDlet {
	public static boolean penaltyEnabled;
	// The count tags the game knows, from Integer tag to its label.
	public static Hashtable tagLabels = Resources.readTable("/tags.txt");
	static Canvas canvas;
	KakuroState player;

	protected void startApp() {
		if (player != null)
			return;
		player = new KakuroState("Player", 0, true);
		player.level = new Level(1, "Level 1");
		Renderer renderer = new Renderer();
		KakuroState.markDirty(renderer);
		player.sprites = renderer.sprites;
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				player.draw(g, getWidth() / 2, getHeight() / 2, false);
			}
		};
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
