/*
 * Runs the menu-style screens as a single listener that switches on the director's current screen
 * index. onShow fills items and title for the screen being entered; onUpdate advances timers;
 * onDraw picks a renderer; onKeyPressed picks a handler. Handlers move to another screen by
 * calling setState with its index. The screens share fields: items and selected serve whichever
 * list is on show; animTimer and tickCount drive animation; loadSelected, soundPending and
 * soundDeadline carry a choice from one screen into a later one. All drawing uses a fixed 176x208
 * coordinate space.
 */
import javax.microedition.lcdui.Canvas;

public final class MenuScreen implements GameListener
{
    private GameDirector game;
    private BitmapFont font;
    /**
     * Static and set from PlayScreen in the constructor, so every instance shares it.
     */
    public static BitmapFont titleFont;
    
    /**
     * Counts splash ticks on screen 1 and the blink phase on screen 2.
     */
    private int animTimer = 0;
    private String[] items;
    private String title;
    /**
     * Index into items: the highlighted row on list screens, and the first visible line on the
     * text screens 8 and 9.
     */
    public int selected;
    
    // key repeat while a key is held
    private int heldKey, holdTimer;
    /**
     * Goes up on every update of every screen; it drives the swinging backdrop and the delayed
     * title sound.
     */
    private int tickCount = 0;
    
    private int menuWidth = 0, menuHeight = 0, menuX = 0, menuY = 0;
    
    // loading
    private int loadCursor;
    /**
     * Bar length from 0 to 100 pixels; values up to 110 keep the full bar on screen before moving
     * on.
     */
    private int loadProgress = 0;
    private int soundDeadline;
    /**
     * soundPending and soundDeadline schedule the title sound for one tick; loadSelected records
     * whether Load Game or New Game led to the confirmation screen.
     */
    private boolean soundPending, loadSelected;
    
    public MenuScreen(GameDirector parent, PlayScreen play)
    {
        game = parent;
        font = PlayScreen.textFont;
        titleFont = PlayScreen.titleFont;
        SpriteMapData.loadData();
               
        menuWidth = 176;
        // Example: with a 10-pixel font the pause box is 176 by 180 at x 0, y 14, leaving room for
        // the soft-key labels.
        menuHeight = 208 - font.getHeight() * 2 - 8;
        menuX = (176 - menuWidth) / 2;
        menuY = (208 - menuHeight) / 2;
    }

    public final void onShow()
    {
        switch (game.getScreenIndex())
        {
        	case 2:
        		return;
        		
        	// Settings opened from the pause menu. items[0] shows the current sound setting and is
        	// only applied when the screen is left.
        	case 5:
        		selected = 0;
        		items = new String[1];
             	items[0] = "";
             	
             	if (SoundManager.isSoundEnabled ())             	
                {
             		items[0] += " On";
                }
                else
                {
                    items[0] += " Off";
                }
             	title = "Settings";             		
                break;
        	
            case 3:
            	// Resume Game is offered only when getGameMode() is 1, and Load Game only when
            	// the stored option is 1. handleTitleMenu tells the variants apart by items[0], not
            	// by index.
            	if (game.getGameMode() == 1)
                {
	                if (OptionStore.getOption("DT2_") == 1)
	                {
	                	items = new String[6];
		            	items[0] = "Resume Game";
		            	items[1] = "New Game";
		            	items[2] = "Load Game";
		            	items[3] = "Settings";
		            	items[4] = "Instructions";
		            	items[5] = "About";
	                }
	                else
	                {
	                	items = new String[5];
		            	items[0] = "Resume Game";
		            	items[1] = "New Game";
		                items[2] = "Settings";
		                items[3] = "Instructions";
		                items[4] = "About";
	                }
                }
                else
                {
                	if (OptionStore.getOption("DT2_") == 1)
	                {
                		items = new String[5];
                		items[0] = "New Game";
		            	items[1] = "Load Game";
		            	items[2] = "Settings";
		            	items[3] = "Instructions";
		            	items[4] = "About";
	                }
                	else
                	{
	                	items = new String[4];
		                items[0] = "New Game";
	                	items[1] = "Settings";
		                items[2] = "Instructions";
		                items[3] = "About";
                	}
                }
            	
                break;
           
           	case 4:           		
           		selected = 0;
           		items = new String[1];
             	items[0] = "";
                
             	if (SoundManager.isSoundEnabled ())             	
                {
                    items[0] += " On";
                }
                else
                {
                    items[0] += " Off";
                }
             	title = "Settings";             		
                break;
                
            case 6:
            	items = new String[3];
            	items[0] = "Resume Game";
                items[1] = "Settings";
                items[2] = "Back to Title";
                title = "Paused";
                break;
            
            case 8:            	
            	// The text is wrapped into 105-pixel lines; selected marks the first visible line
            	// and starts at the top.
            	items = font.wrap(("Escape from the Mansion" +
						" and fight against the" +
						" evils. Collect clues and" +
						" items to unfold the plot" +
						" and evoke Anna{s lost" +
						" memory.\n\n" +
						"2/Up : Move Up\n" +
						"8/ Down: Move Down\n" +
						"4/ Left: Move Left\n" +
						"6/ Right: Move Righ\n" +
						"5/Fire : Struggle to " +
						"Free from Attack/ Search\n\n" +
						"*: Previous Item\n" +
						"#: Next Item\n" +
						"0:  Use Item/ Apply Trap\n\n" +
						"Left Soft Key: Back to " +
						"Title\n" +
						"Right Softkey : Pause").toCharArray(), 105);
            	
            	title = "Instructions";
            	selected = 0;
                break;
            
            case 9:
            	selected = 0;
            	StringBuffer buf = new StringBuffer ();
            	buf.append ("Acme Studio\n");
            	buf.append ("Death Trap 2:\n");
            	buf.append ("The Unlocked Code\n");
            	// The version line stays empty unless the application property looks like a single
            	// digit followed by a dot.
            	buf.append ("\n").append (getVersionText ()).append ("\n");            	
            	buf.append ("Program by Acme Studio.\n(c) Acme Studio 2007.\nAll Rights Reserved.\n");
            	buf.append ("http://www.acme-studio.example");
            	
            	items = font.wrap(buf.toString ().toCharArray(), 105);
            	title = "About";
            	break;
            	
            case 12:
            	// The confirmation text wraps to 116 pixels so it fits inside the dialog box drawn
            	// by renderConfirm.
            	items = font.wrap("The current game data will be lost!\nAre you sure?".toCharArray(), 116);                
                break;
                
            case 13:
            	// A zero cursor makes updateLoading run the timed fill branch.
            	loadCursor = 0;	
            	break;
        }
    }

    public final void onHide()
    {
        // Images loaded for a menu screen are released from the renderer when it is left.
        game.getRenderer().clearImages();
    }
    
    public final void onPause()
    {
    	SoundManager.stopAll();
    }
    
    public final void onUpdate()
    {
        // ----------------------------------------------------------------------------
        // game animation cycle        
    	tickCount++;
    	
        switch (game.getScreenIndex())
        {
            case 1:
            		++animTimer;
                    // The splash moves to the loading screen, 13, on its 21st update, about 2
                    // seconds at 100 ms per frame.
                    if (animTimer > 20)
                    {
                        game.setState((byte) 13);
                    }
                    break;
                                        
            case 2:
                ++animTimer;
                // Counts 0 to 9; renderPressAnyKey shows its text while the value is at most 6, so
                // the text is visible for 7 ticks out of every 10.
                animTimer %= 10;                
                break;

            case 3:                
            	// The equality test fires the sound on exactly the scheduled tick, 15 ticks after
            	// settings returned here with sound on.
            	if (soundPending && tickCount == soundDeadline)
	            {
            		soundPending = false;            		
            		SoundManager.play(0, false);
	            }
            	break;  
            	
            case 8:            
            case 9:
                // Key repeat while a key is held. When the timer reaches zero the stored key is
                // fed back into onKeyPressed, which reloads the timer to 5, so a held key repeats
                // every 5 ticks.
                if (heldKey != -9999 && holdTimer > 0)
                {
                    holdTimer--;

                    if (holdTimer == 0)
                    {
                        onKeyPressed(heldKey);                        
                    }
                }
                
                break;
            
            case 13:
            	updateLoading ();
            	return;
        }
    }

    public final void onDraw(SpriteSheet g) 
    {       
        // The background is cleared every frame before any screen draws.
        g.setColor(464145);
        g.fillRect(0, 0, 176, 208);        
        // ----------------------------------------------------------------------------
        // render screens
        switch (game.getScreenIndex())
        {
            case 0: // sound prompt
                renderEnableSound(g);
                break;
            
            case 1: // splash
                renderSplash(g);
                break;
            
            case 2: // press any key
                renderPressAnyKey(g);
                break;
            
            case 3: // title menu
                renderMenu(g);
                break;
            
            case 4:
            case 5: // settings
                renderSettings(g);
                break;
            
            case 6: // pause menu
            	renderSubmenu(g);
            	break;
            
            case 8:
                renderInstructions(g);
                break;
            
            case 9:
                renderAbout(g);
                break;
            
            case 12: // confirmation
                renderConfirm(g);
                break;
            case 13: // loading
            	renderLoading(g);
            	return;            
            default:
                break;
        }
    }
    
    private void renderEnableSound(SpriteSheet g)
    {
        g.setColor(464145);
        g.fillRect(0, 0, 176, 208);
        // (208 - height) >> 1 centers one line vertically.
        font.drawAligned(g, 176 / 2, (208 - font.getHeight() >> 1), "Enable Sound?", (byte) 1);
        renderSoftKeys(g, "Yes", "No");
    }
    
    private void renderLoading(SpriteSheet g)
    {
    	renderBackdrop (g, false);
    	
	    g.setColor(4276006);
	    // The 100-pixel outline is centered: (176 - 100) >> 1 gives x 38, and its ten rows run
	    // from y 104 to 113.
	    g.drawRect(176 - 100 >> 1, 104, 100, 10);
	    
	    if (loadProgress < 100)
	    {
	    	// Each of the ten one-pixel rows is brighter than the last: adding 0x60606 raises each
	    	// 8-bit colour channel by 6.
	    	for (int i = 104, col = 4276006; i < 114; i++, col += 0x60606)
	    	{	    		
	    		g.setColor (col);
	    		g.fillRect(176 - 100 >> 1, i, loadProgress, 1);			    			    		
	    	}
	    			    	
	    	font.drawAligned(g, 176 / 2, (208 - font.getHeight() >> 1), "Loading...", (byte) 1);
	    }
	    else
	    {	    	
	    	for (int i = 104, col = 4276006; i < 114; i++, col += 0x60606)
	    	{	    		
	    		g.setColor (col);
	    		g.fillRect(176 - 100 >> 1, i, 100, 1);
	    	}
	    	font.drawAligned(g, 176 / 2, (208 - font.getHeight() >> 1), "Loading...Finished", (byte) 1);
	    }
    }
    
    private static void renderSplash(SpriteSheet g)
    {
        g.setColorRgb(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        // Image 0 is centered on a white background.
        g.drawImage(0, 176 - g.getImageWidth(0) >> 1, (208 - g.getImageHeight(0) >> 1));
    }
    
    private void renderPressAnyKey(SpriteSheet g)
    {
        g.drawImage(1, 0, 0);
        if (animTimer <= 6)
        {
            font.drawAligned(g, 176 / 2, 156, "Press Any Key", (byte) 1);
        }
    }
    
    private void renderMenu(SpriteSheet g)
    {
        g.drawImage(1, 0, 0);
        // Only the highlighted item is drawn; an arrow above appears unless the first item is
        // selected, and one below unless the last is.
        font.drawAligned(g, 176 / 2, 156, items[selected], (byte) 1);
        
        if (selected != 0)
        {
            g.drawImage(6, 176 / 2 - SpriteMapData.spriteWidths[6] / 2, 156 - SpriteMapData.spriteHeights[6]);
        }
        
        if (selected != items.length - 1)
        {
            // The same arrow image, drawn with the extra argument 2, marks the item below.
            g.drawImagePreservingClip(6, 176 / 2 - SpriteMapData.spriteWidths[6] / 2, 156 + SpriteMapData.spriteHeights[6], 2);
        }
        
        renderSoftKeys(g, "Select", "Exit");
    }

    private void renderSettings(SpriteSheet g)
    {
    	renderBackdrop(g, true);
    	
    	titleFont.drawAligned(g, 176 / 2, 14, "S", (byte) 1);
    	font.draw(g, 45, 60, "Sound");

        for (int i = 0; i < items.length; i++)
        {
            // Settings rows sit 20 pixels apart, and the selection markers below use the same
            // spacing.
            font.draw(g, 115, 60 + i * 20, items[i]);
        }
                                
        // Markers sit on both sides of the selected row: the left one ends at x 40 and the right
        // one starts at 135.
        g.drawImagePreservingClip(16, 40 - SpriteMapData.spriteWidths[16], 60 + 2 + selected * 20, 1);
        g.drawImage(16, 135, 60 + 2 + selected * 20);
        renderSoftKeys(g, "Select", "Confirm");
    }
    
    private void renderSubmenu(SpriteSheet g)
    {   
        renderBox(g, menuX, menuY, menuWidth, menuHeight);
        // The pause menu built in onShow always has three items, one line of font height plus 2
        // each.
        for (int i = 0; i < 3; i++)
        {
            font.draw(g, menuX + 16, menuY + 8 + i * (font.getHeight() + 2), items[i]);
        }

        font.draw(g, menuX + 4, menuY + 8 + selected * (font.getHeight() + 2), "*");
        
        renderSoftKeys(g, "Select", null);
        font.draw(g, 2, 2, title);
    }
    
    private void renderInstructions(SpriteSheet g)
    {
    	renderBackdrop(g, true);    	
    	titleFont.drawAligned(g, 176 / 2, 14, "I", (byte) 1);
    	g.setColor(464145);    	
    	
    	// At most (100 / font height) - 1 lines are shown, starting at selected; a 12-pixel font
    	// gives 7 lines.
    	for (int k = selected, i = 0; 
    		k < items.length && i < (100 / font.getHeight()) - 1; 
			k++, i++)
        {                        
    		font.draw(g, 30, 55 + (i * font.getHeight())- 10, items[k]);        	
        }
        if (selected != 0)
        {
        	g.drawImage(6, 140, 45);        
        }        
        // The down arrow disappears once selected reaches items.length - 6, the scroll limit set
        // in handleInstructions.
        if (selected != items.length - 6)
        {
        	g.drawImagePreservingClip(6, 140, 110, 2);        
        }
    	
        renderSoftKeys(g, null, "Back");        
    }
    
    private void renderAbout(SpriteSheet g)
    {
    	renderBackdrop(g, true);    	
    	
    	titleFont.drawAligned(g, 176 / 2, 14, "A", (byte) 1);
    	// ----------------------------------------------------------------------------
    	// show about info
    	g.setColor(464145);    	
    	
    	// Same layout and scroll arrows as the instructions screen.
    	for (int k = selected, i = 0; 
    		k < items.length && i < (100 / font.getHeight()) - 1; 
			k++, i++)
        {                        
    		font.draw(g, 30, 55 + (i * font.getHeight()) - 10, items[k]);        	
        }
        
        if (selected != 0)
        {
        	g.drawImage(6, 140, 45);        
        }        
        if (selected != items.length - 6)
        {
        	g.drawImagePreservingClip(6, 140, 110, 2);        
        }    	
        renderSoftKeys(g, null, "Back");        
    }
    
    private void renderBackdrop(SpriteSheet g, boolean opened)
    {
    	g.setColor(464145);
    	g.fillRect(0, 0, 176, 208);
    	
    	// The two end pieces frame a strip from x 30 to 146; image 9 is placed so its right edge
    	// is at x 30.
    	g.drawImage(9, -SpriteMapData.spriteWidths[9] + 30, 150);
        g.drawImage(10, 176 - 30, 150);
        
        // alternating row of tiles between the two end pieces
        for (int k = 30, index = 1; k < 176 - 30; k += SpriteMapData.spriteWidths[11])
        {
            // Tiles alternate between y 156 and y 152, starting with the lower one.
            g.drawImage(11, k, 154 + (index != 0 ? 2 : -2));
        	index = index != 0 ? 0 : 1;
        }
        // ----------------------------------------------------------------------------
    	// draw image
    	SpriteMapData.drawAnim(g, 14, 176 / 2, 180, 0, false);
    	
    	if (opened)
    	{
    		SpriteMapData.drawAnim(g, 19, 176 / 2, 40, 0, false);
    	}
    	// ----------------------------------------------------------------------------
    	// animated decorations swinging with the tick counter
        g.setColor(4276006);
        // tickCount % 30 is folded into a triangle wave 0..15..0 (tick 20 gives 10), so the line
        // end and the image swing together. The other three pendulums use periods of 50, 20 and 10
        // ticks, and the two on the right swing leftward.
        g.drawLine(10, 0, 10 + 2 + (tickCount % 30 < 15 ? tickCount % 30 : 30 - (tickCount % 30)) , 75);
        g.drawImagePreservingClip(102, 1 + 4 +(tickCount % 30 < 15 ? tickCount % 30 : 30 - (tickCount % 30)), 65, 1);

        g.drawLine(176 - 25, 0, 158 + (tickCount % 50 < 25 ? -(tickCount % 50) : -(50 - (tickCount % 50))) , 110);
        g.drawImagePreservingClip(102, 176 - 25 + (tickCount % 50 < 25 ? -(tickCount % 50) : -(50 - (tickCount % 50))), 100, 1);
        
        g.drawLine(20, 0, 20 - 5 + (tickCount % 20 < 10 ? tickCount % 20 : 20 - (tickCount % 20)) , 20);
        g.drawImage(102, 10 + (tickCount % 20 < 10 ? tickCount % 20 : 20 - (tickCount % 20)), 10);

        g.drawLine(176 - 15, 0, 176 - 15 + (tickCount % 10 < 5 ? -(tickCount % 10) : -(10 - (tickCount % 10))) , 40);
        g.drawImage(102, 176 - 20 + (tickCount % 10 < 5 ? -(tickCount % 10) : -(10 - (tickCount % 10))), 30);
    }
    
    private static void renderBox(SpriteSheet g, int x, int y, int width, int height)
    {
        g.setColor(464145);
        g.fillRect(0, 0, 176, 208);
        g.setColor(464145);
        g.drawRect(x, y, width - 1, height - 1);
    }

    private void renderSoftKeys(SpriteSheet g, String left, String right)
    {
        int offset;
        
        if (left != null)
        {
            font.draw(g, 2, 208 - font.getHeight() - 1, left);
            // The left icon sits 2 pixels after the left label.
            offset = 2 + font.measure(left) + 2;            
            g.drawImage(16, offset, 208 - font.getHeight() + 1);
        }

        if (right != null)
        {
            font.drawAligned(g, 176 - 2, 208 - font.getHeight() - 1, right, (byte) 2);
            // The right icon sits 2 pixels to the left of the right-aligned label, drawn with the
            // extra argument 1.
            offset = 176 - 2 - font.measure(right) - SpriteMapData.spriteWidths[16] - 2;
            g.drawImagePreservingClip(16, offset, 208 - font.getHeight() + 1, 1);
        }
    }
    
    private void renderConfirm(SpriteSheet g)
    {
        g.drawImage(1, 0, 0);
        g.setColor(464145);
        // The dialog box is inset 28 pixels on each side, making it 120 by 100.
        g.fillRect(28, 44, 176 - 56, 100);
        g.setColor(4276006);
        g.drawRect(28, 44, 176 - 56, 100);
        
        for (int i = 0; i < items.length; i++)
        {
            font.drawAligned(g, 176 / 2, 64 + (font.getHeight() - 1) * i, items[i], (byte) 1);
        }

        // Yes is left-aligned at x 30 and No right-aligned at x 146, on the same line.
        font.drawAligned(g, 30, 208 - 64 - font.getHeight(), "Yes", (byte) 0);        
        font.drawAligned(g, 176 - 30, 208 - 64 - font.getHeight(), "No", (byte) 2);
    }

    public final void onKeyReleased(int keyCode)
    {
        // The marker value stops the repeat in onUpdate.
        heldKey = -9999;
    }

    public final void onKeyPressed(int keyCode)
    {
        // The key is stored and the repeat countdown started before dispatching.
        heldKey = keyCode;
        holdTimer = 5;
        
        switch (game.getScreenIndex())
        {
            // Any key moves from press-any-key to the title menu.
            case 2:
                game.setState((byte) 3);
                break;
                
            case 3:
                handleTitleMenu(keyCode);
                break;
            
            case 4:
            case 5:
            	handleSettings(keyCode);
                break;
                
            case 6:
            	handlePauseMenu(keyCode);
                break;
            
            case 8:
            	handleInstructions(keyCode);
            	break;
            
            // The about text scrolls with the same handler as the instructions.
            case 9:
            	handleInstructions(keyCode);
                break;
            
            case 12:
                handleConfirm(keyCode);                
                break;
            
            case 0:
            	handleSoundPrompt(keyCode);
            	break;
        }
    }

    // First boot menu
    private void handleSoundPrompt(int keyCode)
    {
    	switch (keyCode)
    	{
    		// -6 matches the left label Yes and -7 the right label No drawn by renderEnableSound;
    		// both continue to splash screen 1.
    		case -7:
    			SoundManager.stopAll();
    			SoundManager.setSoundEnabled (false);
    			game.setState ((byte) 1);
    			break;
    			
    		case -6:
    			SoundManager.stopAll();
    			SoundManager.setSoundEnabled (true);
    			game.setState ((byte) 1);
    			break;
    	}
    }
    
    private void updateLoading ()
    {    	        	
    	if (loadCursor != 0)
    	{
    		long t = System.currentTimeMillis ();
    		SpriteSheet s = game.getRenderer ();    		
    		
    		// load pending images in batches of five for at most 100 ms
    		while (System.currentTimeMillis () - t < 100 && loadCursor < 0)
    		{    			
    			int i;
    			for (i = loadCursor; i < loadCursor + 5 && i < 0; i++)
    			{    				          			
    				s.loadImage(i);
    			}
    			
    			loadCursor = i;
    		}
    		
    		loadProgress = (100 * loadCursor) / 0;
    	}
    	else
    	{
    		// With loadCursor at zero, the bar grows one pixel per update; after 111 updates the
    		// game moves to press-any-key and plays sound 0.
    		if (++loadProgress > 110)
    		{
    			game.setState((byte) 2);
    			SoundManager.play(0, false);
    		}
    	}
    }   
    
    private void handleTitleMenu(int keyCode)
    {
        String item;
        switch (keyCode)
        {
        	// -1 or 2 moves up and -2 or 8 moves down, stopping at both ends of the list.
        	case -1:
            case Canvas.KEY_NUM2:
                if (selected > 0)
                {
                    selected--;
                }
                break;
            
            case Canvas.KEY_NUM8:
            case -2:
                if (selected < items.length - 1)
                {
                    selected++;
                }
                break;
            
            case -7:
				SoundManager.stopAll();
                // Ending the loop closes the application once run returns.
                game.requestStop();
                break;
 
            case -6:
            case -5:
            case Canvas.KEY_NUM5:

                // Items are matched by their text, so this code works for all four title layouts
                // built in onShow.
                if ((item = items[selected]).equals("Resume Game"))
                {
                	game.setGameMode((byte) 2);
                	SoundManager.stopAll();
                    game.setState((byte) 11);
                }
                else if (item.equals("New Game"))
                {
                	loadSelected = false;
                	selected = 0;                	
                    
                    // When a game is in progress, starting a new one goes through confirmation
                    // screen 12 first.
                    if (items[0].equals("Resume Game"))
                    {
                    	game.setState((byte) 12);
                    }
                    else
                    {
                    	SoundManager.stopAll();
                    	game.setGameMode((byte) 0);
                    	game.setState((byte) 11);
                    }
                }
                else if (item.equals ("Load Game"))
                {                	
                	// The flag tells handleConfirm to load rather than start fresh if confirmation
                	// is needed.
                	loadSelected = true;
                	
                	if (items[0].equals("Resume Game"))
                	{
                		game.setState((byte) 12);
                	}
                	else
                	{
                		SoundManager.stopAll();
                		game.setGameMode((byte) 3);
                		game.setState((byte) 11);                		
                		selected = 0;
                	}
                }
                else if (item.equals("Settings"))
                {
                    game.setState((byte) 4);
                }
                else if (item.equals("Instructions"))
                {
                    game.setState((byte) 8);
                }
                else if (item.equals("About"))
                {
                    game.setState((byte) 9);
                }
                
                break;
        }
    }

    private void handleSettings(int keyCode)
    {
    	boolean enabled;
    	
        switch (keyCode)
        {
        	case -7:
        		
	        // The displayed setting is applied only if it differs from the current one.
	        if (!(enabled = SoundManager.isSoundEnabled ()) && items[0].endsWith(" On"))
	        {
	          SoundManager.setSoundEnabled(true);
	        }
	        else if (enabled && items[0].endsWith(" Off"))
	        {
	          SoundManager.setSoundEnabled(false);
	        }
	        
	        {
	        	switch (game.getScreenIndex())
    	        {
    	        	case 4:    	                
    	                // Going back to the title with sound on stops current sounds and schedules
    	                // the title sound 15 ticks later, which onUpdate plays on screen 3.
    	                if (items[0].endsWith(" On"))
    	                {
    	                  soundPending = true;
    	                  soundDeadline = tickCount + 15;
    	                  SoundManager.stopAll();
    	                }
    	                
    	                game.setState((byte) 3);
    	                break;
    	                    	
    	            case 5:
    	                // Settings opened from the pause menu returns to the pause menu.
    	                game.setState((byte) 6);
    	                break;
    	        }	        	
	        }
	        break;	          
	        
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (selected == 0)
                {
                  // Selecting only flips the label; the value is applied when -7 leaves the
                  // screen.
                  if (items[0].endsWith(" Off"))
                  {                      
                    items[0] = " On";
                  }
                  else
                  {
                    items[0] = " Off";
                  }
                }
                
                break;
        }            
    }
    
    private void handlePauseMenu(int keyCode)
    {
        String item;
        switch (keyCode)
        {
        	case -1:
            case Canvas.KEY_NUM2:
                if (selected > 0)
                {
                    selected--;
                }
                break;
            
            case Canvas.KEY_NUM8:
            case -2:
                if (selected < items.length - 1)
                {
                    selected++;
                }
                break;
              
            case -6:
            case -5:
            case Canvas.KEY_NUM5:

                if ((item = items[selected]).equals("Resume Game"))
                {
                	game.setGameMode((byte) 2);
                	SoundManager.stopAll();
                	game.setState((byte) 11);
                }
                else if (item.equals("Settings"))
                {
                    game.setState((byte) 5);
                }
                else if (item.equals("Back to Title"))
                {
                	// Mode 1 makes the title menu offer Resume Game when onShow builds it.
                	game.setGameMode((byte) 1);                	
                	
                    if (SoundManager.isSoundEnabled ())
                    {
                    	SoundManager.play(0, false);
                    }
                	
					game.setState((byte) 3);
                }
                
                break;
        }            
    }
    
    private void handleInstructions(int keyCode)
    {
        switch (keyCode)
        {
            case -7:             
                selected = 0;
            	game.setState((byte) 3);
                return;
            
            case -1:
            case Canvas.KEY_NUM2:
                if (selected > 0)
                {
                    selected--;
                }
                break;
            
            case Canvas.KEY_NUM8:
            case -2:
                // Scrolling stops when selected reaches items.length - 6.
                if (selected < items.length - 6)
                {
                    selected++;
                }
                break;
        }
    }
    
    private void handleConfirm(int keyCode)
    {        
        switch (keyCode)
        {
            // -7 cancels and goes back to the title menu without changing the mode.
            case -7:
                game.setState((byte) 3);
                break;
            
            case -6:
                
                SoundManager.stopAll();
                
                // The choice made in handleTitleMenu picks mode 3 (load) or mode 0 (new).
                if (loadSelected)
                {
                	game.setGameMode((byte) 3);                	
                }
                else
                {
                	game.setGameMode((byte) 0);
                }
                                                                           
                game.setState((byte) 11);                        
                break;
        }
    }
    
    private String getVersionText ()
    {
    	String version;
    	// For example, "1.2.0" gives "V.1.2.0", while "10.2" or a blank value gives an empty
    	// string.
    	if ((version = game.readAppProperty ("MIDlet-Version")) != null &&
    		!version.trim ().equals ("") &&
    		version.length () >= 2 && version.charAt (1) == '.')
    	{
    		return "V." + version;
    	}
    	else
    		return "";
    }
}
