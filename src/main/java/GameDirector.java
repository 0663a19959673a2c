/*
 * Builds one PlayScreen and one MenuScreen and shares them across fourteen screen slots. setState
 * always runs the outgoing screen's onHide before the incoming screen's onShow. Callers set the
 * game mode before switching, so the new screen sees it when shown.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: it builds the screens, switches between them and keeps the game mode (0 new
 * game, 1 back to the title with the game kept, 2 resume, 3 load).
 */
public final class GameDirector extends GameScreen
{
	private byte gameMode;

	public GameDirector(MIDlet parent, byte firstScreen, short totalSprites, short totalSoundFX)
	{
		super(parent, totalSprites, totalSoundFX);
		PlayScreen play = new PlayScreen(this);
		// The menu gets the play screen as well as the director.
		MenuScreen menu = new MenuScreen(this, play);

		// The menu serves every screen but play, screen 11.
		screens = new GameListener[14];
		for (int i = 0; i < screens.length; i++)
		{
			screens[i] = menu;
		}
		screens[11] = play;

		currentIndex = firstScreen;
		// firstScreen must be 0 to 13, the size of the array.
		screens[currentIndex].onShow();
	}

	public final void setState(byte screen)
	{
		// The old index is still current here, so the screen being left is hidden first. Choosing
		// the screen already shown hides it and then shows it again.
		screens[currentIndex].onHide();
		currentIndex = screen;
		screens[currentIndex].onShow();
	}

	public final void setGameMode(byte mode)
	{
		gameMode = mode;
	}

	public final byte getGameMode()
	{
		return gameMode;
	}
}
