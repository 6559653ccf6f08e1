package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hidden-item round as a user plays it: New game, the level list, level 1. The clock is
 * cut to 5 s (#3739) and runs out: the retry page. Level 1 again: every wanted item is found
 * with the pointer and fire: the page of a won level.
 */
public class RoundTest {

    /** Points at each wanted item (its tile on a visible layer) and fires. */
    static void findAll() throws Exception {
        while (Play.num("itemCount") > 0) {
            Play.findOne();
        }
    }

    @Test
    public void aHiddenItemRoundIsLostOnTimeAndWonByFindingEveryItem() throws Exception {
        Play.newGameToLevelList();
        Play.key(-6);
        Play.waitForState(13);
        int wanted = Play.num("itemCount");
        assertTrue(wanted > 0);

        // a tap on the ground is a miss; the clock set to 5 s runs out with the items still wanted
        Play.closeTip();
        Play.pointTo(40, 90);
        Play.key(-5);
        assertEquals(wanted, Play.num("itemCount"));
        Play.type("#3739");
        Play.waitForState(18, 15000);
        assertEquals("a retry", 1, Play.num("saveSlot"));
        Play.key(-6);
        Play.waitForState(17);

        Play.key(-6);
        Play.waitForState(13);
        assertEquals(wanted, Play.num("itemCount"));
        findAll();
        Play.waitForState(18);
        assertEquals("no retry", 0, Play.num("saveSlot"));
        // the level is done: the list offers the other level only
        Play.key(-6);
        Play.waitForState(17);
        assertEquals(0, ((int[]) Play.get("layerOffsets"))[0]);
    }
}
