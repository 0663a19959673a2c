/*
 * Starts MicroEmulator headless once and keeps its GameDirector in static fields shared by every
 * test class. Setting paused holds the game's own loop, so frames advance only when tick paints
 * into the offscreen image. pixel, glyphs and rgb then read back that last frame. show sets the
 * mode before the screen, so the new screen's onShow sees it.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game once, as MicroEmulator starts GameMidlet, on the emulator's
 * headless device, holds its loop and draws each frame itself.
 */
final class Emu
{
	static GameDirector game;
	static int firstScreen;
	static Image screen;

	static GameDirector start() throws Exception
	{
		// Tests in several classes share one emulator; only the first call boots it.
		if (game == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "Program.jad", "GameMidlet"});
			Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
			// Polls every 10 ms until the MIDlet has set its canvas as current.
			while (display.getCurrent() == null)
				Thread.sleep(10);
			game = (GameDirector) display.getCurrent();
			game.paused = true;
			// Recorded before any test switches screens, so the starting screen can still be
			// checked later.
			firstScreen = game.getScreenIndex();
			Thread.sleep(300);
			screen = Image.createImage(game.getWidth(), game.getHeight());
		}
		return game;
	}

	static void show(int mode, int index)
	{
		game.setGameMode((byte) mode);
		game.setState((byte) index);
	}

	static void tick(int frames)
	{
		for (int i = 0; i < frames; i++)
			game.paint(screen.getGraphics());
	}

	static void key(int... keys)
	{
		for (int key : keys)
		{
			// Each key is pressed and released straight away, so a held-key repeat never builds
			// up.
			game.keyPressed(key);
			game.keyReleased(key);
		}
	}

	static int rgb(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	// a pixel of the last frame, in the coordinates of the centred 176x208 area
	static int pixel(int x, int y)
	{
		// The area is centred vertically. With a 320-pixel-high canvas the offset is (320-208)/2 =
		// 56, so pixel(0, -1) reads screen row 55, just above the area.
		return rgb(screen, x, y + (game.getHeight() - 208) / 2);
	}

	// glyphs of the text font on a row of the last frame
	static int glyphs(int y)
	{
		int count = 0;
		// Counts runs of text colour: a glyph counts at its leftmost lit pixel, where the pixel
		// before it is not text-coloured.
		for (int x = 0; x < 176; x++)
			if (pixel(x, y) == 0xf0f0f0 && (x == 0 || pixel(x - 1, y) != 0xf0f0f0))
				count++;
		return count;
	}

	// whether the title music's player has started
	static boolean playing() throws Exception
	{
		Thread.sleep(300);
		// players is private, so it is read by reflection; index 0 holds the title music.
		Field field = SoundManager.class.getDeclaredField("players");
		field.setAccessible(true);
		Player player = ((Player[]) field.get(null))[0];
		return player != null && player.getState() == Player.STARTED;
	}

	// whether it starts within 3 s, as a busy machine can be slow to start the player
	static boolean started() throws Exception
	{
		// Ten tries of at least 300 ms each give about 3 s.
		for (int i = 0; i < 10; i++)
			if (playing())
				return true;
		return false;
	}
}
