package com.ixtatec.media;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import host.MidletHost;

/**
 * Drives the Nokia program through its own keys for the round tests: the start to a new game's
 * level list, typed codes, the pointer of the search rounds and the card cursor.
 */
final class Play {

    private Play() {
    }

    static GameCanvas canvas() {
        return (GameCanvas) MidletHost.current();
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas());
    }

    static int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static int state() throws Exception {
        return num("gameState");
    }

    /** Waits for the state and for its loading steps to end, so that it takes keys. */
    static void waitForState(final int state, long millis) throws Exception {
        MidletHost.waitFor("state " + state, millis, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                synchronized (get("lock")) {
                    return state() == state && canvas().isLoaded();
                }
            }
        });
        Thread.sleep(200);
    }

    static void waitForState(int state) throws Exception {
        waitForState(state, 20000);
    }

    /** A key held for two frames of the game loop. */
    static void key(int code) throws Exception {
        MidletHost.hold(code, 200);
        Thread.sleep(150);
    }

    /** Types a code: # and digits. */
    static void type(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            MidletHost.press(code.charAt(i));
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** Start, first language, sound on, title, main menu, New game, name "A", the story page. */
    static void newGameToLevelList() throws Exception {
        newGameToLevelList("memory");
    }

    /** The same, with the record stores kept in memory or in files. */
    static void newGameToLevelList(String rms) throws Exception {
        MidletHost.start(MidletHost.NOKIA, "media.jad", "devices/nokia128.xml", rms);
        MidletHost.waitForCurrent(GameCanvas.class, 10000);
        waitForState(57);
        key(-5);
        waitForState(2);
        key(-5);
        waitForState(65);
        key(53);
        waitForState(3);
        newGame();
    }

    /** New game from a main menu with no game saved: a name, the story page, the level list. */
    static void newGame() throws Exception {
        key(-5);
        waitForState(68);
        key(50);
        Thread.sleep(1300);
        key(-6);
        waitForState(94);
        key(-6);
        waitForState(17);
    }

    /** Ends the current search round at once (#3738: every item or spot found) and waits for the state after it. */
    static void finish(int next) throws Exception {
        closeTip();
        type("#3738");
        waitForState(next);
    }

    /**
     * Part 1 played through with #3738 (both levels, its high-score insert, the spot round), the
     * chapter end, and part 2's level 1: the level list of part 2 offers its card round.
     */
    static void toCardRound() throws Exception {
        key(-6);
        waitForState(13);
        finish(18);
        onToCardRound(false);
    }

    /**
     * From the result page of part 1's first level to part 2's card round, each round finished
     * with #3738; the spot round of part 1 with #3739 instead (its clock run out) if asked.
     */
    static void onToCardRound(boolean timeOutSpots) throws Exception {
        key(-6);
        waitForState(17);
        key(-6);
        waitForState(13);
        finish(91);
        key(-6);
        waitForState(95);
        key(-6);
        waitForState(14);
        if (timeOutSpots) {
            closeTip();
            type("#3739");
            waitForState(96, 20000);
        } else {
            finish(96);
        }
        key(-6);
        waitForState(92);
        key(-6);
        waitForState(17);
        key(-6);
        waitForState(13);
        finish(18);
        key(-6);
        waitForState(17);
        key(-6);
        waitForState(15);
    }

    /** Points at the first wanted item whose tile is still on a visible layer and fires. */
    static void findOne() throws Exception {
        Sprite items = (Sprite) get("itemTiles");
        Sprite[] layers = (Sprite[]) get("layers");
        int[] hidden = (int[]) get("layerTiles");
        byte[] wanted = (byte[]) get("itemOrder");
        int left = num("itemCount");
        for (int i = 0; i < left; i++) {
            int tile = items.cellAt(0, wanted[i]);
            for (int l = 0; l < layers.length; l++) {
                for (int cell = 0; hidden[l] == 0 && cell < layers[l].cols * layers[l].rows; cell++) {
                    if (layers[l].cellAt(cell % layers[l].cols, cell / layers[l].cols) == tile) {
                        closeTip();
                        pointTo(cell % layers[l].cols * 16 + 10, cell / layers[l].cols * 16 + 10);
                        key(-5);
                        assertEquals(left - 1, num("itemCount"));
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no wanted item left on the map");
    }

    /** Closes a tip panel the round has opened (5 closes it). */
    static void closeTip() throws Exception {
        if (((Boolean) get("tipOpen")).booleanValue()) {
            key(53);
        }
    }

    /** Moves the pointer of a search round to the map point with the arrow keys. */
    static void pointTo(int x, int y) throws Exception {
        for (int i = 0; i < 120; i++) {
            int dx = x - num("pointerX");
            int dy = y - num("pointerY");
            if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
                return;
            }
            int d = Math.abs(dx) > 2 ? dx : dy;
            int code = Math.abs(dx) > 2 ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
            MidletHost.hold(code, Math.abs(d) > 60 ? 500 : Math.abs(d) > 25 ? 300 : Math.abs(d) > 10 ? 200 : 100);
            Thread.sleep(250);
        }
        throw new AssertionError("the pointer did not reach " + x + "," + y);
    }

    /** Moves the card cursor to the cell with the arrow keys. */
    static void cardTo(int cell) throws Exception {
        for (int i = 0; i < 20; i++) {
            int at = num("cardCursor");
            if (at == cell) {
                Thread.sleep(300);
                return;
            }
            int dc = cell % 5 - at % 5;
            int dr = cell / 5 - at / 5;
            MidletHost.hold(dc > 0 ? -4 : dc < 0 ? -3 : dr > 0 ? -2 : -1, 100);
            Thread.sleep(400);
        }
        throw new AssertionError("the card cursor did not reach " + cell);
    }

    /** The cells of the board that hold the face. */
    static int[] cellsOf(int face) throws Exception {
        byte[][] board = (byte[][]) get("cards");
        int[] cells = new int[2];
        int n = 0;
        for (int i = 0; i < 25 && n < 2; i++) {
            if (board[0][i] == face) {
                cells[n++] = i;
            }
        }
        return cells;
    }

    /** Turns the card under the cursor at the cell (fire). */
    static void turn(int cell) throws Exception {
        closeTip();
        cardTo(cell);
        key(-5);
    }
}
