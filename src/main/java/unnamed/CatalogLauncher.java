package unnamed;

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
		// Runs on its own thread, since platformRequest may block.
		String catalogUrl = BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL");
		try
		{
			BaseMidlet.instance.platformRequest(catalogUrl);
			// Reached only when platformRequest did not throw.
			game.stopGame(false);
		}
		catch (Exception e)
		{
		}
	}
}
