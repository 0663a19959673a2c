/**
 * Holds the game's shared state in public static fields that other classes read and write
 * directly, with no accessors or locking. itemNames and itemDescriptions are aligned by index,
 * with 61 entries each, and hints holds two fixed lines. The map tables further down are sized per
 * floor and filled elsewhere. resetSlots is the only method: it sets counterY and the three slot
 * byte arrays back to zero.
 */
public final class GameData {

	/**
	 * itemCounts has no initializer, so it stays null until it is assigned elsewhere. The same
	 * holds for every other array here that is declared without one.
	 */
	public static int[] itemCounts;
	/**
	 * itemFlags and itemStates each start with 16 entries, all false or zero.
	 */
	public static boolean[] itemFlags = new boolean[16];
	public static byte[] itemStates = new byte[16];
	/**
	 * pendingData starts as a zero-length array rather than null, so its length can be read before
	 * anything is stored.
	 */
	public static byte[] pendingData = new byte[0];
	/**
	 * Final and zero-length, so this one shared empty array can never change size.
	 */
	public static final short[] emptyShorts = new short[0];
	/**
	 * Index 0 pairs "Key 102" with "Key of 102", and the last five names, "PUZZLE 1" to "PUZZLE
	 * 5", have empty descriptions. Names such as "Herbal Kit" repeat, so a name does not identify
	 * a single index.
	 */
	public static final String[] itemNames = { "Key 102", "Key 104",
			"Key 105", "Key 103", "Key 106", "Key 107", "Key 108", "Key 113",
			"Key 110", "Key 109", "Key 203", "Key 204", "Key 205", "Key 206",
			"Key 208", "Key 213", "Key 214", "Herbal Kit", "Vault Book", "Map",
			"Log Book", "Golden cup", "Golden cup", "Flying Rings",
			"Herbal Kit", "Flying Rings", "Herbal Kit", "Yellow Book",
			"Black Book", "Blue Book", "Knife", "A Note", "Clock",
			"Swing Force", "Puppet", "Herbal Kit", "Herbal Kit", "Wire",
			"Newspaper", "Herbal Kit", "Shield", "Rope", "Herbal Kit",
			"A Page of Log Book", "Herbal Kit", "Death Trap", "Herbal Kit",
			"Key 304", "A Page of Log Book", "Key 111", "Herbal Kit",
			"Herbal Kit", "Herbal Kit", "Herbal Kit", "Letter to Daniel",
			"Key 306", "PUZZLE 1", "PUZZLE 2", "PUZZLE 3", "PUZZLE 4",
			"PUZZLE 5" };
	/**
	 * Index 31 ("A Note") also has an empty description, so an empty string here is a real entry,
	 * not a gap.
	 */
	public static final String[] itemDescriptions = {
			"Key of 102",
			"Key of 104",
			"Key of 105",
			"Key of 103",
			"Key of 106",
			"Key of 107",
			"Key of 108",
			"Key of 113",
			"Key of 110",
			"Key of 109",
			"Key of 203",
			"Key of 204",
			"Key of 205",
			"Key of 206",
			"Key of 208",
			"Key of 213",
			"Key of 214",
			"A kit to retrieve energy to full level.",
			"Save your current status.",
			"A floor plan of the current floor.",
			"A torn navigation log book. New pages can be added in the book.",
			"A golden cup with holy tattoos.",
			"A golden cup with holy tattoos.",
			"Flying Rings",
			"A kit to retrieve energy to full level.",
			"Flying Rings",
			"A kit to retrieve energy to full level.",
			"A book with yellow cover. A novel about Shipwreck.",
			"A book with black cover. A novel about Black Death.",
			"A book with blue cover. A novel about sorrow in Christmas.",
			"Knife",
			"",
			"A 17th century vintage clock. It works well.",
			"Swing Force",
			"A puppet with rage on its face.",
			"A kit to retrieve energy to full level.",
			"A kit to retrieve energy to full level.",
			"A tool to pry and fix.",
			"A news clip about the Christmas shipwreck in 1895.",
			"A kit to retrieve energy to full level.",
			"The courageous warrior{s shield against evil.", "A tool to bind and hang.",
			"A kit to retrieve energy to full level.",
			"A torn navigation log book. New pages can be added in the book.",
			"A kit to retrieve energy to full level.", "Death Trap",
			"A kit to retrieve energy to full level.", "Key of 304",
			"A torn navigation log book. New pages can be added in the book.",
			"Key of 111", "A kit to retrieve energy to full level.",
			"A kit to retrieve energy to full level.",
			"A kit to retrieve energy to full level.",
			"A kit to retrieve energy to full level.",
			"A letter to Daniel sealed with a kiss.", "Key of 306", "", "", "",
			"", "" };
	public static final String[] hints = {
			"Place two holy items above the stove.",
			"Anna, \" There should be a book here...\"" };
	public static boolean[] flagsSet;
	public static short[] shortValuesJ;
	public static byte[] byteValuesK;
	public static short[] shortValuesL;
	public static short[] shortValuesM;
	public static byte[] byteValuesN;
	public static byte[] byteValuesO;
	public static byte[] byteValuesP;
	public static int[] intValuesQ;
	public static int[] intValuesR;
	public static int[] intValuesS;
	public static int[] intValuesT;
	/**
	 * Final, so the four-int array can't be replaced, though its entries can still change.
	 */
	public static final int[] counters = new int[4];
	public static boolean[] boolValuesV;
	/**
	 * slotBytesW, slotBytesX and slotBytesZ each have three entries, and these three arrays are
	 * the ones resetSlots zeroes.
	 */
	public static byte[] slotBytesW = new byte[3];
	public static byte[] slotBytesX = new byte[3];
	public static int counterY;
	public static byte[] slotBytesZ = new byte[3];
	public static short[] shortValuesA;
	public static short[] shortValuesB;
	public static byte[] byteValuesC;
	/**
	 * slotShorts also has three entries, but resetSlots doesn't touch it, so it keeps its values
	 * across a reset.
	 */
	public static short[] slotShorts = new short[3];
	public static short[] shortValuesE;
	public static short[] shortValuesF;
	public static short valueG;
	public static short valueH;
	public static short valueI;
	public static short valueJ;
	public static byte byteK;
	public static byte byteL;
	public static byte byteM;
	public static byte byteN;

	// map tables filled by SpriteMapData.buildLayers and buildLayer; per-floor counts by floor
	public static int[] sectionCounts = new int[3];
	public static int[] linkCounts = new int[3];
	public static int[] spawnCounts = new int[3];
	public static int anchorCount;
	/**
	 * sectionOffsets has three entries, like the per-floor counts above, while spawnOffsets has
	 * four.
	 */
	public static short[] sectionOffsets = new short[3];
	public static int[] spawnOffsets = new int[4];
	public static short[] sectionX;
	public static short[] sectionY;
	public static int[] sectionData;
	public static short[] sectionWidths;
	public static short[] sectionColumns;
	public static byte[] sectionLinkStart;
	public static byte[] sectionSpawnStart;
	public static short[] linkCells;
	public static byte[] linkValues;
	public static boolean[] linkFlags;
	public static short[] anchorX;
	public static short[] anchorY;
	public static byte[] anchorSection;
	public static int[] spawnX;
	public static int[] spawnY;
	public static int[] spawnHomeX;
	public static int[] spawnHomeY;
	public static byte[] spawnStates;
	public static boolean[] spawnFlags;
	public static short minSectionX, minSectionY, maxSectionX, maxSectionY;
	public static byte minXSection, minYSection, maxXSection, maxYSection;

	/**
	 * Each loop runs to the array's own length, so an array that has been reassigned to a new size
	 * is still fully cleared. Nothing is allocated here, so the three slot arrays must not be
	 * null.
	 */
	public static void resetSlots() {
		counterY = 0;

		for (int index = 0; index < slotBytesW.length; ++index) {
			slotBytesW[index] = 0;
		}

		for (int index = 0; index < slotBytesX.length; ++index) {
			slotBytesX[index] = 0;
		}

		for (int index = 0; index < slotBytesZ.length; ++index) {
			slotBytesZ[index] = 0;
		}

	}
}
