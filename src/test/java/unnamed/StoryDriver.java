package unnamed;

import java.lang.reflect.Field;

import host.MidletHost;

/**
 * Plays the MIDP 2.0 program's story as a user would: keys only, once the story is entered. The
 * state it waits on (top screen, sub-screen, play state) is private to the canvas and read by
 * reflection.
 */
final class StoryDriver {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameScreen screen;

    private StoryDriver() {
    }

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static int sub() throws Exception {
        return intField("storyPage");
    }

    static int state() throws Exception {
        return intField("state");
    }

    static int world() throws Exception {
        return intField("chapter");
    }

    static int level() throws Exception {
        return intField("level");
    }

    static void waitFor(String what, final String name, final int value) throws Exception {
        MidletHost.waitFor(what, 20000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return intField(name) == value;
            }
        });
    }

    static void waitForTop(final int id) throws Exception {
        MidletHost.waitFor("screen " + id, 20000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return screen.getScreen() == id;
            }
        });
    }

    static void waitForSub(int sub) throws Exception {
        waitForTop(7);
        waitFor("sub-screen " + sub, "storyPage", sub);
    }

    /**
     * Starts the program and walks its start and the main menu as a user would: new game, the
     * name "j" by multi-tap, then a timed story, which opens at the first chapter's intro.
     */
    static void startStory() throws Exception {
        MainMenuTest.startToMainMenu();
        screen = GameScreen.getCurrent();
        MainMenuTest.open("New game", 38);
        NewGameTest.type('5');
        MidletHost.press(-6);
        StartPathTest.waitForScreen(6);
        MidletHost.press(FIRE);
        waitForSub(0);
    }

    /** From the chapter intro or the scene list: fire until the round is in play. */
    static void enterRound() throws Exception {
        while (screen.getScreen() != 8) {
            MidletHost.press(FIRE);
            Thread.sleep(200);
        }
        MidletHost.waitFor("the scene to load", 20000, new MidletHost.Condition() {
            public boolean holds() {
                return GameScreen.getLoadProgress() == -4096;
            }
        });
        for (int i = 0; i < 20 && screen.getScreen() == 8; i++) {
            MidletHost.press(FIRE);
            Thread.sleep(300);
        }
        waitForSub(2);
        // the first round of a kind awards an achievement; its box and a spot round's prompt
        // wait for fire
        for (int i = 0; i < 20; i++) {
            if (state() == 1 && !screen.canInteract()) {
                // a box opens on the frame after play starts
                Thread.sleep(400);
                if (!screen.canInteract()) {
                    break;
                }
            }
            MidletHost.press(FIRE);
            Thread.sleep(300);
        }
    }

    static int cursorX() throws Exception {
        return (intField("viewX") + intField("cursorX")) >> 12;
    }

    static int cursorY() throws Exception {
        return (intField("viewY") + intField("cursorY")) >> 12;
    }

    /** Holds the arrow keys until the cursor is within a few pixels of the point in the scene. */
    static void moveCursorTo(int x, int y) throws Exception {
        String trace = "";
        for (int i = 0; i < 60; i++) {
            trace += " " + cursorX() + "," + cursorY();
            int dx = x - cursorX();
            int dy = y - cursorY();
            if (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) {
                return;
            }
            if (screen.canInteract()) {
                // an achievement's message box waits for fire
                MidletHost.press(FIRE);
                Thread.sleep(300);
                continue;
            }
            int d = Math.abs(dx) >= Math.abs(dy) ? dx : dy;
            int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            MidletHost.hold(key, Math.max(100, Math.min(1500, Math.abs(d) * 12)));
            Thread.sleep(300);
        }
        throw new AssertionError("the cursor did not reach " + x + "," + y + ":" + trace);
    }

    /** Index (into the scene's items) of each item of the round still to be found. */
    static int[] itemsToFind() throws Exception {
        int[] list = (int[]) field("wantedItems");
        int[] items = screen.items;
        int n = 0;
        int[] found = new int[list.length];
        for (int i = 0; i < list.length; i++) {
            int kind = items[list[i]] >> 24;
            if (kind == 2 || kind == 3 || kind == 4) {
                found[n++] = list[i];
            }
        }
        int[] result = new int[n];
        System.arraycopy(found, 0, result, 0, n);
        return result;
    }

    /**
     * Moves the cursor onto the item and presses fire, then waits for the round to take it: the
     * item fades as the hovered one, and drops from the list when the fade ends.
     */
    static void find(final int item) throws Exception {
        int[] box = screen.getItemBounds(screen.items[item]);
        final int before = screen.items[item] >> 24;
        MidletHost.Condition taken = new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return intField("foundItem") == item || (screen.items[item] >> 24) != before
                        || state() == 3;
            }
        };
        // a message box that opens on the way takes the fire meant for the item: try again
        for (int i = 0; i < 5 && !taken.holds(); i++) {
            moveCursorTo(box[0] + 24, box[1] + 24);
            MidletHost.press(FIRE);
            Thread.sleep(300);
        }
        MidletHost.waitFor("item " + item + " to be found", 5000, taken);
    }

    /** Finds every item of the round; the round then shows its result. */
    static void findAll() throws Exception {
        int[] items = itemsToFind();
        for (int i = 0; i < items.length; i++) {
            find(items[i]);
        }
        waitForResult();
    }

    /** Waits for the round's result; an achievement's message box on the way waits for fire. */
    static void waitForResult() throws Exception {
        for (int i = 0; i < 100 && state() != 3; i++) {
            if (screen.canInteract()) {
                MidletHost.press(FIRE);
            }
            Thread.sleep(200);
        }
        waitFor("the result", "state", 3);
    }

    /** Types a cheat code: '#' and its digits. */
    static void cheat(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            MidletHost.press(code.charAt(i));
        }
    }

    /** Ends the round in play as won with the cheat that marks its items found (#3738). */
    static void winByCheat() throws Exception {
        cheat("#3738");
        waitForResult();
    }

    /**
     * Presses fire on an empty spot until the time has run out; below a streak of -4 each miss
     * costs five seconds more than the one before.
     */
    static void missUntilTimeIsUp() throws Exception {
        moveCursorTo(190, 150);
        for (int i = 0; i < 40 && state() != 3; i++) {
            MidletHost.press(FIRE);
            Thread.sleep(120);
        }
        waitForResult();
    }
}
