package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

import host.MidletHost;

/**
 * Plays part of the first hidden-item round on a file record store (a hint taken, time gone),
 * quits to the main menu and ends the program; a second start in a new JVM continues the round
 * where it was left.
 */
public class ContinueTest {

    static int canvasInt(String name) throws Exception {
        return StartPathTest.canvasInt(name);
    }

    /** From the start to the main menu: language and sound questions where asked, then the title. */
    static void toMainMenu() throws Exception {
        MidletHost.start(MidletHost.NOKIA, "media.jad", "devices/nokia128.xml", "file");
        MidletHost.waitForCurrent(GameCanvas.class, 10000);
        MidletHost.waitFor("the sound question", 20000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                int state = canvasInt("gameState");
                if (state == 57 && ((GameCanvas) MidletHost.current()).isLoaded()) {
                    MidletHost.press(-5);
                    Thread.sleep(300);
                }
                return state == 2 && ((GameCanvas) MidletHost.current()).isLoaded();
            }
        });
        MidletHost.press(-5);
        StartPathTest.waitForState(65);
        MidletHost.press(53);
        StartPathTest.waitForState(3);
    }

    /** Closes a tip the round shows once, if one is open. */
    static void closeTip() throws Exception {
        Thread.sleep(300);
        if (canvasInt("tipIndex") != -1) {
            MidletHost.press(53);
            MidletHost.waitFor("the tip closed", 5000, new MidletHost.Condition() {
                public boolean holds() throws Exception {
                    return canvasInt("tipIndex") == -1;
                }
            });
        }
    }

    @Test
    public void aRoundLeftForTheMainMenuIsContinuedAfterARestart() throws Exception {
        Assume.assumeNotNull(GameCanvas.class.getResourceAsStream("/bridal.scn"));
        MidletHost.deleteEmulatorFiles();
        toMainMenu();
        // new game, a name, the story page and the level list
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
        closeTip();
        // a hint from the pause menu
        final int hints = canvasInt("hintsLeft");
        MidletHost.press(-7);
        StartPathTest.waitForState(12);
        StartPathTest.moveCursor(-2, 1);
        MidletHost.press(-5);
        MidletHost.waitFor("a hint taken", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return canvasInt("hintsLeft") == hints - 1;
            }
        });
        closeTip();
        Thread.sleep(1500);
        int items = canvasInt("itemCount");
        // pause menu, quit, yes
        MidletHost.press(-7);
        StartPathTest.waitForState(12);
        StartPathTest.moveCursor(-1, 5);
        MidletHost.press(-5);
        StartPathTest.waitForState(69);
        MidletHost.press(-6);
        StartPathTest.waitForState(3);
        int time = GameCanvas.getTimeLeft();
        MidletHost.destroy();

        String restored = MidletHost.runInNewJvm(ContinueTest.class, new String[0]);
        String[] v = restored.substring(restored.indexOf("continued ")).trim().split(" ");
        // the round runs on, with the hint spent and the items still wanted
        assertEquals("13 true", v[1] + " " + v[5]);
        assertEquals(hints - 1, Integer.parseInt(v[2]));
        assertEquals(items, Integer.parseInt(v[3]));
        // the clock goes on from where it stood, less the second or so it ran since
        int left = Integer.parseInt(v[4]);
        assertTrue(time + " " + left, left <= time && left > time - 3000);
    }

    /** The second start: Continue, the level list, and what the round shows then. */
    public static void main(String[] args) throws Exception {
        toMainMenu();
        // Continue is the first entry of the main menu
        MidletHost.press(-5);
        StartPathTest.waitForState(17);
        MidletHost.press(-6);
        StartPathTest.waitForState(13);
        Thread.sleep(500);
        System.out.println("continued " + canvasInt("gameState") + " " + canvasInt("hintsLeft") + " "
                + canvasInt("itemCount") + " " + GameCanvas.getTimeLeft() + " "
                + StartPathTest.canvasBoolean("running"));
        System.exit(0);
    }
}
