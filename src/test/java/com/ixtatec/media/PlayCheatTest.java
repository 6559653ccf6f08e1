package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;

import host.MidletHost;

/**
 * The typed codes of play, in one game with music on (the methods go on from each other, in
 * name order). In the main menu #1111 asks for the menu tune at the next main menu, and the
 * settings record keeps the request. In a hidden-item round #7172 sets the clock to 300 s,
 * #6364 stops and starts it, #7898 shows the pointer's map point, #9719 and #4686 make every
 * item wanted again and #4687 gives the hints back. In the card round #7879 shows every face
 * and #7778 counts 23 cards done. (#2222 turns a flag that nothing reads.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayCheatTest {

    static int clock() {
        return GameCanvas.getTimeLeft();
    }

    static int pixels(int rgb) {
        int[] screen = StartPathTest.screen();
        int n = 0;
        for (int i = 0; i < screen.length; i++) {
            n += (screen[i] & 0xffffff) == rgb ? 1 : 0;
        }
        return n;
    }

    static void waitForPixel(final int x, final int y, final int rgb) throws Exception {
        MidletHost.waitFor("colour " + rgb, 5000, new MidletHost.Condition() {
            public boolean holds() {
                return (StartPathTest.screen()[y * 128 + x] & 0xffffff) == rgb;
            }
        });
    }

    @Test
    public void aMainMenuCode1111PlaysTheMenuTuneAtTheNextMainMenu() throws Exception {
        MainMenuTest.toMainMenu(true);
        assertEquals("the main menu is quiet", -1, Play.num("musicIndex"));
        Play.type("#1111");
        Play.type("#3000");
        // record b: version, music, then the request
        DataInputStream b = MainMenuTest.record("b");
        assertEquals(20, b.readInt());
        assertTrue(b.readBoolean() && b.readBoolean());
        MainMenuTest.choose(MainMenuTest.text(17), 4);
        MainMenuTest.go(-7, 3);
        assertEquals(0, Play.num("musicIndex"));
        assertEquals(Sound.SOUND_PLAYING, ((Sound[]) Play.get("sounds"))[0].getState());
    }

    @Test
    public void bHiddenItemRoundCodesSetTheClockTheWantedItemsAndTheHints() throws Exception {
        MainMenuTest.toMainMenu(true);
        MainMenuTest.choose(MainMenuTest.text(15), 68);
        MainMenuTest.type(50);
        Thread.sleep(1100);
        MainMenuTest.go(-6, 94);
        MainMenuTest.go(-6, 17);
        MainMenuTest.go(-6, 13);
        Play.closeTip();

        Play.type("#7172");
        assertTrue(clock() > 295000 && clock() <= 300000);
        Play.type("#6364");
        int stopped = clock();
        Thread.sleep(1500);
        assertEquals(stopped, clock());
        Play.type("#6364");
        Thread.sleep(1500);
        assertTrue(clock() < stopped);

        // the pointer's map point on a magenta box
        assertEquals(0, pixels(0xff00ff));
        Play.type("#7898");
        MidletHost.waitFor("the readout", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return pixels(0xff00ff) > 0;
            }
        });
        Play.type("#7898");

        // every item of the list is wanted again, in list order
        int all = Play.num("itemCount");
        Play.findOne();
        Play.type("#9719");
        assertEquals(all, Play.num("itemCount"));
        byte[] order = new byte[all];
        for (int i = 0; i < all; i++) {
            order[i] = (byte) i;
        }
        assertEquals(Arrays.toString(order), Arrays.toString((byte[]) Play.get("itemOrder")));
        Play.findOne();
        Play.type("#4686");
        assertEquals(all, Play.num("itemCount"));

        // a hint from the pause menu, then the set's hints back
        final int hints = Play.num("hintsLeft");
        MainMenuTest.go(-7, 12);
        MainMenuTest.choose(MainMenuTest.shared(22) + " " + hints, 13);
        MidletHost.waitFor("a hint used", 10000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return Play.num("hintsLeft") == hints - 1;
            }
        });
        Play.type("#4687");
        assertEquals(hints, Play.num("hintsLeft"));
        assertEquals(0, Play.num("hintsTaken"));
    }

    @Test
    public void cCardRoundCodesShowTheFacesAndLeaveOnePair() throws Exception {
        // the round left for the level list, then part 1 and part 2's first level
        MainMenuTest.go(-7, 12);
        MainMenuTest.choose(MainMenuTest.shared(2), 17);
        Play.toCardRound();
        Play.closeTip();
        // the first card, face down, then face up while the code is on
        waitForPixel(23, 28, 6004911);
        Play.type("#7879");
        waitForPixel(23, 28, 0xffffff);
        Play.type("#7879");
        waitForPixel(23, 28, 6004911);

        // 23 cards done: one pair ends the pairs and a card is picked to keep
        Play.type("#7778");
        int joker = Play.cellsOf(12)[0];
        int[] pair = Play.cellsOf(((byte[][]) Play.get("cards"))[0][joker == 0 ? 1 : 0]);
        Play.turn(pair[0]);
        Play.turn(pair[1]);
        MidletHost.waitFor("all pairs found", 8000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return Play.num("cardPhase") == 3;
            }
        });
    }
}
