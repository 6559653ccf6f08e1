package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.MidletHost;

/**
 * A hidden-object round (mode 0) of the story, played with keys: lost when misses have used up
 * the time, then won by finding every item on the list after a hint has shown one, each counted
 * as found.
 */
public class HiddenObjectRoundTest {

    @Test
    public void roundIsLostWhenTheTimeRunsOutAndWonWhenTheListIsEmpty() throws Exception {
        StoryDriver.startStory();
        StoryDriver.enterRound();
        GameScreen s = StoryDriver.screen;
        assertEquals(0, s.getCurrentMode());
        StoryDriver.missUntilTimeIsUp();
        assertTrue(s.levelStatus[0][StoryDriver.level()] != 1);

        MidletHost.press(StoryDriver.FIRE);
        StoryDriver.enterRound();
        int world = StoryDriver.world();
        int level = StoryDriver.level();
        // the left soft key spends one of the two hints on an item of the list
        MidletHost.press(-6);
        Thread.sleep(300);
        assertEquals(1, StoryDriver.intField("hintsLeft"));
        int hinted = StoryDriver.intField("circledItem");
        assertEquals(2, s.items[hinted] >> 24);
        int items = StoryDriver.itemsToFind().length;
        StoryDriver.findAll();
        assertEquals(1, s.levelStatus[world][level]);
        // the scene results' "Found:" line
        assertEquals(items, s.solvedCounts[world][level]);

        // a scene with no background picture is filled with the colour of its colour region
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(4, 4);
        SpriteFont.loadSprite(GameScreen.sceneFiles[8][0], GameScreen.sceneFiles[8][1])
                .paintFrameAt(image.getGraphics(), 0, 0, 0, 0);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x988868, rgb[0] & 0xffffff);
    }
}
