package com.ixtatec.media;

import static org.junit.Assert.assertEquals;

import org.junit.Assume;
import org.junit.Test;

import host.MidletHost;

/**
 * Finishes the first hidden-item round with #3738 (every item found): the round's awards are
 * granted, saved, and still checked in the awards list after a restart.
 */
public class AwardTest {

    static String awards() {
        byte[] state = ((GameCanvas) MidletHost.current()).encodeState();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < state.length; i++) {
            s.append(state[i]);
        }
        return s.toString();
    }

    @Test
    public void awardsOfAFinishedRoundAreKeptAndChecked() throws Exception {
        Assume.assumeNotNull(GameCanvas.class.getResourceAsStream("/bridal.scn"));
        MidletHost.deleteEmulatorFiles();
        ContinueTest.toMainMenu();
        MidletHost.press(-5);
        StartPathTest.waitForState(68);
        // a name of one letter, so that OK is offered
        MainMenuTest.type(50);
        Thread.sleep(1100);
        MidletHost.press(-6);
        StartPathTest.waitForState(94);
        MidletHost.press(-6);
        StartPathTest.waitForState(17);
        MidletHost.press(-6);
        StartPathTest.waitForState(13);
        ContinueTest.closeTip();
        assertEquals("000000000", awards());
        int[] keys = {'#', '3', '7', '3', '8'};
        for (int i = 0; i < keys.length; i++) {
            MidletHost.press(keys[i]);
        }
        MidletHost.waitFor("the round finished", 10000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return StartPathTest.canvasInt("gameSpeed") != 13;
            }
        });
        // a level reached (award 0); no hit streak, so no streak award (1)
        for (int i = 0; i < 50 && !"100000000".equals(awards()); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals("100000000", awards());
        // the result pages save the progress as they lead on
        Thread.sleep(1000);
        for (int i = 0; i < 8 && StartPathTest.canvasInt("gameSpeed") != 3; i++) {
            MidletHost.press(-6);
            Thread.sleep(700);
        }
        MidletHost.destroy();

        String restored = MidletHost.runInNewJvm(AwardTest.class, new String[0]);
        assertEquals("awards 100000000 1", restored.substring(restored.indexOf("awards ")).trim());
    }

    /** The second start: the awards list, and the number of entries shown checked. */
    public static void main(String[] args) throws Exception {
        ContinueTest.toMainMenu();
        StartPathTest.moveCursor(-2, 2);
        MidletHost.press(-5);
        StartPathTest.waitForState(75);
        // the list's entries and their check marks
        Object[] marks = (Object[]) StartPathTest.canvasField("itemImages").get(MidletHost.current());
        int checked = 0;
        for (int i = 0; i < StartPathTest.canvasInt("timeLimit"); i++) {
            checked += marks[i] != null ? 1 : 0;
        }
        System.out.println("awards " + awards() + " " + checked);
        System.exit(0);
    }
}
