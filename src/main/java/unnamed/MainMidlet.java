/*
 * Bridges MIDlet lifecycle callbacks to one shared GameScreen, shown by the constructor; startApp
 * starts its game thread once, later calls resume it, and pause and destroy forward to the game.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

abstract public class MainMidlet extends MIDlet
{
	public static MainMidlet instance;
	public static GameScreen game;

	protected void pauseApp() { game.onPause();  }
	protected void startApp()
	{
		// Thread creation and resume happen while holding pauseLock.
		synchronized (game.pauseLock)
		{
			// Start the game loop thread on first start, otherwise just resume
			if (game.thread == null && game.running)
			{
				game.threadState = 0;
				game.thread = new Thread(game);
				game.thread.start();
			}
			else
			{
				game.onResume();
			}
		}
	}
	protected void destroyApp(boolean unconditional)
	{
		game.stopGame(true);
	}
	
	public MainMidlet(GameScreen g)
	{
		instance = this;
		// The lifecycle methods dereference this static, so it must be set before any of them
		// runs.
		game = g;
		
		Display.getDisplay(this).setCurrent(game);
	}
}
