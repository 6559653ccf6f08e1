package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import host.MidletHost;

/**
 * Starts the Nokia program headless and walks its start as a user would: loading, the first
 * splash, the language list (down to the second language, fire), the sound question (up to yes,
 * fire), the title (5) and the main menu.
 */
public class StartPathTest {

    static Field canvasField(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int canvasInt(String name) throws Exception {
        return canvasField(name).getInt(MidletHost.current());
    }

    static boolean canvasBoolean(String name) throws Exception {
        return canvasField(name).getBoolean(MidletHost.current());
    }

    /**
     * Waits for the state and for its loading steps to end, so that its page takes keys; read
     * under the game loop's lock, so a state that is set but not yet entered is not seen.
     */
    static void waitForState(final int state) throws Exception {
        MidletHost.waitFor("state " + state, 20000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                synchronized (canvasField("lock").get(MidletHost.current())) {
                    return canvasInt("gameState") == state && ((GameCanvas) MidletHost.current()).isLoaded();
                }
            }
        });
    }

    static int[] screen() {
        return MidletHost.screen().getRGB(0, 0, 128, 128, null, 0, 128);
    }

    /** Presses a key that moves the menu cursor and waits until the game loop has moved it. */
    static void moveCursor(int key, final int to) throws Exception {
        MidletHost.press(key);
        MidletHost.waitFor("the cursor at " + to, 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return canvasInt("selectedLine") == to;
            }
        });
    }

    @Test
    public void splashLanguageAndSoundLeadToTheMainMenu() throws Exception {
        MidletHost.startNokia();
        MidletHost.waitForCurrent(GameCanvas.class, 10000);
        // the first splash shows /iplay.png over the white fill
        waitForState(55);
        MidletHost.waitFor("the splash picture", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return (screen()[64 * 128 + 64] & 0xffffff) != 0xffffff;
            }
        });
        waitForState(57);

        // the list is drawn again with the second language marked
        final int[] before = screen();
        moveCursor(-2, 1);
        MidletHost.waitFor("the list redrawn", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return !Arrays.equals(before, screen());
            }
        });
        MidletHost.press(-5);
        waitForState(2);

        moveCursor(-1, 0);
        MidletHost.press(-5);
        waitForState(65);

        MidletHost.press(53);
        waitForState(3);

        // the chosen language is the second one, its texts are loaded and kept in the settings
        // record; music is on
        assertEquals(1, canvasInt("languageIndex"));
        assertEquals("Hauptmen\u00fc", ((String[]) canvasField("menuTexts").get(MidletHost.current()))[25]);
        assertTrue(canvasBoolean("musicOn"));
        RecordStore store = RecordStore.openRecordStore("b", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(20, in.readInt());
        in.readBoolean();
        in.readBoolean();
        in.readUTF();
        assertEquals("de", in.readUTF());
    }
}
