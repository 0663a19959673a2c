/*
 * Drives the shared GameDirector from Emu through screen indices, key codes and painted frames.
 * Each test checks the resulting screen and game mode, or what the last frame shows. The director
 * and its static state carry over between tests, so each test begins with Emu.show. Tests that
 * change a store, the sound or the descriptor put them back in finally blocks or at the end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.jar.Manifest;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** What the game does, driven through GameDirector's own keys and frames. */
public class GameTest
{
	private GameDirector game;
	private MenuScreen menu;

	@Before
	public void start() throws Exception
	{
		game = Emu.start();
		// Every slot except 11 holds the same MenuScreen, so slot 0 reaches it for all menu
		// screens.
		menu = (MenuScreen) game.screens[0];
	}

	private void assertScreen(int index, int mode)
	{
		assertEquals(index, game.getScreenIndex());
		assertEquals(mode, game.getGameMode());
	}

	@Test
	public void startsOnTheSoundPromptInTheCentredArea()
	{
		assertEquals(0, Emu.firstScreen);
		Emu.show(0, 0);
		Emu.tick(1);
		// Rows -1 and 208 lie just outside the centred area and stay black.
		assertEquals(0x071511, Emu.pixel(0, 0));
		assertEquals(0, Emu.pixel(0, -1));
		assertEquals(0, Emu.pixel(0, 208));
		assertEquals(13, Emu.glyphs(100)); // Enable Sound?
	}

	@Test
	public void soundPromptAnswerIsReadBackAtTheNextStart()
	{
		Emu.show(0, 0);
		// -7 answers no and -6 answers yes. A new SoundManager reads the stored answer back, as it
		// would at the next start.
		Emu.key(-7);
		assertEquals(1, game.getScreenIndex());
		new SoundManager((short) 6, null);
		assertFalse(SoundManager.isSoundEnabled());
		Emu.show(0, 0);
		Emu.key(-6);
		assertEquals(1, game.getScreenIndex());
		new SoundManager((short) 6, null);
		assertTrue(SoundManager.isSoundEnabled());
	}

	@Test
	public void splashThenLoadingThenPressAnyKeyWithTheTitleMusic() throws Exception
	{
		SoundManager.setSoundEnabled(true);
		Thread.sleep(300); // music that an earlier screen started
		SoundManager.stopAll();
		Emu.show(0, 1);
		Emu.tick(1);
		assertEquals(1, game.getScreenIndex());
		// The splash holds for the first frame; after 20 more frames the loading screen, 13, is
		// shown.
		Emu.tick(20);
		assertEquals(13, game.getScreenIndex());
		// Loading shows its text for 99 frames, adds "Finished" on the next, and opens screen 2
		// eleven frames later. Only then does the music start.
		Emu.tick(99);
		assertEquals(10, Emu.glyphs(100)); // Loading...
		Emu.tick(1);
		assertEquals(18, Emu.glyphs(100)); // Loading...Finished
		assertFalse(Emu.playing());
		Emu.tick(11);
		assertEquals(2, game.getScreenIndex());
		assertTrue(Emu.started());
	}

	@Test
	public void pressAnyKeyBlinksAndAnyKeyOpensTheTitle()
	{
		Emu.show(0, 2);
		int shown = 0;
		for (int i = 0; i < 10; i++)
		{
			Emu.tick(1);
			if (Emu.glyphs(160) == 13)
				shown++;
		}
		// The prompt blinks: it shows on 7 of 10 frames.
		assertEquals(7, shown);
		Emu.key(35);
		assertEquals(3, game.getScreenIndex());
	}

	@Test
	public void titleMenuMovesThroughItsItemsAndExitEndsTheGame()
	{
		Emu.show(0, 3);
		// Four ups from anywhere reach item 0. Four downs, as -2 or 56, stop at item 3. 50 moves
		// up one.
		Emu.key(-1, -1, -1, -1);
		assertEquals(0, menu.selected);
		Emu.key(-2, 56, 56, -2);
		assertEquals(3, menu.selected);
		Emu.tick(1);
		assertEquals(5, Emu.glyphs(160)); // About
		Emu.key(50);
		assertEquals(2, menu.selected);
		Emu.key(-7);
		assertTrue(game.stopped);
		// Cleared so later tests keep running on the same director.
		game.stopped = false;
	}

	@Test
	public void newGameAsksFirstOnlyWhenAGameIsKept()
	{
		Emu.show(0, 3);
		// In mode 0, selecting item 0 starts play at once. In mode 1, item 1 opens the prompt,
		// screen 12: -7 goes back to the title and -6 starts a new game in mode 0.
		Emu.key(-1, -1, -1, -1, -5);
		assertScreen(11, 0);
		Emu.show(1, 3);
		Emu.key(-1, -1, -1, -1, -2, -5);
		assertScreen(12, 1);
		Emu.key(-7);
		assertScreen(3, 1);
		Emu.key(-2, -5, -6);
		assertScreen(11, 0);
	}

	@Test
	public void playDrawsFloorZeroAndItsSoftKeysLeave()
	{
		Emu.show(0, 11);
		Emu.tick(1);
		assertEquals(0, Emu.pixel(0, 0)); // a map logic cell
		assertEquals(0x5a8c5a, Emu.pixel(32, 32)); // image 2
		assertEquals(0x5a8c5a, Emu.pixel(79, 64)); // image 2, a run of three
		assertEquals(0x967850, Emu.pixel(64, 32)); // group 0: sprite 11
		assertEquals(0xe6e650, Emu.pixel(76, 32)); // group 0: sprite 6
		assertEquals(0x967850, Emu.pixel(96, 32)); // sequence 0
		Emu.key(-7);
		assertScreen(6, 0);
		Emu.show(0, 11);
		Emu.key(-6);
		assertScreen(3, 1);
	}

	@Test
	public void pauseMenuResumesOpensSettingsAndGoesBackToTheTitle()
	{
		Emu.show(0, 11);
		// From the pause menu, item 2 opens settings, screen 5; -7 returns to the pause menu,
		// screen 6, and its first item resumes in mode 2.
		Emu.key(-7, -1, -1, -2, -5);
		assertScreen(5, 0);
		Emu.key(-7);
		assertScreen(6, 0);
		Emu.key(-5);
		assertScreen(11, 2);
		// The pause menu's third item goes back to the title in mode 1, whose first item then
		// reads "Resume Game".
		Emu.key(-7, -2, -2, -5);
		assertScreen(3, 1);
		Emu.key(-1, -1, -1, -1);
		Emu.tick(1);
		assertEquals(11, Emu.glyphs(160)); // Resume Game
	}

	@Test
	public void resumeFromTheTitleKeepsTheFloorAsItWas()
	{
		Emu.show(0, 11);
		Emu.key(-6);
		// A marker value: resuming keeps it, while showing play in mode 0 rebuilds floor 0 and
		// restores -1.
		GameData.sectionX[0] = 42;
		Emu.key(-1, -1, -1, -1, -5);
		assertScreen(11, 2);
		assertEquals(42, GameData.sectionX[0]);
		Emu.show(0, 11);
		assertEquals(-1, GameData.sectionX[0]);
	}

	@Test
	public void loadGameIsOfferedOnlyWithTheStoredOption() throws Exception
	{
		Emu.show(0, 3);
		Emu.key(-1, -1, -1, -1, -2);
		Emu.tick(1);
		assertEquals(8, Emu.glyphs(160)); // Settings
		// A DT2_ store whose first byte is 1 puts "Load Game" in slot 1 of the title menu, where
		// "Settings" otherwise shows.
		OptionStore.createStore("DT2_");
		OptionStore.addRecord("DT2_", new byte[] {1});
		try
		{
			Emu.show(0, 3);
			Emu.key(-1, -1, -1, -1, -2);
			Emu.tick(1);
			assertEquals(9, Emu.glyphs(160)); // Load Game
			Emu.key(-5);
			assertScreen(11, 3);
			Emu.show(1, 3);
			// With a game kept, Load Game is item 2 and asks first; -6 confirms and play opens in
			// mode 3.
			Emu.key(-1, -1, -1, -1, -2, -2, -5);
			assertScreen(12, 1);
			Emu.key(-6);
			assertScreen(11, 3);
		}
		finally
		{
			// Deleted so later tests see no saved game.
			RecordStore.deleteRecordStore("DT2_");
		}
	}

	@Test
	public void settingsTogglesTheLabelAndConfirmStoresItThenStartsTheMusic() throws Exception
	{
		SoundManager.setSoundEnabled(false);
		Emu.show(0, 4);
		Emu.tick(1);
		assertEquals(9, Emu.glyphs(66)); // Sound Off
		// -5 only toggles the label; -7 stores the choice as option 1 in GameEffect and enables
		// the sound. The music starts on the 15th frame after that.
		Emu.key(-5);
		Emu.tick(1);
		assertEquals(8, Emu.glyphs(66)); // Sound On
		assertFalse(SoundManager.isSoundEnabled());
		Emu.key(-7);
		assertScreen(3, 0);
		assertTrue(SoundManager.isSoundEnabled());
		assertEquals(1, OptionStore.getOption("GameEffect"));
		Emu.tick(14);
		assertFalse(Emu.playing());
		Emu.tick(1);
		assertTrue(Emu.started());
	}

	@Test
	public void instructionsScrollRepeatAHeldKeyAndStopAtTheLastSixLines()
	{
		Emu.show(0, 8);
		// A held key moves at once, again on the 5th frame, and not at all after release.
		game.keyPressed(-2);
		assertEquals(1, menu.selected);
		Emu.tick(4);
		assertEquals(1, menu.selected);
		Emu.tick(1);
		assertEquals(2, menu.selected);
		game.keyReleased(-2);
		Emu.tick(10);
		assertEquals(2, menu.selected);
		// Forty downs reach the end of the text, where the down arrow at (144, 112) is gone; one
		// up brings it back.
		for (int i = 0; i < 40; i++)
			Emu.key(56);
		Emu.tick(1);
		assertNotEquals(0xe6e650, Emu.pixel(144, 112)); // no down arrow
		// Row 45 + 5 * 13 + 5 = 115 falls inside the sixth line if lines start at 45 and are 13
		// high.
		assertTrue(Emu.glyphs(45 + 5 * 13 + 5) > 0); // the sixth line
		Emu.key(-1);
		Emu.tick(1);
		assertEquals(0xe6e650, Emu.pixel(144, 112));
		Emu.key(-7);
		assertScreen(3, 0);
		assertEquals(0, menu.selected);
	}

	@Test
	public void aboutShowsTheVersionOnlyWhenItIsDigitDotSomething() throws Exception
	{
		Emu.show(0, 9);
		Emu.tick(1);
		assertEquals(8, Emu.glyphs(102)); // "V.1.0.0 " on the fifth line
		// Changes MIDlet-Version in the emulator's descriptor. "10.1" does not have a single digit
		// before its dot, so only one glyph shows on that line.
		Field field = Common.class.getDeclaredField("jad");
		field.setAccessible(true);
		Manifest jad = (Manifest) field.get(MIDletBridge.getMicroEmulator());
		jad.getMainAttributes().putValue("MIDlet-Version", "10.1");
		try
		{
			Emu.show(0, 9);
			Emu.tick(1);
			assertEquals(1, Emu.glyphs(102));
		}
		finally
		{
			jad.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
		}
		Emu.key(-2);
		assertEquals(1, menu.selected);
		Emu.key(-7);
		assertScreen(3, 0);
	}

	@Test
	public void hidingPausesTheLoopAndStopsTheSound() throws Exception
	{
		Emu.show(0, 3);
		SoundManager.setSoundEnabled(true);
		SoundManager.play(0, true);
		assertTrue(Emu.started());
		// hideNotify pauses the loop and stops the sound; showNotify clears paused. The test then
		// pauses again so Emu keeps driving frames.
		game.hideNotify();
		assertTrue(game.paused);
		assertFalse(Emu.playing());
		game.showNotify();
		assertFalse(game.paused);
		game.paused = true;
		Thread.sleep(300);
	}
}
