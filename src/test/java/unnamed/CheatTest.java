package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import host.MidletHost;

/**
 * Codes typed with '#' and digits, on the about page (where the digits move nothing): the frame
 * and memory readouts, the chapter unlock, the reset of the high scores, the name clear, and the
 * switches the rounds read; then in a round: unlimited hints and the chapter's time taken away.
 */
public class CheatTest {

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameScreen.getCurrent());
    }

    /** Types the code and waits until the game loop has run it. */
    static void typeCode(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            MidletHost.press(code.charAt(i));
        }
        MidletHost.waitFor(code + " to run", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) field("enteredCode")).intValue() == -1;
            }
        });
        Thread.sleep(200);
    }

    @Test
    public void codesDoWhatTheyName() throws Exception {
        MainMenuTest.startToMainMenu();
        MainMenuTest.open("About", 9);

        typeCode("#7377");
        assertEquals(0xff00ff, MidletHost.screen().getRGB(1, 1) & 0xffffff);
        typeCode("#2006");
        char[][] readout = (char[][]) field("debugReadout");
        assertNotNull(readout[1]);
        assertNotNull(readout[2]);
        typeCode("#7377");
        typeCode("#2006");
        assertNull(readout[0]);
        assertNull(readout[2]);

        // two chapters done, the story at the third
        typeCode("#46862");
        int[][] status = (int[][]) field("levelStatus");
        assertEquals(1, status[0][0] & status[0][2] & status[1][1]);
        assertEquals(0, status[2][0]);
        assertEquals(2, field("chapter"));

        // the high scores back to the first table, saved
        ((int[]) field("highScores"))[0] = 50;
        typeCode("#4444");
        assertEquals(12000, ((int[]) field("highScores"))[0]);
        RecordStore store = RecordStore.openRecordStore("a", false);
        assertEquals(true, store.getRecordSize(1) > 0);
        store.closeRecordStore();

        GameScreen.getCurrent().statusChars = "x".toCharArray();
        typeCode("#3000");
        assertEquals(0, GameScreen.getCurrent().statusChars.length);

        // hit boxes, object outline, timer freeze, text browser, awards, unlimited hints
        String[] codes = {"#1000", "#4747", "#7172", "#6679", "#3939", "#4545"};
        String[] flags = {"debugHitBoxes", "debugOutline", "debugObjects", "debugTexts", "debugAchievements", "unlimitedHints"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(Boolean.FALSE, field(flags[i]));
            typeCode(codes[i]);
            assertEquals(codes[i], Boolean.TRUE, field(flags[i]));
        }

        // in a round: hints do not run out, and #3739 takes the chapter's time away
        StartPathTest.waitForScreen(5);
        MainMenuTest.open("New game", 38);
        NewGameTest.type('5');
        MidletHost.press(-6);
        StartPathTest.waitForScreen(6);
        MidletHost.press(-5);
        StoryDriver.screen = GameScreen.getCurrent();
        StoryDriver.waitForSub(0);
        StoryDriver.enterRound();
        MidletHost.press(-6);
        Thread.sleep(300);
        // a hint is shown, and the two hints are still there
        assertEquals(true, ((Integer) field("circledItem")).intValue() >= 0);
        assertEquals(2, field("hintsLeft"));
        typeCode("#3739");
        StoryDriver.waitForResult();
        assertEquals(0, ((int[]) field("timeLeft"))[0]);
        assertEquals(0, ((int[][]) field("levelStatus"))[0][0]);
    }
}
