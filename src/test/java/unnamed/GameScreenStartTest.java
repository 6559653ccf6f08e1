package unnamed;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import host.MidletHost;

public class GameScreenStartTest {

    @Test
    public void startShowsGameScreenAndStartsItsGameThread() throws Exception {
        MidletHost.startMidp2();
        MidletHost.waitForCurrent(GameScreen.class, 5000);
        final GameScreen screen = (GameScreen) MidletHost.current();
        // startApp builds the thread on the canvas under its pause monitor and starts it.
        MidletHost.waitFor("the game thread of GameScreen", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return screen.thread != null;
            }
        });
        assertNotSame(Thread.State.NEW, screen.thread.getState());
    }
}
