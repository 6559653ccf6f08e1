/*
 * Drives the pause menu of a hidden-item round, with one test for each entry. A @Before step
 * brings the program to a round in play. It reuses the running program when MainMenuTest's started
 * flag is set and the state is already 13. Otherwise it goes through the main menu, new game, name
 * entry, story page and level list. Helpers from MainMenuTest and StartPathTest do the key presses
 * and the waits on states.
 */
package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import host.MidletHost;

/**
 * The Nokia program's pause menu: in a hidden-item round the right soft key opens it; resume,
 * hint, restart (the level list), sound, help and quit to the main menu. The round needs the
 * scene resources; without them the tests are skipped.
 */
public class PauseMenuTest {

    /** From wherever the last test left off, back to the first level's round, playing. */
    @Before
    public void toRound() throws Exception {
        Assume.assumeNotNull(GameCanvas.class.getResourceAsStream("/bridal.scn"));
        // The started flag and the program persist across tests in this JVM, so a test that left
        // the round still playing needs no new walk.
        if (!MainMenuTest.started || MainMenuTest.state() != 13) {
            MainMenuTest.toMainMenu();
            // With a saved level, New game first shows a confirm page (26), and the left soft key
            // passes it to the name entry (68).
            MainMenuTest.choose(MainMenuTest.text(15), MainMenuTest.canvas().hasLevel() ? 26 : 68);
            if (MainMenuTest.state() == 26) {
                MainMenuTest.go(-6, 68);
            }
            // Key code 50 types one letter, so OK is offered; the sleep lets the multi-tap letter
            // be committed before OK is pressed.
            MainMenuTest.type(50);
            Thread.sleep(1100);
            MainMenuTest.go(-6, 94);
            // The story page leads on to the level list (17), and that list leads into the round
            // (13).
            MainMenuTest.go(-6, 17);
            MainMenuTest.go(-6, 13);
        }
        // a tip shown once over the round is closed with 5
        for (int i = 0; i < 5 && StartPathTest.canvasBoolean("tipOpen"); i++) {
            // At most five presses are tried, so a tip that never closes fails the assertion below
            // instead of looping forever.
            MidletHost.press(53);
            Thread.sleep(300);
        }
        assertFalse(StartPathTest.canvasBoolean("tipOpen"));
    }

    static void pause() throws Exception {
        MainMenuTest.go(-7, 12);
    }

    /**
     * Waits until the page is rebuilt with the given label at index i while the pause menu is
     * still showing.
     */
    static void waitForLabel(final int i, final String label) throws Exception {
        MidletHost.waitFor(label, 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return MainMenuTest.state() == 12 && label.equals(MainMenuTest.labels()[i]);
            }
        });
    }

    @Test
    public void rightSoftKeyPausesAndResumeGoesOnPlaying() throws Exception {
        pause();
        String[] page = MainMenuTest.labels();
        assertEquals(MainMenuTest.shared(1), page[0]);
        // Resume is the first entry and quit the last; the tests below choose entries by these
        // labels.
        assertEquals(MainMenuTest.shared(3), page[page.length - 1]);
        MainMenuTest.choose(MainMenuTest.shared(1), 13);
    }

    @Test
    public void hintUsesOneOfTheHintsLeft() throws Exception {
        pause();
        final int left = StartPathTest.canvasInt("hintsLeft");
        assertTrue(left > 0);
        // The hint entry's label carries the count: with 3 hints left it reads shared(22) + " 3",
        // and the wait then expects 2.
        MainMenuTest.choose(MainMenuTest.shared(22) + " " + left, 13);
        MidletHost.waitFor("a hint used", 10000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return StartPathTest.canvasInt("hintsLeft") == left - 1;
            }
        });
    }

    @Test
    public void restartOpensTheLevelListAndStartsTheLevelAgain() throws Exception {
        pause();
        MainMenuTest.choose(MainMenuTest.shared(2), 17);
        MainMenuTest.go(-6, 13);
    }

    @Test
    public void soundTurnsMusicOnAndOff() throws Exception {
        pause();
        boolean music = StartPathTest.canvasBoolean("musicOn");
        // The sound entry is third from the end; its label changes when it is toggled, so it is
        // found by position.
        int i = MainMenuTest.labels().length - 3;
        MainMenuTest.choose(MainMenuTest.labels()[i], 12);
        // OptionsTest shows shared(19) with music on and shared(20) with it off, so after a toggle
        // the label matches the new setting.
        waitForLabel(i, MainMenuTest.shared(music ? 20 : 19));
        assertEquals(!music, StartPathTest.canvasBoolean("musicOn"));
        MainMenuTest.choose(MainMenuTest.labels()[i], 12);
        waitForLabel(i, MainMenuTest.shared(music ? 19 : 20));
        MainMenuTest.choose(MainMenuTest.shared(1), 13);
    }

    @Test
    public void helpShowsTheTopicsAndGoesBackToThePause() throws Exception {
        pause();
        MainMenuTest.choose(MainMenuTest.shared(17), 6);
        // About is offered only from the main menu
        assertFalse(MainMenuTest.text(12).equals(MainMenuTest.labels()[MainMenuTest.labels().length - 1]));
        MainMenuTest.choose(MainMenuTest.text(0), 70);
        MainMenuTest.go(-7, 6);
        // The first back press leaves the topic for the help list (6), and the second returns to
        // the pause menu (12).
        MainMenuTest.go(-7, 12);
        MainMenuTest.choose(MainMenuTest.shared(1), 13);
    }

    @Test
    public void quitAsksFirstThenGoesToTheMainMenu() throws Exception {
        pause();
        MainMenuTest.choose(MainMenuTest.shared(3), 69);
        MainMenuTest.go(-7, 12);
        MainMenuTest.choose(MainMenuTest.shared(3), 69);
        MainMenuTest.go(-6, 3);
        // The quit round counts as a saved game, so the main menu now opens with Continue.
        assertEquals(MainMenuTest.text(14), MainMenuTest.labels()[0]);
    }
}
