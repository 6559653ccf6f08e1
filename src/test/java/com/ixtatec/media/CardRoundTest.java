package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.MidletHost;

/**
 * The card round of part 2, reached through part 1 and part 2's first level: two cards that
 * differ turn back and cost a miss (the score stays at 0), a pair scores 10, the joker brings the
 * partner of the card turned with it, and when every pair is found a card is kept and the
 * round's page follows.
 */
public class CardRoundTest {

    static void waitIdle() throws Exception {
        MidletHost.waitFor("the cards judged", 8000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return Play.num("cardPhase") != 1 && Play.num("cardPhase") != 2 && Play.num("secondPick") == -1;
            }
        });
        Thread.sleep(1500);
    }

    @Test
    public void cardsTurnBackOrPairAndTheJokerBringsAPartner() throws Exception {
        Play.newGameToLevelList();
        Play.toCardRound();
        byte[][] board = (byte[][]) Play.get("cards");
        int joker = Play.cellsOf(12)[0];

        // two faces that differ: both turn back, one miss, the score does not fall below 0
        int a = Play.cellsOf(board[0][joker == 0 ? 1 : 0])[0];
        int b = -1;
        for (int i = 0; i < 25; i++) {
            if (i != joker && board[0][i] != board[0][a]) {
                b = i;
                break;
            }
        }
        Play.turn(a);
        Play.turn(b);
        waitIdle();
        assertEquals(1, Play.num("barMax"));
        assertEquals(0, Play.num("cardScore"));
        assertTrue(board[1][a] != 3 && board[1][b] != 3);

        // the joker and a card: the card's partner turns too, and the three are a pair
        int face = board[0][a];
        Play.turn(joker);
        Play.turn(a);
        waitIdle();
        int[] pair = Play.cellsOf(face);
        assertEquals(3, board[1][joker]);
        assertEquals(3, board[1][pair[0]]);
        assertEquals(3, board[1][pair[1]]);
        assertEquals(10, Play.num("cardScore"));

        // every other pair, then a card to keep
        for (int f = 0; f < 12; f++) {
            if (f != face) {
                int[] cells = Play.cellsOf(f);
                Play.turn(cells[0]);
                Play.turn(cells[1]);
                waitIdle();
            }
        }
        assertEquals(3, Play.num("cardPhase"));
        assertEquals(120, Play.num("cardScore"));
        Play.turn(0);
        Play.waitForState(97);
        assertEquals(board[0][0], ((byte[]) Play.get("keptCards"))[0]);
        assertEquals(120000, Play.num("timeBonus"));
    }
}
