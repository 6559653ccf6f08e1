package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import host.MidletHost;

/**
 * New game and continue from the main menu: the name is typed by multi-tap, a saved name makes
 * new game ask first and enables continue, and the kind of story chosen starts the story.
 */
public class NewGameTest {

    /** Presses a key and waits until the game loop has changed the focused text. */
    static void type(int key) throws Exception {
        final String before = MainMenuTest.focused();
        MidletHost.press(key);
        MidletHost.waitFor("the name to change", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return !before.equals(MainMenuTest.focused());
            }
        });
    }

    static int intField(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameScreen.getCurrent());
    }

    static String playerName() throws Exception {
        Field f = GameScreen.class.getDeclaredField("playerName");
        f.setAccessible(true);
        return new String((char[]) f.get(GameScreen.getCurrent()));
    }

    @Test
    public void nameByMultiTapThenContinueAndATimedStory() throws Exception {
        MainMenuTest.startToMainMenu();
        MainMenuTest.open("New game", 38);
        assertEquals("", MainMenuTest.focused());
        type('2');
        type('2');
        type('3');
        type('3');
        type('4');
        assertEquals("beg", MainMenuTest.focused());
        // the right key deletes, the left key takes the name
        type(-7);
        MidletHost.press(-6);
        StartPathTest.waitForScreen(6);
        assertEquals("be", playerName());

        // with a name, continue is offered and new game asks first
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
        MainMenuTest.open("Continue", 6);
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
        MainMenuTest.open("New game", 37);
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
        MainMenuTest.open("New game", 37);
        MidletHost.press(-6);
        StartPathTest.waitForScreen(38);
        assertEquals("", playerName());
        type('5');
        MidletHost.press(-6);
        StartPathTest.waitForScreen(6);
        assertEquals("j", playerName());

        // timed: the story starts at the first chapter
        MidletHost.press(-5);
        MidletHost.waitFor("the story", 10000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.getCurrent().getScreen() == 7;
            }
        });
        assertEquals(false, GameScreen.getCurrent().isUntimed());
    }
}
