package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import host.MidletHost;

/**
 * Walks the main menu of /MainMenuGraph.twe as a user would: each item is focused with up/down and
 * run with fire, and each screen it opens is left with its soft key.
 */
public class MainMenuTest {

    /** A private static of the canvas. */
    static Object canvasStatic(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The text of a node of the open menu screen. */
    static String text(int node) throws Exception {
        return new String(GameScreen.layoutText((short[]) canvasStatic("menuLayout"), node));
    }

    static String focused() throws Exception {
        return text(StartPathTest.canvasStatic("focusNode"));
    }

    /** Moves the focus down until the named item is focused. */
    static void focus(String item) throws Exception {
        for (int i = 0; i < 10 && !item.equals(focused()); i++) {
            StartPathTest.moveFocus(-2);
        }
        assertEquals(item, focused());
    }

    /** Focuses the item, fires and waits for the menu screen it opens. */
    static void open(String item, int screen) throws Exception {
        focus(item);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(screen);
    }

    /** From the start: the first language, the sound question as offered, then fire on the title. */
    static void startToMainMenu() throws Exception {
        MidletHost.startMidp2();
        MidletHost.waitForCurrent(GameScreen.class, 10000);
        StartPathTest.waitForScreen(45);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(1);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(3);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(5);
    }

    @BeforeClass
    public static void start() throws Exception {
        startToMainMenu();
    }

    @Test
    public void itemsShowAndFocusWrapsAround() throws Exception {
        assertEquals("Main menu", text(88));
        // continue is disabled while no name is saved
        assertEquals("New game", focused());
        focus("Exit");
        StartPathTest.moveFocus(-2);
        assertEquals("New game", focused());
        StartPathTest.moveFocus(-1);
        assertEquals("Exit", focused());
        StartPathTest.moveFocus(-2);
    }

    @Test
    public void helpPagesTurnWithTheLeftKeyAndTheRightKeyGoesBack() throws Exception {
        open("Help", 7);
        MidletHost.press(-6);
        StartPathTest.waitForScreen(8);
        MidletHost.press(-6);
        StartPathTest.waitForScreen(7);
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
    }

    @Test
    public void aboutShowsNameVersionAndVendorOfTheJad() throws Exception {
        open("About", 9);
        assertEquals("DDW2 1.0.0 Ixtatec", focused());
        MidletHost.press(-5);
        StartPathTest.waitForScreen(5);
    }

    @Test
    public void soundOptionTogglesAndIsSaved() throws Exception {
        open("Options", 22);
        boolean on = GameScreen.getCurrent().isSoundOn(1);
        assertEquals(on ? "Sound: on" : "Sound: off", focused());
        MidletHost.press(-5);
        final String toggled = on ? "Sound: off" : "Sound: on";
        MidletHost.waitFor("the sound label", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return toggled.equals(focused());
            }
        });
        RecordStore store = RecordStore.openRecordStore("b", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(!on, in.readBoolean());
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
    }

    @Test
    public void languageOptionReloadsTheTexts() throws Exception {
        open("Options", 22);
        open("Language", 46);
        StartPathTest.moveFocus(-2);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(22);
        assertEquals("Optionen", text(88));
        // back to English for the other cases
        open("Sprache", 46);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(22);
        assertEquals("Options", text(88));
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
    }

    @Test
    public void moreGamesAndExitAskFirstAndNoGoesBack() throws Exception {
        open("More games", 24);
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
        open("Exit", 10);
        MidletHost.press(-7);
        StartPathTest.waitForScreen(5);
    }
}
