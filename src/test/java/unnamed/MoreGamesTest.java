package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import host.MidletHost;

/**
 * More games asks first; yes hands UNITYGAMECATALOGURL of the .jad to platformRequest (the
 * headless emulator reports it as a message) and quits.
 */
public class MoreGamesTest {

    static String request;

    @Test
    public void moreGamesOpensTheCatalogAndQuits() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                request = text;
            }
        });
        MainMenuTest.startToMainMenu();
        MainMenuTest.open("More games", 24);
        final GameScreen canvas = GameScreen.getCurrent();
        MidletHost.press(-6);
        MidletHost.waitFor("the game loop to end", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return !canvas.thread.isAlive() && request != null;
            }
        });
        assertEquals(true, request.endsWith("http://localhost:8080/games"));
    }
}
