package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.MidletHost;

/**
 * The whole story, played with keys: every chapter's intro, scene list and rounds (ended with the
 * cheat that marks a round's items found), the chapter results and the next chapter, to the story
 * complete screen, where fire inserts the score into the high-score table under the player's
 * name.
 */
public class StoryTest {

    @Test
    public void storyIsPlayedToItsEndAndTheScoreIsInserted() throws Exception {
        StoryDriver.startStory();
        GameScreen s = StoryDriver.screen;
        for (int round = 0; round < 9; round++) {
            StoryDriver.enterRound();
            assertEquals(round / 3, StoryDriver.world());
            StoryDriver.winByCheat();
        }
        for (int i = 0; i < 20 && StoryDriver.sub() != 6; i++) {
            MidletHost.press(StoryDriver.FIRE);
            Thread.sleep(300);
        }
        assertEquals(6, StoryDriver.sub());
        // every level won: the achievements for a finished chapter and the whole story
        assertTrue(GameScreen.isFlagSet(2));
        assertTrue(GameScreen.isFlagSet(10));

        MidletHost.press(StoryDriver.FIRE);
        MidletHost.waitFor("the score to be inserted", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return StoryDriver.screen.highScoreCount != -1;
            }
        });
        int rank = s.highScoreCount;
        assertEquals("j", new String(s.highScoreNames[rank]));
        assertTrue(s.highScores[rank] > (rank + 1 < s.highScores.length ? s.highScores[rank + 1] : 0));
    }
}
