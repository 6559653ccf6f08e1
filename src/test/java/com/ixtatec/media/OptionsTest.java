package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import host.MidletHost;

/**
 * The Nokia program's options page: music on/off, reset progress with its confirm page,
 * language. The sound question at the start is answered yes here.
 */
public class OptionsTest {

    /** The music setting kept right after the start, before any other page saves settings. */
    static boolean musicAtStart;

    @BeforeClass
    public static void start() throws Exception {
        MainMenuTest.toMainMenu(true);
        musicAtStart = savedMusic();
    }

    static boolean savedMusic() throws Exception {
        DataInputStream in = MainMenuTest.record("b");
        in.readInt();
        return in.readBoolean();
    }

    /** Selects the music item and waits for the page built again with the label given. */
    static void toggle(final String label) throws Exception {
        MidletHost.press(-6);
        MidletHost.waitFor(label, 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return StartPathTest.canvasInt("gameState") == 4 && label.equals(MainMenuTest.labels()[0]);
            }
        });
        StartPathTest.waitForState(4);
    }

    @Test
    public void musicIsSavedAsChosenAndTurnsOnAndOff() throws Exception {
        // the answer to the sound question is the one kept in the settings
        assertTrue(musicAtStart);
        MainMenuTest.toMainMenu();
        MainMenuTest.choose(MainMenuTest.text(17), 4);
        assertEquals(MainMenuTest.shared(19), MainMenuTest.labels()[0]);
        toggle(MainMenuTest.shared(20));
        assertFalse(StartPathTest.canvasBoolean("musicOn"));
        assertFalse(savedMusic());
        toggle(MainMenuTest.shared(19));
        assertTrue(savedMusic());
    }

    @Test
    public void resetProgressAsksFirstThenWipesTheSavedGame() throws Exception {
        MainMenuTest.toMainMenu();
        if (!MainMenuTest.canvas().hasLevel()) {
            MainMenuTest.newGame();
        }
        MainMenuTest.choose(MainMenuTest.text(17), 4);
        MainMenuTest.choose(MainMenuTest.shared(23), 113);
        MainMenuTest.go(-7, 3);
        assertTrue(MainMenuTest.canvas().hasLevel());
        MainMenuTest.choose(MainMenuTest.text(17), 4);
        MainMenuTest.choose(MainMenuTest.shared(23), 113);
        MainMenuTest.go(-6, 3);
        assertFalse(MainMenuTest.canvas().hasLevel());
        assertEquals(MainMenuTest.text(15), MainMenuTest.labels()[0]);
    }

    @Test
    public void languageListReloadsTheTextsAndKeepsTheChoice() throws Exception {
        MainMenuTest.toMainMenu();
        MainMenuTest.choose(MainMenuTest.text(17), 4);
        MainMenuTest.choose(MainMenuTest.text(24), 5);
        assertEquals(2, MainMenuTest.labels().length);
        MainMenuTest.choose("Deutsch", 4);
        assertEquals("Optionen", MainMenuTest.text(17));
        DataInputStream in = MainMenuTest.record("b");
        in.readInt();
        in.readBoolean();
        in.readBoolean();
        in.readUTF();
        assertEquals("de", in.readUTF());
        MainMenuTest.choose(MainMenuTest.text(24), 5);
        MainMenuTest.choose("English", 4);
        assertEquals("Options", MainMenuTest.text(17));
    }
}
