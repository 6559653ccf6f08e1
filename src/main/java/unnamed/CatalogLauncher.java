package unnamed;

import javax.microedition.midlet.MIDlet;

final class CatalogLauncher extends Thread
{
	private final GameScreen game;
	
	CatalogLauncher(GameScreen game)
	{
		this.game = game;
	}

	// Открывает каталог игр по адресу из свойства приложения и закрывает игру.
	public final void run()
	{
		GameScreen target = this.game;
		// Runs on its own thread, since platformRequest may block.
		String catalogUrl = ((MIDlet)BaseMidlet.instance).getAppProperty("UNITYGAMECATALOGURL");
		try
		{
			((MIDlet)BaseMidlet.instance).platformRequest(catalogUrl);
			// Reached only when platformRequest did not throw.
			target.stopGame(false);
		}
		catch (Exception e)
		{
		}
	}
}
