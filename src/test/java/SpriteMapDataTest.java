/*
 * Checks SpriteMapData's static tables against the shipped data. It covers loading the group,
 * sequence and sprite tables, stepping animations, and drawing frames, ops and text into a fresh
 * 176x208 image through the director's renderer. It also covers decoding the map and building
 * floor 0's sections. The tables are shared with the running game, so tests that change them
 * reload the map or rebuild the layer in finally blocks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** SpriteMapData over the shipped /x.dat and /x.map, drawn through the game's SpriteSheet. */
public class SpriteMapDataTest
{
	private static final int WHITE = 0xffffff, TILE = 0x967850, ARROW = 0xe6e650, SEQ14 = 0x6464a0, TEXT = 0xf0f0f0;
	private Image image;
	private SpriteSheet sheet;

	@Before
	public void start() throws Exception
	{
		sheet = Emu.start().getRenderer();
		image = Image.createImage(176, 208);
		sheet.setGraphics(image.getGraphics());
	}

	private int pixel(int x, int y)
	{
		return Emu.rgb(image, x, y);
	}

	@Test
	public void loadDataFillsTheGroupSequenceAndSpriteTables()
	{
		SpriteMapData.loadData();
		assertEquals(3, SpriteMapData.groupStart[1]);
		assertEquals(3, SpriteMapData.groupStart[23]);
		assertEquals(6, SpriteMapData.groupSprite[1]);
		assertEquals(12, SpriteMapData.groupDx[1]);
		assertEquals(1, SpriteMapData.groupFlags[1]);
		assertEquals(4, SpriteMapData.seqStart[1]);
		assertEquals(137, SpriteMapData.seqStart[41]);
		assertEquals(137, SpriteMapData.frameStart[137]);
		assertEquals(2, SpriteMapData.frameTicks[1]);
		// Chains sequence 14 to its first frame and that frame to its sprite.
		assertEquals(12, SpriteMapData.subSprite[SpriteMapData.frameStart[SpriteMapData.seqStart[14]]]);
		assertEquals(20, SpriteMapData.originX[14]);
		assertEquals(26, SpriteMapData.frameHeight[14]);
		// Sprite 144 is the text font's strip: 95 glyphs × 6 = 570 wide, 13 high, matching
		// makeFont.
		assertEquals(570, SpriteMapData.spriteWidths[144]);
		assertEquals(13, SpriteMapData.spriteHeights[144]);
	}

	private int[] advance(int seq, boolean reverse, int times)
	{
		int[] frames = new int[times];
		for (int i = 0; i < times; i++)
		{
			SpriteMapData.advanceAnim(seq, reverse);
			frames[i] = SpriteMapData.animIndex[seq];
		}
		return frames;
	}

	@Test
	public void advanceAnimCarriesTicksLoopsStopsAndReverses()
	{
		// sequence 0 loops over frames of 1, 2, 3 and 1 ticks
		SpriteMapData.resetAnim(0);
		// After a reset at frame 0, frame 1 shows for 2 advances, frame 2 for 3, and frames 3 and
		// 0 for 1 each before wrapping. Going in reverse, the index steps 1, 0 and then wraps to
		// 3.
		assertArrayEquals(new int[] {1, 1, 2, 2, 2, 3, 0, 1}, advance(0, false, 8));
		assertArrayEquals(new int[] {1, 0, 3}, advance(0, true, 3));
		// sequence 6 stops on its end frame
		SpriteMapData.resetAnim(6);
		// Sequence 6 holds frame 3 and sets animDone. Reversing from a reset reaches frame 0 and
		// is done at once.
		assertArrayEquals(new int[] {1, 1, 2, 2, 2, 3, 3, 3}, advance(6, false, 8));
		assertTrue(SpriteMapData.animDone[6]);
		SpriteMapData.resetAnim(6);
		assertFalse(SpriteMapData.animDone[6]);
		assertArrayEquals(new int[] {0}, advance(6, true, 1));
		assertTrue(SpriteMapData.animDone[6]);
	}

	@Test
	public void drawAnimFrameFlipsAcrossXAndYAndClips()
	{
		// sequence 14: a 40x24 sprite at (1, 0) in a 44x26 box, origin (20, 12)
		SpriteMapData.drawAnimFrame(sheet, 14, 0, 50, 50, 0, false);
		// Drawn at (50, 50) with origin (20, 12), the box starts at (30, 38). The sprite at (1, 0)
		// spans columns 31 to 70 and rows 38 to 61. Mirrored across x it lands on columns 130 to
		// 169; flipped across y, on rows 139 to 162.
		assertEquals(WHITE, pixel(30, 38));
		assertEquals(SEQ14, pixel(31, 38));
		assertEquals(SEQ14, pixel(70, 61));
		assertEquals(WHITE, pixel(71, 62));
		SpriteMapData.drawAnimFrame(sheet, 14, 0, 150, 50, 1, false);
		assertEquals(WHITE, pixel(129, 38));
		assertEquals(SEQ14, pixel(130, 38));
		assertEquals(SEQ14, pixel(169, 38));
		assertEquals(WHITE, pixel(170, 38));
		SpriteMapData.drawAnimFrame(sheet, 14, 0, 50, 150, 2, false);
		assertEquals(WHITE, pixel(31, 138));
		assertEquals(SEQ14, pixel(31, 139));
		assertEquals(SEQ14, pixel(31, 162));
		assertEquals(WHITE, pixel(31, 163));
		image = Image.createImage(176, 208);
		sheet.setGraphics(image.getGraphics());
		// The rectangle is x, y, width, height. With the last argument true, only pixels 40 to 49
		// on each axis are drawn.
		SpriteMapData.clipRect = new int[] {40, 40, 10, 10};
		SpriteMapData.drawAnimFrame(sheet, 14, 0, 50, 50, 1, true);
		assertEquals(SEQ14, pixel(40, 40));
		assertEquals(SEQ14, pixel(49, 49));
		assertEquals(WHITE, pixel(39, 45));
		assertEquals(WHITE, pixel(50, 45));
	}

	@Test
	public void drawOpDrawsImagesGroupsAndSequencesAndResetsTheClip()
	{
		// Kind 0 draws image 11 and kind 2 draws group 0: sprite 11 at 40 and sprite 6 at 40 + 12
		// = 52. Kind 3 draws sequence 14, and kind 1 leaves (10, 100) white. The final drawImage
		// still shows, so the clip was reset.
		SpriteMapData.drawOp(sheet, 0, 11, 10, 10);
		SpriteMapData.drawOp(sheet, 2, 0, 40, 10);
		SpriteMapData.drawOp(sheet, 3, 14, 100, 30);
		SpriteMapData.drawOp(sheet, 1, 11, 10, 100);
		sheet.drawImage(11, 150, 150);
		assertEquals(TILE, pixel(10, 10));
		assertEquals(TILE, pixel(40, 10));
		assertEquals(ARROW, pixel(52, 10));
		assertEquals(SEQ14, pixel(82, 19));
		assertEquals(WHITE, pixel(10, 100));
		assertEquals(TILE, pixel(150, 150));
	}

	@Test
	public void drawTextPlacesEachGlyphAfterOneCutAwayAndMeasuresWidths()
	{
		byte[] widths = new byte[2];
		int[] offsets = new int[2];
		// Each of "CA" is found in "ABC": C is 7 wide at 5 + 6 = 11, and A is 5 wide at 0. The
		// total is 7 + 5 = 12.
		assertEquals(12, SpriteMapData.measureCharWidths(new byte[] {5, 6, 7}, "ABC".toCharArray(), "CA", widths, offsets));
		assertArrayEquals(new byte[] {7, 5}, widths);
		assertArrayEquals(new int[] {11, 0}, offsets);
		// three glyphs of the text font's strip, the first cut away by the clip
		SpriteMapData.drawText(sheet, 144, 10, 20, (byte) 0, new int[] {16, 0, 176, 208}, 18, new int[] {0, 6, 12}, new byte[] {6, 6, 6});
		assertEquals(WHITE, pixel(12, 22));
		assertEquals(TEXT, pixel(16, 22));
		assertEquals(WHITE, pixel(21, 22));
		assertEquals(TEXT, pixel(22, 22));
		SpriteMapData.drawText(sheet, 144, 60, 50, (byte) 2, new int[] {0, 0, 176, 208}, 12, new int[] {0, 6}, new byte[] {6, 6});
		assertEquals(WHITE, pixel(47, 52));
		assertEquals(TEXT, pixel(48, 52));
	}

	@Test
	public void loadMapDecodesRunsAndLoadsOneFloorAlone()
	{
		try
		{
			// Each floor slot is 22 columns by 13 rows, -1 marks an empty cell, and a run fills
			// columns 2 to 4 of row 4 with 4.
			SpriteMapData.loadMap(-1, true);
			byte[] grid = SpriteMapData.tileGrid[0];
			assertEquals(22 * 13, grid.length);
			assertEquals(0, grid[0]);
			assertEquals(-1, grid[1]);
			assertEquals(0, grid[11]);
			assertEquals(1, grid[9 + 6 * 22]);
			assertArrayEquals(new byte[] {-1, 4, 4, 4, -1}, java.util.Arrays.copyOfRange(grid, 1 + 4 * 22, 6 + 4 * 22));
			assertEquals(17, SpriteMapData.cellOp[1]);
			assertEquals(339, SpriteMapData.cellDataStart[224]);
			// Markers: loading floor 1 alone with false leaves cellOp as it was, but fills slot
			// 2's grid again.
			SpriteMapData.cellOp[1] = 99;
			SpriteMapData.tileGrid[2] = null;
			SpriteMapData.loadMap(1, false);
			assertEquals(99, SpriteMapData.cellOp[1]);
			assertEquals(0, SpriteMapData.layerStart[1]);
			assertEquals(22 * 13, SpriteMapData.tileGrid[2].length);
		}
		finally
		{
			// Reloads everything so later tests see the shipped tables.
			SpriteMapData.loadMap(-1, true);
		}
	}

	@Test
	public void buildLayerSizesSectionsAndPlacesAnchorsSpawnsAndLinks()
	{
		// Three floors, each with 2 sections and 1 link; the offsets are running sums, such as
		// spawns 0, 2, 4, 6.
		assertArrayEquals(new int[] {2, 2, 2}, GameData.sectionCounts);
		assertArrayEquals(new int[] {1, 1, 1}, GameData.linkCounts);
		assertArrayEquals(new int[] {0, 2, 4, 6}, GameData.spawnOffsets);
		assertArrayEquals(new short[] {0, 2, 4}, GameData.sectionOffsets);
		assertEquals(6, GameData.anchorCount);
		SpriteMapData.buildLayer(0);
		assertArrayEquals(new short[] {176, 176}, GameData.sectionWidths);
		assertArrayEquals(new short[] {0, 11}, GameData.sectionColumns);
		assertArrayEquals(new byte[] {0, 1, 1}, GameData.sectionLinkStart);
		assertArrayEquals(new byte[] {0, 1, 2}, GameData.sectionSpawnStart);
		assertEquals(164, GameData.anchorX[0]);
		assertEquals(104, GameData.anchorY[0]);
		assertEquals(1, GameData.anchorSection[3]);
		assertEquals(20, GameData.anchorX[3]);
		assertArrayEquals(new int[] {50, 50}, GameData.spawnX);
		assertArrayEquals(new int[] {131, 147}, GameData.spawnHomeY);
		assertEquals(10, GameData.linkValues[0]);
		assertEquals(-1, GameData.sectionX[0]);
		// Section 1 sits right of section 0 (-1 + 176 = 175), so maxSectionX is 175 + 176 = 351.
		assertEquals(175, GameData.sectionX[1]);
		assertEquals(351, GameData.maxSectionX);
		assertEquals(4, GameData.maxSectionY);
	}

	private void rebuild(int op)
	{
		// Section 1's position is zeroed first, so each case starts from the same place.
		SpriteMapData.cellOp[1] = (byte) op;
		GameData.sectionX[1] = GameData.sectionY[1] = 0;
		SpriteMapData.buildLayer(0);
	}

	@Test
	public void spreadCellsPlacesTheLinkedSectionByTheLinkOp()
	{
		// op, then the second section's x and y, then the layout's right and bottom bounds
		int[][] cases = {{15, 143, 4, 319, 9}, {18, 143, -6, 319, 4}, {16, -177, -1, 175, 4}, {17, 175, -1, 351, 4}, {0, 143, 0, 319, 5}};
		try
		{
			for (int[] c : cases)
			{
				rebuild(c[0]);
				assertEquals(c[1], GameData.sectionX[1]);
				assertEquals(c[2], GameData.sectionY[1]);
				assertEquals(c[3], GameData.maxSectionX);
				assertEquals(c[4], GameData.maxSectionY);
			}
			// With 58 zeroed link values and the link cell's target set to 24, op 17 leaves
			// section 1 at 0.
			GameData.linkValues = new byte[58];
			SpriteMapData.cellTarget[SpriteMapData.cellDataStart[1]] = 24;
			rebuild(17);
			assertEquals(0, GameData.sectionX[1]);
		}
		finally
		{
			SpriteMapData.loadMap(-1, true);
			// Back to 3 link values, one per floor, then a rebuild restores the positions.
			GameData.linkValues = new byte[3];
			rebuild(17);
		}
	}
}
