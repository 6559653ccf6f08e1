package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import host.MidletHost;

/** Exit in the main menu asks first; yes ends the game loop, which saves and ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MainMenuTest.startToMainMenu();
        MainMenuTest.open("Exit", 10);
        assertEquals("Quit the game?", MainMenuTest.focused());
        final GameScreen canvas = GameScreen.getCurrent();
        MidletHost.press(-6);
        MidletHost.waitFor("the game loop to end", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return !canvas.thread.isAlive();
            }
        });
        assertEquals(false, canvas.running);
    }
}
