package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hidden-item round as a user plays it: New game, the level list, level 1. One item is
 * found, the clock is cut to 5 s (#3739) and runs out: the retry page. Level 1 again: every
 * wanted item is found with the pointer and fire: the page of a won level. Both pages show as
 * left what the level's target lacks of the items found.
 */
public class RoundTest {

    /** Points at each wanted item (its tile on a visible layer) and fires; gives the count found. */
    static int findAll() throws Exception {
        int found = 0;
        while (Play.num("itemCount") > 0) {
            Play.findOne();
            found++;
        }
        return found;
    }

    /** The page's line "Left n": n is the level's target less the items found, never below 0. */
    static void assertLeft(int left) throws Exception {
        assertTrue(left >= 0);
        assertEquals(left, Play.canvas().getLeftCount());
        String[] lines = (String[]) Play.get("entryTexts");
        assertEquals(((String[]) Play.get("menuTexts"))[51] + " " + left, lines[2]);
    }

    @Test
    public void aHiddenItemRoundIsLostOnTimeAndWonByFindingEveryItem() throws Exception {
        Play.newGameToLevelList();
        Play.key(-6);
        Play.waitForState(13);
        int wanted = Play.num("itemCount");
        assertTrue(wanted > 1);

        // one item found, then a tap on the ground is a miss (its tip is closed); the clock set to
        // 5 s runs out with the other items still wanted
        Play.findOne();
        Play.closeTip();
        Play.pointTo(40, 90);
        Play.key(-5);
        assertEquals(wanted - 1, Play.num("itemCount"));
        Play.closeTip();
        Play.type("#3739");
        Play.waitForState(18, 15000);
        assertEquals("a retry", 1, Play.num("retryResult"));
        assertLeft(wanted - 1);
        Play.key(-6);
        Play.waitForState(17);

        // the item found stays found in the retry
        Play.key(-6);
        Play.waitForState(13);
        assertEquals(wanted - 1, Play.num("itemCount"));
        int found = 1 + findAll();
        Play.waitForState(18);
        assertEquals("no retry", 0, Play.num("retryResult"));
        assertLeft(wanted - found);
        // the level is done: the list offers the other level only
        Play.key(-6);
        Play.waitForState(17);
        assertEquals(0, ((int[]) Play.get("levelItemsLeft"))[0]);
    }
}
