package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A whole game through the level script: part 1's two levels (the second ends the set, and its
 * score goes into the first high-score table under the player's name), part 1's spot round won by
 * firing on every spot, the chapter end, part 2's level and card round, part 2's spot round lost
 * on time (#3739), the last chapter end and the main menu.
 */
public class SpotRoundTest {

    @Test
    public void spotRoundsAreWonAndLostAndTheGameEndsInTheMainMenu() throws Exception {
        Play.newGameToLevelList();
        Play.key(-6);
        Play.waitForState(13);
        Play.finish(18);
        Play.key(-6);
        Play.waitForState(17);
        Play.key(-6);
        Play.waitForState(13);
        Play.finish(91);
        int score = Play.num("scoreToInsert");
        assertTrue(score > 0);
        assertEquals(score, ((int[][]) Play.get("highScores"))[0][0]);
        assertEquals("a", ((String[][]) Play.get("highScoreNames"))[0][0]);

        Play.key(-6);
        Play.waitForState(95);
        Play.key(-6);
        Play.waitForState(14);
        byte[] cols = (byte[]) Play.get("spotCols");
        byte[] rows = (byte[]) Play.get("spotRows");
        for (int i = 0; i < cols.length; i++) {
            Play.closeTip();
            Play.pointTo(cols[i] * 16 + 8, rows[i] * 16 + 8);
            Play.key(-5);
            assertEquals(i + 1, Play.num("spotsFound"));
        }
        Play.waitForState(96);
        Play.key(-6);
        Play.waitForState(92);
        Play.key(-6);
        Play.waitForState(17);

        Play.key(-6);
        Play.waitForState(13);
        Play.finish(18);
        Play.key(-6);
        Play.waitForState(17);
        Play.key(-6);
        Play.waitForState(15);
        // #7778 counts 23 cards done: one more pair ends the round
        Play.type("#7778");
        int[] pair = Play.cellsOf(((byte[][]) Play.get("cards"))[0][0] == 12 ? 1 : 0);
        Play.turn(pair[0]);
        Play.turn(pair[1]);
        Thread.sleep(4000);
        Play.turn(pair[0] == 0 ? 1 : 0);
        Play.waitForState(97);
        Play.key(-6);
        Play.waitForState(95);
        Play.key(-6);
        Play.waitForState(14);
        int spots = ((byte[]) Play.get("spotCols")).length;
        Play.closeTip();
        Play.type("#3739");
        Play.waitForState(96, 15000);
        assertTrue(Play.num("spotsFound") < spots);
        Play.key(-6);
        Play.waitForState(92);
        assertTrue(Play.canvas().isLastLevel());
        Play.key(-6);
        Play.waitForState(3);
    }
}
