/**
 * The play screen, screen 11. It holds the two sprite fonts, builds the floors once and draws
 * floor 0. Right soft key: pause menu; left soft key: back to the title, keeping the game.
 */
public final class PlayScreen implements GameListener
{
	// text font: every printable ASCII character, one width ('{' stands for an apostrophe)
	public static BitmapFont textFont = makeFont((short) 144, ' ', '~', (byte) 6, (byte) 13);
	// title font: the capital letters
	public static BitmapFont titleFont = makeFont((short) 145, 'A', 'Z', (byte) 16, (byte) 20);

	/**
	 * The director, used to read the game mode and to switch screens.
	 */
	private GameDirector game;

	public PlayScreen(GameDirector parent)
	{
		game = parent;
		// Runs once when the director is built; showing the screen later only rebuilds floor 0.
		SpriteMapData.loadMap(-1, true);
		SpriteMapData.buildLayers();
	}

	/**
	 * Builds a table of consecutive characters that all share one width. For example, ' ' to '~'
	 * gives 95 characters, each 6 wide, and 'A' to 'Z' gives 26, each 16 wide. last must not be
	 * below first.
	 */
	private static BitmapFont makeFont(short image, char first, char last, byte width, byte height)
	{
		char[] chars = new char[last - first + 1];
		byte[] widths = new byte[chars.length];
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char) (first + i);
			widths[i] = width;
		}
		return new BitmapFont(image, widths, height, chars);
	}

	public final void onShow()
	{
		// Resuming keeps the floor as it was.
		if (game.getGameMode() != 2)
		{
			// buildLayer(0) puts floor 0's sections back in their starting places, so modes 0, 1
			// and 3 start the floor afresh.
			SpriteMapData.buildLayer(0);
		}
	}

	public final void onHide()
	{
	}

	public final void onPause()
	{
		SoundManager.stopAll();
	}

	public final void onUpdate()
	{
	}

	public final void onKeyReleased(int keyCode)
	{
	}

	public final void onKeyPressed(int keyCode)
	{
		switch (keyCode)
		{
			case -7:
				game.setState((byte) 6);
				break;

			case -6:
				// The mode is set before setState, so the menu's onShow sees that a game is kept.
				game.setGameMode((byte) 1);
				if (SoundManager.isSoundEnabled())
				{
					SoundManager.play(0, false);
				}
				game.setState((byte) 3);
				break;
		}
	}

	public final void onDraw(SpriteSheet g)
	{
		// The whole 176x208 area is cleared first, so empty cells (-1) and kind 9 cells stay
		// black.
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		// Both slots of floor 0, each cell that fits the play area; kind 9 cells are map logic.
		int cols = SpriteMapData.layerCols[0];
		for (int slot = SpriteMapData.layerStart[0]; slot < SpriteMapData.layerStart[0] + SpriteMapData.layerCount[0]; slot++)
		{
			// A row or column is drawn only if its far edge fits the area. With 16-pixel cells, 13
			// rows and 11 of 22 columns fit.
			for (int row = 0; row < SpriteMapData.layerRows[0] && (row + 1) * SpriteMapData.cellHeight[0] <= 208; row++)
			{
				for (int col = 0; col < cols && (col + 1) * SpriteMapData.cellWidth[0] <= 176; col++)
				{
					// The grid is row-major: cell (col, row) is at col + row * cols.
					byte code = SpriteMapData.tileGrid[slot][col + row * cols];
					if (code != -1 && SpriteMapData.tileCodeKinds[slot][code] != 9)
					{
						SpriteMapData.drawOp(g, SpriteMapData.tileCodeKinds[slot][code], SpriteMapData.tileSpriteCodes[slot][code],
								col * SpriteMapData.cellWidth[0], row * SpriteMapData.cellHeight[0]);
					}
				}
			}
		}
	}
}
