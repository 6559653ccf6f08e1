package com.ixtatec.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import host.MidletHost;

/**
 * Plays a whole game (both parts: hidden-item, spot and card rounds) and reads the nine awards
 * as the awards list checks them: each is granted when its condition is met in play, is kept in
 * the progress record, and is still checked after a restart.
 */
public class AwardTest {

    static String awards() {
        byte[] state = Play.canvas().encodeAwards();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < state.length; i++) {
            s.append(state[i]);
        }
        return s.toString();
    }

    /**
     * From the result page of part 1's first level to the main menu after the end: each other
     * round is finished with #3738, the first spot round with #3739 (its clock run out) if asked.
     */
    static void playOn(boolean timeOutFirstSpots) throws Exception {
        Play.onToCardRound(timeOutFirstSpots);
        Play.finish(97);
        int[] pages = {95, 14, 96, 92, 3};
        for (int i = 0; i < pages.length; i++) {
            if (Play.state() == 14) {
                Play.finish(pages[i]);
            } else {
                Play.key(-6);
                Play.waitForState(pages[i]);
            }
        }
    }

    @Test
    public void awardsOfAGameAreGrantedKeptAndCheckedAfterARestart() throws Exception {
        MidletHost.deleteEmulatorFiles();
        Play.newGameToLevelList("file");
        Play.key(-6);
        Play.waitForState(13);
        assertEquals("000000000", awards());
        // three items found with the pointer, one after another: a hit streak of three
        for (int i = 0; i < 3; i++) {
            Play.findOne();
        }
        Play.finish(18);
        assertEquals("110000000", awards());
        playOn(false);
        assertEquals("111111111", awards());
        MidletHost.destroy();

        String restored = MidletHost.runInNewJvm(AwardTest.class, new String[0]);
        assertEquals("awards 111111111 9", restored.substring(restored.indexOf("awards ")).trim());
    }

    /** The second start: the awards list, and the number of entries shown checked. */
    public static void main(String[] args) throws Exception {
        ContinueTest.toMainMenu();
        StartPathTest.moveCursor(-2, 1);
        MidletHost.press(-5);
        StartPathTest.waitForState(75);
        Object[] marks = (Object[]) StartPathTest.canvasField("entryIcons").get(MidletHost.current());
        int checked = 0;
        for (int i = 0; i < StartPathTest.canvasInt("entryCount"); i++) {
            checked += marks[i] != null ? 1 : 0;
        }
        System.out.println("awards " + awards() + " " + checked);
        System.exit(0);
    }
}
