package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import host.MidletHost;

/**
 * The Nokia program's main menu as a user walks it: up/down move the selection, the left soft
 * key selects, the right soft key goes back; Continue, New game, Awards, High scores, Help and
 * About. The helpers here serve the other menu tests too.
 */
public class MainMenuTest {

    static boolean started;

    static Object field(String name) throws Exception {
        return StartPathTest.canvasField(name).get(MidletHost.current());
    }

    static int state() throws Exception {
        return StartPathTest.canvasInt("gameState");
    }

    /** menu_ text i, in the language loaded. */
    static String text(int i) throws Exception {
        return ((String[]) field("menuTexts"))[i];
    }

    /** shared_ text i, in the language loaded. */
    static String shared(int i) throws Exception {
        return ((String[]) field("sharedTexts"))[i];
    }

    /** The labels of the page shown, in their order. */
    static String[] labels() throws Exception {
        String[] all = (String[]) field("entryTexts");
        String[] page = new String[StartPathTest.canvasInt("entryCount")];
        System.arraycopy(all, 0, page, 0, page.length);
        return page;
    }

    /** The lines the page draws for item i (its text with the item's details put in). */
    static String[] lines(int i) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("wrapEntry", new Class[] {int.class});
        m.setAccessible(true);
        return (String[]) m.invoke(MidletHost.current(), new Object[] {new Integer(i)});
    }

    /** Presses the key and waits for the state it leads to, loaded and taking keys. */
    static void go(int key, int state) throws Exception {
        MidletHost.press(key);
        StartPathTest.waitForState(state);
    }

    /** Moves the selection to the item labelled so (down from the top) and selects it. */
    static void choose(String label, int state) throws Exception {
        String[] page = labels();
        int i = 0;
        while (!label.equals(page[i])) {
            i++;
        }
        while (StartPathTest.canvasInt("selectedLine") > i) {
            StartPathTest.moveCursor(-1, StartPathTest.canvasInt("selectedLine") - 1);
        }
        while (StartPathTest.canvasInt("selectedLine") < i) {
            StartPathTest.moveCursor(-2, StartPathTest.canvasInt("selectedLine") + 1);
        }
        go(-6, state);
    }

    /**
     * Starts the program once (English; the sound question answered yes or no) and comes back
     * to the main menu with the right soft key.
     */
    static void toMainMenu(boolean music) throws Exception {
        if (!started) {
            started = true;
            MidletHost.startNokia();
            MidletHost.waitForCurrent(GameCanvas.class, 10000);
            StartPathTest.waitForState(57);
            go(-5, 2);
            // the page opens on "no", as music starts off
            MidletHost.waitFor("no selected", 5000, new MidletHost.Condition() {
                public boolean holds() throws Exception {
                    return StartPathTest.canvasInt("selectedLine") == 1;
                }
            });
            if (music) {
                StartPathTest.moveCursor(-1, 0);
            }
            go(-6, 65);
            go(53, 3);
        }
        for (int i = 0; i < 20 && state() != 3; i++) {
            MidletHost.press(-7);
            Thread.sleep(300);
            StartPathTest.waitForState(state());
        }
        StartPathTest.waitForState(3);
    }

    static void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /** Starts a new game from the main menu: the name entry, OK, the first story page. */
    static void newGame() throws Exception {
        choose(text(15), canvas().hasLevel() ? 26 : 68);
        if (state() == 26) {
            go(-6, 68);
        }
        type(50);
        Thread.sleep(1100);
        go(-6, 94);
        toMainMenu();
    }

    /** A key press in text entry, held apart from the next one by more than a frame. */
    static void type(int key) throws Exception {
        MidletHost.press(key);
        Thread.sleep(250);
    }

    static GameCanvas canvas() {
        return (GameCanvas) MidletHost.current();
    }

    static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return in;
    }

    @Test
    public void upAndDownMoveTheSelectionLeftSoftKeySelectsRightSoftKeyGoesBack() throws Exception {
        toMainMenu();
        StartPathTest.moveCursor(-2, 1);
        StartPathTest.moveCursor(-2, 2);
        StartPathTest.moveCursor(-1, 1);
        choose(text(91), 75);
        go(-7, 3);
    }

    @Test
    public void continueIsOfferedOnlyWithASavedGameAndResumesIt() throws Exception {
        toMainMenu();
        if (canvas().hasLevel()) {
            // a game from another test: reset progress through the options
            choose(text(17), 4);
            choose(shared(23), 113);
            go(-6, 3);
        }
        assertEquals(text(15), labels()[0]);
        newGame();
        assertEquals(text(14), labels()[0]);
        assertEquals(text(15), labels()[1]);
        choose(text(14), 94);
    }

    @Test
    public void newGameOverASaveAsksFirstThenTakesANameByMultiTap() throws Exception {
        toMainMenu();
        if (!canvas().hasLevel()) {
            newGame();
        }
        choose(text(15), 26);
        go(-7, 3);
        choose(text(15), 26);
        go(-6, 68);
        // no OK without a letter
        assertNull(field("leftSoftLabel"));
        // 2 twice gives b; after a second the letter is kept; * turns to capitals, 3 gives D
        type(50);
        type(50);
        Thread.sleep(1300);
        type(42);
        type(51);
        assertEquals("bD", labels()[1]);
        go(-6, 94);
        DataInputStream in = record("b");
        in.readInt();
        in.readBoolean();
        in.readBoolean();
        assertEquals("bD", in.readUTF());
    }

    @Test
    public void awardsListShowsCheckMarksAndEachAwardsText() throws Exception {
        toMainMenu();
        choose(text(91), 75);
        String[] page = labels();
        assertEquals(9, page.length);
        assertEquals(text(56), page[0]);
        assertEquals(text(86), page[8]);
        assertNull(((Image[]) field("entryIcons"))[1]);
        go(-7, 3);
        // the second award's flag, as play sets it, puts a check mark beside it
        StartPathTest.canvasField("streakAward").setBoolean(canvas(), true);
        choose(text(91), 75);
        assertNotNull(((Image[]) field("entryIcons"))[1]);
        assertNull(((Image[]) field("entryIcons"))[0]);
        StartPathTest.canvasField("streakAward").setBoolean(canvas(), false);
        choose(text(58), 76);
        assertEquals(text(59), labels()[0]);
        go(-7, 75);
    }

    @Test
    public void highScoresShowBothTables() throws Exception {
        toMainMenu();
        choose(text(23), 100);
        assertEquals(2, labels().length);
        choose(text(33) + " 1", 9);
        assertEquals(1, StartPathTest.canvasInt("highScoreTable"));
        assertEquals(7, labels().length);
        assertEquals("2. Alan 0:30", labels()[1]);
        go(-7, 100);
        choose(text(33) + " 2", 9);
        assertEquals(2, StartPathTest.canvasInt("highScoreTable"));
        assertEquals(7, labels().length);
    }

    @Test
    public void helpShowsEachTopicAndAboutNamesTheMidletFromTheJad() throws Exception {
        toMainMenu();
        choose(shared(17), 6);
        int[] topics = {0, 8, 2, 4, 91};
        int[] bodies = {1, 10, 3, 5, 90};
        int[] states = {70, 71, 72, 73, 77};
        for (int i = 0; i < topics.length; i++) {
            choose(text(topics[i]), states[i]);
            assertEquals(text(bodies[i]), labels()[0]);
            go(-7, 6);
        }
        choose(text(12), 7);
        String[] about = lines(0);
        assertEquals("DDW2", about[0]);
        assertEquals("Version 1.0.0", about[1]);
        assertEquals("Ixtatec", about[2]);
        go(-7, 6);
    }
}
