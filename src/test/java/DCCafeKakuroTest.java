/*
 * Boots the game MIDlet in a headless MicroEmulator and checks that painting its canvas puts the
 * player's avatar in the middle of a black screen. game() starts the host only while no MIDlet is
 * current, so every test class that calls it shares one running game and its static canvas.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class DCCafeKakuroTest {
	/** Starts the game the way the host does, once for all tests. */
	static DCCafeKakuro game() {
		// Later calls skip the boot and return the MIDlet the first caller started.
		if (MIDletBridge.getCurrentMIDlet() == null)
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DCCafeKakuro"});
		return (DCCafeKakuro) MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void startDrawsTheStateInTheMiddleOfItsCanvas() throws Exception {
		game();
		Canvas canvas = DCCafeKakuro.canvas;
		int w = canvas.getWidth(), h = canvas.getHeight();
		assertEquals(w, Resources.screenWidth());
		assertEquals(h, Resources.screenHeight());
		Image screen = Image.createImage(w, h);
		// paint is protected on Canvas, so it is reached by reflection and drawn into an
		// off-screen image of the canvas's size.
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(canvas, screen.getGraphics());
		// The blank avatar stands on the middle of the cleared screen.
		int[] px = new int[2];
		// Tiles are anchored at their bottom middle, so the pixel just above the centre lies
		// inside the blank white sprite and the centre pixel lies below it, still cleared to
		// black.
		screen.getRGB(px, 0, 1, w / 2, h / 2 - 1, 1, 1);
		screen.getRGB(px, 1, 1, w / 2, h / 2, 1, 1);
		assertEquals(0xffffffff, px[0]);
		assertEquals(0xff000000, px[1]);
	}
}
