package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

abstract public class MainMidlet extends MIDlet
{
	/**
	 * Set only by the constructor, so both statics stay unusable until a subclass has called
	 * super.
	 */
	public static MainMidlet instance;
	public static GameCanvas game;

	protected void pauseApp() { game.pause();  }
	protected void startApp()
	{
		GameCanvas g = game;
		synchronized (g.lock)
		{
			// Start the game loop thread on first start, otherwise just resume
			if (g.thread == null && g.ready)
			{
				// Reset only when the loop thread is first created, never on resume.
				g.frameCounter = 0;
				g.thread = new Thread(g);
				g.thread.start();
			}
			else
			{
				g.resume();
			}
		}
	}
	protected void destroyApp(boolean u)
	{
		game.stop(true);
	}
	
	public MainMidlet(GameCanvas g)
	{
		instance = this;
		game = g;
		
		Display.getDisplay(this).setCurrent(game);
	}
}
