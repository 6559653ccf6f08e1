package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import host.MidletHost;

/**
 * Starts the MIDP 2.0 program headless and walks its start as a user would: the boot splash, the
 * language list (down to the second language, fire), the sound question (up to yes, fire) and the
 * title.
 */
public class StartPathTest {

    /** The open menu screen's id and the focused node are private statics of the canvas. */
    static int canvasStatic(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    static void waitForScreen(final int id) throws Exception {
        MidletHost.waitFor("menu screen " + id, 20000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                // the screen id is set before its focus
                return canvasStatic("menuId") == id && canvasStatic("focusNode") != -1;
            }
        });
    }

    /** Presses a key that moves the focus and waits until the game loop has moved it. */
    static void moveFocus(int key) throws Exception {
        final int focus = canvasStatic("focusNode");
        MidletHost.press(key);
        MidletHost.waitFor("the focus to move", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return canvasStatic("focusNode") != focus;
            }
        });
    }

    @Test
    public void bootLanguageAndSoundQuestionLeadToTheTitle() throws Exception {
        MidletHost.startMidp2();
        MidletHost.waitForCurrent(GameScreen.class, 10000);
        waitForScreen(45);
        assertEquals("Language", new String(GameScreen.getText(65670)));

        moveFocus(-2);
        MidletHost.press(-5);
        waitForScreen(1);
        assertEquals("Ton an?", new String(GameScreen.getText(3)));

        moveFocus(-1);
        MidletHost.press(-5);
        waitForScreen(3);

        RecordStore store = RecordStore.openRecordStore("b", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertTrue(in.readBoolean());
        assertEquals(1, in.readInt());
    }
}
