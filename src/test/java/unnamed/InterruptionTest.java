package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import host.MidletHost;

/**
 * Another screen hides the canvas (hideNotify): the game shows its black "press 5" screen and
 * takes no keys until 5 is pressed. Hidden on the title, it comes back on template 2.
 */
public class InterruptionTest {

    /** Another screen takes the display for a moment, as an incoming call would. */
    static void interrupt() throws Exception {
        final Displayable canvas = MidletHost.current();
        final Form call = new Form("call");
        MidletHost.display().getDisplay().setCurrent(call);
        MidletHost.waitFor("the canvas to be hidden", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return MidletHost.current() == call && GameScreen.paused;
            }
        });
        MidletHost.display().getDisplay().setCurrent(canvas);
        MidletHost.waitForCurrent(GameScreen.class, 5000);
        MidletHost.waitFor("the press 5 screen", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return (MidletHost.screen().getRGB(2, 2) & 0xffffff) == 0;
            }
        });
    }

    @Test
    public void hiddenCanvasWaitsForFive() throws Exception {
        MidletHost.startMidp2();
        MidletHost.waitForCurrent(GameScreen.class, 10000);
        StartPathTest.waitForScreen(45);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(1);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(3);

        // on the title: back on template 2, whose fire returns to the title
        interrupt();
        StartPathTest.waitForScreen(2);
        MidletHost.press('5');
        assertEquals(false, GameScreen.paused);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(3);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(5);

        // in a menu: keys other than 5 are not taken
        interrupt();
        MidletHost.press(-5);
        MidletHost.press(-2);
        assertEquals(true, GameScreen.paused);
        assertEquals("New game", MainMenuTest.focused());
        MidletHost.press('5');
        MidletHost.waitFor("the menu to be drawn", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return (MidletHost.screen().getRGB(2, 2) & 0xffffff) != 0;
            }
        });
        StartPathTest.moveFocus(-2);
        assertEquals("Options", MainMenuTest.focused());
    }
}
