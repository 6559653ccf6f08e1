package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import host.MidletHost;

/**
 * The spot-the-difference round (mode 1) that ends each chapter, played with keys: in chapter 1
 * lost when misses have used up the time, in chapter 2 won by finding every difference. The
 * hidden-object rounds before them are ended with the cheat that marks them found.
 */
public class SpotRoundTest {

    @Test
    public void roundIsLostWhenTheTimeRunsOutAndWonWhenEveryDifferenceIsFound() throws Exception {
        StoryDriver.startStory();
        GameScreen s = StoryDriver.screen;
        for (int i = 0; i < 2; i++) {
            StoryDriver.enterRound();
            StoryDriver.winByCheat();
        }
        StoryDriver.enterRound();
        assertEquals(1, s.getCurrentMode());
        assertEquals(2, StoryDriver.level());
        // the second picture is drawn below the band: its top row matches the first's
        BufferedImage screen = MidletHost.screen();
        int below = (StoryDriver.intField("viewHeight") >> 12) + 10;
        int same = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            if (screen.getRGB(x, 2) == screen.getRGB(x, below + 2)) {
                same++;
            }
        }
        assertTrue(same > screen.getWidth() / 2);
        StoryDriver.missUntilTimeIsUp();
        assertEquals(-1, s.levelStatus[0][2]);

        // chapter results, chapter 2 and its two hidden-object rounds
        for (int i = 0; i < 2; i++) {
            StoryDriver.enterRound();
            StoryDriver.winByCheat();
        }
        StoryDriver.enterRound();
        assertEquals(1, StoryDriver.world());
        assertEquals(1, s.getCurrentMode());
        StoryDriver.findAll();
        assertEquals(1, s.levelStatus[1][2]);
    }
}
