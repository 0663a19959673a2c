/*
 * Entry point that creates and starts the game screen on the first startApp call; the static flag
 * turns later calls into no-ops.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{
	private static boolean started; 

	public GameMidlet() 
	{
	}

	public final void pauseApp() 
	{
	}

	public final void startApp() 
	{
		if (!started)
		{
			GameScreen game = new GameDirector(this, (byte) 0, (short)146, (short)6);
			game.start();
			started = true;
		}			
	}

	public final void destroyApp(boolean unconditional) 
	{		
	}
}
