package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A whole game with a miss, a hint and the first spot round run out of time goes without the
 * awards that these rule out; the next game starts afresh.
 */
public class AwardRuleTest {

    @Test
    public void aMissAHintAndASpotRoundOutOfTimeWithholdTheirAwardsAndTheNextGameStartsAfresh() throws Exception {
        Play.newGameToLevelList();
        Play.key(-6);
        Play.waitForState(13);
        Play.closeTip();
        Play.pointTo(40, 90);
        Play.key(-5);
        // a hint from the pause menu
        Play.key(-7);
        Play.waitForState(12);
        StartPathTest.moveCursor(-2, 1);
        Play.key(-5);
        Play.waitForState(13);
        Play.finish(18);
        AwardTest.playOn(true);
        // no streak (1), not every spot found (5), a hint (7) and a miss (8) in the game
        assertEquals("101110100", AwardTest.awards());
        // the first level has its own time again, with no bonus of the last game carried over
        Play.newGame();
        Play.key(-6);
        Play.waitForState(13);
        assertTrue(GameCanvas.getTimeLeft() <= 210000);
    }
}
