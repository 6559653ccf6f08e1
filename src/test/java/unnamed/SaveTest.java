package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import host.MidletHost;

/**
 * A new user picks German and no sound, starts a timed story under a name, wins its first round
 * and leaves; the MIDlet starts again on the same file record stores in a new JVM (main below):
 * language, sound, name, high scores and the story (kind, chapter, scene, rounds won, points,
 * time left) are read back, and continue goes on with the story.
 */
public class SaveTest {

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameScreen.getCurrent());
    }

    static String state() throws Exception {
        GameScreen canvas = GameScreen.getCurrent();
        char[][] names = (char[][]) field("highScoreNames");
        int[] scores = (int[]) field("highScores");
        return "language=" + StartPathTest.canvasStatic("languageIndex")
                + " sound=" + canvas.isSoundOn(1)
                + " name=" + NewGameTest.playerName()
                + " score=" + new String(names[9]) + ":" + scores[9]
                + " story=" + field("storyMode") + "," + field("chapter") + "," + field("level")
                + " won=" + ((int[][]) field("levelStatus"))[0][0] + " points=" + field("pendingPoints")
                + " time=" + ((int[]) field("timeLeft"))[0];
    }

    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        MidletHost.deleteEmulatorFiles();
        MidletHost.start(MidletHost.MIDP2, "ddw2.jad", "devices/midp240x320.xml", "file");
        MidletHost.waitForCurrent(GameScreen.class, 10000);
        StartPathTest.waitForScreen(45);
        StartPathTest.moveFocus(-2);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(1);
        // sound off
        assertEquals(207, StartPathTest.canvasStatic("focusNode"));
        MidletHost.press(-5);
        StartPathTest.waitForScreen(3);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(5);
        MainMenuTest.open("Neues Spiel", 38);
        NewGameTest.type('2');
        NewGameTest.type('5');
        MidletHost.press(-6);
        StartPathTest.waitForScreen(6);
        // timed: the first chapter's first round, won (by the code that marks its items found)
        MidletHost.press(-5);
        StoryDriver.screen = GameScreen.getCurrent();
        StoryDriver.waitForSub(0);
        StoryDriver.enterRound();
        StoryDriver.winByCheat();
        MidletHost.press(-5);
        StoryDriver.waitForSub(1);
        // the last row of the high-score table as the story's end would enter it
        ((char[][]) field("highScoreNames"))[9] = "aj".toCharArray();
        ((int[]) field("highScores"))[9] = 1500;
        String before = state();
        assertEquals("language=1 sound=false name=aj score=aj:1500 story=1,0,1 won=1",
                before.substring(0, before.indexOf(" points")));

        final GameScreen canvas = GameScreen.getCurrent();
        MidletHost.destroy();
        MidletHost.waitFor("the game loop to save and end", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return !canvas.thread.isAlive();
            }
        });

        String out = MidletHost.runInNewJvm(SaveTest.class, new String[0]);
        String after = out.substring(out.indexOf("read back: ") + 11).trim();
        assertEquals(before + " continue=Weiter story=true", after);
    }

    /** The second start, in a new JVM: prints what was read back, then continues. */
    public static void main(String[] args) throws Exception {
        try {
            MidletHost.start(MidletHost.MIDP2, "ddw2.jad", "devices/midp240x320.xml", "file");
            MidletHost.waitForCurrent(GameScreen.class, 10000);
            // a saved language skips the language list; the sound question offers the saved answer
            StartPathTest.waitForScreen(1);
            String state = state();
            MidletHost.press(-5);
            StartPathTest.waitForScreen(3);
            MidletHost.press(-5);
            StartPathTest.waitForScreen(5);
            String focused = MainMenuTest.focused();
            MidletHost.press(-5);
            MidletHost.waitFor("continue to leave the menus", 10000, new MidletHost.Condition() {
                public boolean holds() throws Exception {
                    return GameScreen.getCurrent().getScreen() != 4;
                }
            });
            // the scene list or the scene itself, as the level record has it
            int top = GameScreen.getCurrent().getScreen();
            System.out.println("read back: " + state + " continue=" + focused + " story=" + (top == 11 || top == 8));
        } catch (Throwable t) {
            System.out.println("read back: " + t);
        } finally {
            System.exit(0);
        }
    }
}
