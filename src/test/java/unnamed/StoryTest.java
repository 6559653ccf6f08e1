package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.MidletHost;

/**
 * The whole story, played with keys: every chapter's intro, scene list and rounds (ended with the
 * cheat that marks a round's items found), the chapter results and the next chapter, to the story
 * complete screen, where fire inserts the score into the high-score table under the player's
 * name; the main menu's high-score table then shows it. The scene list's card follows right.
 */
public class StoryTest {

    @Test
    public void storyIsPlayedToItsEndAndTheScoreIsInserted() throws Exception {
        StoryDriver.startStory();
        GameScreen s = StoryDriver.screen;
        // the scene list: right steps to another scene and draws its card (frame, location
        // picture, name) anew; fire starts that scene
        MidletHost.press(StoryDriver.FIRE);
        StoryDriver.waitForSub(1);
        Thread.sleep(400);
        int[] card = middleColumn();
        assertTrue(contains(card, 0x8c8f8f));
        int first = StoryDriver.intField("baseWidth");
        MidletHost.press(StoryDriver.RIGHT);
        Thread.sleep(400);
        int chosen = StoryDriver.intField("baseWidth");
        assertTrue(chosen != first);
        int[] next = middleColumn();
        assertTrue(contains(next, 0x8c8f8f));
        assertTrue(!java.util.Arrays.equals(card, next));
        for (int round = 0; round < 9; round++) {
            StoryDriver.enterRound();
            if (round == 0) {
                assertEquals(chosen, StoryDriver.level());
            }
            assertEquals(round / 3, StoryDriver.world());
            StoryDriver.winByCheat();
        }
        for (int i = 0; i < 20 && StoryDriver.sub() != 6; i++) {
            MidletHost.press(StoryDriver.FIRE);
            Thread.sleep(300);
        }
        assertEquals(6, StoryDriver.sub());
        // every level won: the achievements for a finished chapter and the whole story
        assertTrue(GameScreen.hasAchievement(2));
        assertTrue(GameScreen.hasAchievement(10));

        MidletHost.press(StoryDriver.FIRE);
        MidletHost.waitFor("the score to be inserted", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return rank(StoryDriver.screen) != -1;
            }
        });
        int rank = rank(s);
        assertTrue(s.highScores[rank] > (rank + 1 < s.highScores.length ? s.highScores[rank + 1] : 0));

        // the main menu's high-score table shows the name in its row
        StartPathTest.waitForScreen(5);
        MainMenuTest.open("High scores", 26);
        assertEquals((rank + 1) + ". j " + s.highScores[rank], MainMenuTest.text(ROWS + rank * 29));
    }

    /** Offset of the high-score table's first row in template 26. */
    static final int ROWS = 156;

    /** The colours down the middle of the screen. */
    static int[] middleColumn() {
        java.awt.image.BufferedImage image = MidletHost.screen();
        int[] column = new int[image.getHeight()];
        for (int y = 0; y < column.length; y++) {
            column[y] = image.getRGB(image.getWidth() / 2, y) & 0xffffff;
        }
        return column;
    }

    static boolean contains(int[] colours, int rgb) {
        for (int i = 0; i < colours.length; i++) {
            if (colours[i] == rgb) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player's row in the high-score table; the way back to the menu reads the saved game
     * again, which clears the rank kept in highScoreCount.
     */
    static int rank(GameScreen s) {
        for (int i = 0; i < s.highScoreNames.length; i++) {
            if ("j".equals(new String(s.highScoreNames[i]))) {
                return i;
            }
        }
        return -1;
    }
}
