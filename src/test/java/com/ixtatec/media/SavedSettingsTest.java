package com.ixtatec.media;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import host.MidletHost;

/**
 * Starts the Nokia program on a file record store as a new user, chooses the second language,
 * music on and a name, and saves a high score with #3000; the progress record is written as the
 * default record. A second start in a new JVM must find all of it again.
 */
public class SavedSettingsTest {

    static Object canvas() {
        return MidletHost.current();
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitForState(int state) throws Exception {
        StartPathTest.waitForState(state);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            MidletHost.press(keys.charAt(i));
        }
    }

    @Test
    public void settingsNameHighScoresAndTheDefaultProgressRecordSurviveARestart() throws Exception {
        MidletHost.deleteEmulatorFiles();
        MidletHost.start(MidletHost.NOKIA, "media.jad", "devices/nokia128.xml", "file");
        MidletHost.waitForCurrent(GameCanvas.class, 10000);
        waitForState(57);
        StartPathTest.moveCursor(-2, 1);
        MidletHost.press(-5);
        waitForState(2);
        StartPathTest.moveCursor(-1, 0);
        MidletHost.press(-5);
        waitForState(65);
        MidletHost.press(53);
        waitForState(3);
        // new game: name entry, "a" by multi-tap, OK
        MidletHost.press(-5);
        waitForState(68);
        MidletHost.press(50);
        Thread.sleep(1300);
        MidletHost.press(-6);
        MidletHost.waitFor("the name kept", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return "a".equals(field("playerName").get(canvas()));
            }
        });
        // the last row of the second table gets a score; #3000 saves the settings
        ((int[][]) field("highScores").get(canvas()))[1][6] = 4321;
        ((String[][]) field("highScoreNames").get(canvas()))[1][6] = "ZED";
        type("#3000");
        MidletHost.waitFor("the settings saved", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                // the game deletes and makes the store again on each save
                try {
                    RecordStore store = RecordStore.openRecordStore("b", false);
                    String record = new String(store.getRecord(1), "ISO-8859-1");
                    store.closeRecordStore();
                    return record.indexOf("ZED") != -1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // the progress record as the writer makes it when no game is in progress
        synchronized (field("lock").get(canvas())) {
            field("saveLiveGame").setBoolean(canvas(), false);
            assertEquals(Boolean.TRUE, GameCanvas.class.getMethod("saveProgress", int.class).invoke(canvas(), -1));
            field("saveLiveGame").setBoolean(canvas(), true);
        }
        MidletHost.destroy();

        String restored = MidletHost.runInNewJvm(SavedSettingsTest.class, new String[0]);
        // language 1, music on (the sound question starts on yes), the name, the high score, and
        // the default progress record's two level slots read back
        assertEquals("restored 1 true 0 a 4321 ZED 2", restored.substring(restored.indexOf("restored ")).trim());
    }

    /** The second start: prints what the program restored once it asks the sound question. */
    public static void main(String[] args) throws Exception {
        MidletHost.start(MidletHost.NOKIA, "media.jad", "devices/nokia128.xml", "file");
        MidletHost.waitForCurrent(GameCanvas.class, 10000);
        waitForState(2);
        Object c = canvas();
        System.out.println("restored " + field("languageIndex").getInt(c) + " " + field("musicOn").getBoolean(c) + " "
                + field("selectedLine").getInt(c) + " " + field("playerName").get(c) + " "
                + ((int[][]) field("highScores").get(c))[1][6] + " " + ((String[][]) field("highScoreNames").get(c))[1][6]
                + " " + field("levelCount").getInt(c));
        System.exit(0);
    }
}
