/*
 * Checks BitmapFont, SpriteSheet, SoundManager and the GameScreen helpers on the shared director
 * from Emu. Drawing goes into a fresh 100x40 mutable image through a SpriteSheet for set 146, and
 * pixels are read back with Emu.rgb. A new mutable image starts white, so WHITE marks pixels that
 * were never drawn.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** BitmapFont, SpriteSheet, SoundManager and GameScreen as the game uses them. */
public class PartsTest
{
	private static final int WHITE = 0xffffff, TEXT = 0xf0f0f0, RED = 0xff0000, BLUE = 0x0000ff;
	private GameDirector game;
	private Image image;
	private SpriteSheet sheet;

	@Before
	public void start() throws Exception
	{
		game = Emu.start();
		sheet = new SpriteSheet((short) 146);
		image = Image.createImage(100, 40);
		sheet.setGraphics(image.getGraphics());
	}

	@Test
	public void bitmapFontWrapsAtTheWidthAtNewlinesAndInsideLongWords()
	{
		BitmapFont font = PlayScreen.textFont;
		// A width of 30 fits five 6-pixel glyphs. "aaa bbb" breaks after its space, a newline
		// becomes a break that leaves a trailing space, and a word longer than five characters is
		// cut after five.
		assertArrayEquals(new String[] {"aaa ", "bbb"}, font.wrap("aaa bbb".toCharArray(), 30));
		assertArrayEquals(new String[] {"a ", "b"}, font.wrap("a\nb".toCharArray(), 30));
		assertArrayEquals(new String[] {"abcde", "fgh"}, font.wrap("abcdefgh".toCharArray(), 30));
	}

	@Test
	public void bitmapFontMeasuresAndDrawsLeftCentredAndRightAligned()
	{
		BitmapFont font = PlayScreen.textFont;
		assertEquals(12, font.measure("AB"));
		// "AB" is 12 wide. From x 60, left alignment starts at 60, centred at 60 - 12 / 2 = 54,
		// and right at 60 - 12 = 48.
		int[] left = {60, 54, 48};
		for (byte align = 0; align < 3; align++)
		{
			image = Image.createImage(100, 40);
			sheet.setGraphics(image.getGraphics());
			font.drawAligned(sheet, 60, 10, "AB", align);
			assertEquals(WHITE, Emu.rgb(image, left[align] - 1, 12));
			assertEquals(TEXT, Emu.rgb(image, left[align], 12));
			assertEquals(TEXT, Emu.rgb(image, left[align] + 10, 12));
			assertEquals(WHITE, Emu.rgb(image, left[align] + 11, 12));
		}
	}

	@Test
	public void spriteSheetReadsPackedImagesAndFallsBackToPngs() throws Exception
	{
		byte[] png = PartsTest.class.getResourceAsStream("/11.png").readAllBytes();
		// The file is written at the root of the test classes, next to this class in the default
		// package.
		File dat = new File(new File(PartsTest.class.getResource("PartsTest.class").toURI()).getParentFile(), "image.dat");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dat)))
		{
			// four images, only image 3 packed
			out.writeInt(4);
			for (int i = 0; i < 4; i++)
				out.writeInt(0);
			out.writeInt(png.length);
			out.write(png);
		}
		try
		{
			sheet = new SpriteSheet((short) 146);
			sheet.setCaching(true);
			// Image 3 comes from the packed data (11.png, 10 wide); image 2 still comes from its
			// own PNG, 16 wide.
			assertEquals(10, sheet.getImageWidth(3));
			assertEquals(16, sheet.getImageWidth(2));
			sheet.loadImage(50);
			assertNull(sheet.images[50]);
			// without caching each load reads the file again and closes it
			sheet.setCaching(false);
			// Counts the process's open file descriptors on Linux. Twenty uncached loads must
			// leave fewer than 10 more open.
			int open = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 20; i++)
				sheet.loadImage(3);
			assertEquals(10, sheet.getImageWidth(3));
			assertTrue(new File("/proc/self/fd").list().length < open + 10);
		}
		finally
		{
			dat.delete();
		}
	}

	@Test
	public void spriteSheetDrawsMirroredRegionsInsideTheirFrames()
	{
		// 10x4, red on the left half of the top row, blue elsewhere
		int[] rgb = new int[40];
		for (int i = 0; i < 40; i++)
			rgb[i] = i < 5 ? 0xffff0000 : 0xff0000ff;
		sheet.images[3] = Image.createRGBImage(rgb, 10, 4, false);
		// Transform 1 mirrors across x, so the red half moves to x 5 to 9. Transform 2 flips
		// across y, so the red row moves to the bottom, y 3.
		sheet.drawImagePreservingClip(3, 0, 0, 1);
		assertEquals(BLUE, Emu.rgb(image, 0, 0));
		assertEquals(RED, Emu.rgb(image, 9, 0));
		sheet.drawImagePreservingClip(3, 20, 0, 2);
		assertEquals(RED, Emu.rgb(image, 20, 3));
		assertEquals(BLUE, Emu.rgb(image, 20, 0));
		// a six pixel wide frame shows the first six columns, mirrored
		sheet.drawRegionFrame(3, 40, 0, 6, 4, 0, 0, 1);
		assertEquals(BLUE, Emu.rgb(image, 40, 0));
		assertEquals(RED, Emu.rgb(image, 45, 0));
		assertEquals(WHITE, Emu.rgb(image, 46, 0));
		// The -2 offset shifts the image left inside a 4-wide frame, showing columns 2 to 5: red
		// at 60 to 62 and blue at 63.
		sheet.drawImageOffset(3, 60, 0, 4, 4, -2, 0);
		assertEquals(RED, Emu.rgb(image, 60, 0));
		assertEquals(BLUE, Emu.rgb(image, 63, 0));
		assertEquals(WHITE, Emu.rgb(image, 64, 0));
	}

	@Test
	public void soundPlaysOnlyWhenEnabledAndStopAllStopsIt() throws Exception
	{
		SoundManager.setSoundEnabled(false);
		SoundManager.play(0, true);
		assertFalse(Emu.playing());
		SoundManager.setSoundEnabled(true);
		SoundManager.play(0, true);
		assertTrue(Emu.started());
		SoundManager.stopAll();
		assertFalse(Emu.playing());
	}

	@Test
	public void randomRangeStaysWithinZeroToNMinusOne()
	{
		boolean[] seen = new boolean[3];
		// Three hundred draws must hit each of 0, 1 and 2.
		for (int i = 0; i < 300; i++)
			seen[GameScreen.randomRange(3)] = true;
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void readAppPropertyReadsTheDescriptor()
	{
		assertEquals("1.0.0", game.readAppProperty("MIDlet-Version"));
		assertNull(game.readAppProperty("No-Such-Key"));
	}

	@Test
	public void applyLayoutCentresTheAreaOrDrawsItAtTheCorner()
	{
		Emu.show(0, 0);
		try
		{
			// Centred, the colour fills outside the 208-high area. Not centred, the area is drawn
			// from the top of the canvas, so the screen's row 0 shows the game.
			game.applyLayout(true, RED);
			Emu.tick(1);
			assertEquals(RED, Emu.pixel(0, -1));
			assertEquals(RED, Emu.pixel(0, 208));
			assertEquals(0x071511, Emu.pixel(0, 0));
			game.applyLayout(false, RED);
			Emu.tick(1);
			assertEquals(0x071511, Emu.pixel(0, -(game.getHeight() - 208) / 2));
		}
		finally
		{
			game.applyLayout(true, 0);
		}
	}
}
