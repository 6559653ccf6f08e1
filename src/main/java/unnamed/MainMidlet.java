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
	public static GameScreen game;

	protected void pauseApp() { game.onPause();  }
	protected void startApp()
	{
		GameScreen g = game;
		synchronized (g.pauseLock)
		{
			// Start the game loop thread on first start, otherwise just resume
			if (g.thread == null && g.running)
			{
				// Reset only when the loop thread is first created, never on resume.
				g.threadState = 0;
				g.thread = new Thread(g);
				g.thread.start();
			}
			else
			{
				g.onResume();
			}
		}
	}
	protected void destroyApp(boolean u)
	{
		game.stopGame(true);
	}
	
	public MainMidlet(GameScreen g)
	{
		instance = this;
		game = g;
		
		Display.getDisplay(this).setCurrent(game);
	}
}
