/*
 * A canvas that runs a fixed-rate loop on its own thread and forwards every update, paint and key
 * event to screens[currentIndex]. The loop asks for a repaint and then waits. paint first advances
 * the current screen, then draws it through the shared SpriteSheet inside a 176x208 area centered
 * on the display, and fills the margins with a border colour. Update, paint and key handlers all
 * synchronize on this object, so a screen never receives input in the middle of an update or a
 * draw.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends Canvas implements Runnable
{
	protected byte currentIndex;
	protected GameListener[] screens;
	
	private SpriteSheet renderer;
	private static Random random;
    
    // performance timing
    private int frameDelay = 100;
    private MIDlet midlet;
    
    // flags  
    protected boolean stopped;
    protected boolean paused;
    protected boolean needsRefresh;
    private boolean fullScreen = true;
    
    /**
     * Extra update steps per frame; the frame time grows by the same factor, so there is still one
     * update per frameDelay.
     */
    private int pendingUpdates; 
    
    protected static final Font font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public GameScreen(MIDlet parent, short totalSprites, short totalSoundFX) 
    {        
        midlet = parent;    
    	setFullScreenMode(fullScreen);
    	renderer = new SpriteSheet(totalSprites);    		
    	new SoundManager(totalSoundFX, Display.getDisplay(midlet));    		
    }
    
    public final void start() 
    {
    	Thread thread = new Thread(this);
        thread.start();
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected final synchronized void pauseCurrent() 
    {        
        screens[currentIndex].onPause();
    }

    protected final synchronized void paint(Graphics g)
    {
    	for (int i = 0; i <= pendingUpdates; i++)
            updateCurrent();
                           
        g.setFont(font);
    	renderer.setGraphics(g);    
    	// Moves the screens' 176x208 coordinates onto the centered area.
    	renderer.translate(translateX, translateY);
    	screens[currentIndex].onDraw(renderer);
    	
    	// Translation is undone and the clip widened to the whole display only when margins exist,
    	// so the margin fills below can reach them.
    	if (translateY > 0 || translateX > 0)
    	{    		
    		renderer.translate(-translateX, -translateY);
    		renderer.setClip(0, 0, getWidth(), getHeight());
    		renderer.setColor(borderColor);
    	}
    	
    	// fill the borders around the centered 176x208 area
    	if (translateY > 0) 
        {
        	renderer.fillRect(0, 0, getWidth(), translateY);
        	// The bottom bar starts below the 208-pixel area; its height of translateY + 1 also
        	// covers an odd leftover row.
        	renderer.fillRect(0, translateY + 208, getWidth(), translateY + 1);
        }
        
        if (translateX > 0)
        {
        	renderer.fillRect(0, translateY, translateX, 208);
        	renderer.fillRect(translateX + 176, translateY, translateX + 1, 208);
        }        
    }

    protected final synchronized void keyReleased(int keyCode) 
    {        
        screens[currentIndex].onKeyReleased(keyCode);        
    }

    protected final synchronized void keyPressed(int keyCode) 
    {
    	screens[currentIndex].onKeyPressed(keyCode);
    }

    protected final synchronized void updateCurrent() 
    {        
        screens[currentIndex].onUpdate();
    }

    public final void run() 
    {
        long t;    
        int delay;        
        while (!stopped) 
        {            
        	// Example: at 100 ms with no pending updates, a frame that takes 30 ms is followed by
        	// a 70 ms sleep; a slow frame is not made up later.
        	delay = frameDelay * (pendingUpdates + 1);
        	t = System.currentTimeMillis();
        	
            if (!paused)
            { 
            	if (needsRefresh)
            	{            		
            		needsRefresh = false;
            	}
            	
                repaint();
                // serviceRepaints waits until paint has finished, so the time measured includes
                // the update and the draw.
                serviceRepaints();
            }
            
            if ((t = (System.currentTimeMillis() - t)) < delay)
                try 
                { 
                    Thread.sleep(delay - t); 
                } 
                catch (Exception e) 
                {                	
                }            
        }
        
        // Once requestStop ends the loop, the application is closed.
        midlet.notifyDestroyed();
    }
    
    public final SpriteSheet getRenderer()
    {
    	return renderer;
    }
    
    public final int getScreenIndex()
    {
    	return currentIndex;
    }
    
    // Get random number between 0 and n - 1
    public static int randomRange(int n)
    {
        if (random == null)
        {
            random = new Random(System.currentTimeMillis());
        }

        int m;

        // Loop to avoid zero
        while ((m = Math.abs(random.nextInt()) % (n + 1)) == 0);

        return m - 1;
    }

    public final void requestStop()
    {
        stopped = true;
    }

	protected final void hideNotify() 
	{
		// While paused the loop keeps running but skips the repaint, so the screen neither updates
		// nor draws.
		paused = true;
		pauseCurrent();
	}

	protected final void showNotify() 
	{
		if (paused) 
		{
			paused = false;
			needsRefresh = true;			
		}
		else
			applyLayout(fullScreen, borderColor);
	}
	
	//----------------------------------------------------------------------------------------------
	private int translateX, translateY, borderColor;
	
	public final void applyLayout(boolean fill, int colorRgb)
	{
		fullScreen = fill;
		
		if (fullScreen)
		{
			// Shift binds more loosely than minus, so this is half the spare width: a 240x320
			// display gives translateX 32 and translateY 56.
			translateX = getWidth() - 176 >> 1;
			translateY = getHeight() - 208 >> 1;
			borderColor = colorRgb;
		}
		else
			translateX = translateY = 0;				
	}
	
	//----------------------------------------------------------------------------------------------
	public final String readAppProperty(String key)
	{		
		try
		{
			return midlet.getAppProperty(key);			
		}
		catch (Exception e)
		{			
			// Any failure while reading the property comes back as null.
			return null;
		}
	}	
}
