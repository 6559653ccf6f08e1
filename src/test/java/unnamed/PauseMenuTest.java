package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import host.MidletHost;

/**
 * The pause menu of /PauseMenuGraph.twe, opened by the right soft key in play: resume (by fire
 * and by the right key), options, help and quit to the main menu; hidden in play, the game waits
 * there. Play needs the story's scenes.
 */
public class PauseMenuTest {

    static GameScreen canvas;

    static void waitForTop(final int id) throws Exception {
        MidletHost.waitFor("screen " + id, 20000, new MidletHost.Condition() {
            public boolean holds() {
                return canvas.getScreen() == id;
            }
        });
    }

    /** In play, the right soft key opens the pause menu. */
    static void pause() throws Exception {
        MidletHost.press(-7);
        // in play the pause menu stays the menu screen after a resume
        waitForTop(6);
        StartPathTest.waitForScreen(40);
    }

    /**
     * From the main menu: new game (over the saved one), a name, timed, then fire through the
     * chapter intro, the scene's loading and the message box of a first round.
     */
    static void play() throws Exception {
        if (MainMenuTest.focused().equals("Continue")) {
            MainMenuTest.open("New game", 37);
            MidletHost.press(-6);
            StartPathTest.waitForScreen(38);
        } else {
            MainMenuTest.open("New game", 38);
        }
        NewGameTest.type('2');
        MidletHost.press(-6);
        StartPathTest.waitForScreen(6);
        MidletHost.press(-5);
        waitForTop(7);
        for (int i = 0; i < 50 && !(canvas.getScreen() == 7 && NewGameTest.intField("storyPage") == 2
                && NewGameTest.intField("state") == 1 && !canvas.canInteract() && canvas.hasNoMessages()); i++) {
            MidletHost.press(-5);
            Thread.sleep(300);
        }
    }

    @BeforeClass
    public static void startAndPlay() throws Exception {
        Assume.assumeNotNull(GameScreen.class.getResource("/scene1.uspac"));
        MainMenuTest.startToMainMenu();
        canvas = GameScreen.getCurrent();
        play();
    }

    @Test
    public void resumeByFireAndByTheRightKey() throws Exception {
        pause();
        assertEquals("Resume", MainMenuTest.focused());
        MidletHost.press(-5);
        waitForTop(7);
        assertEquals(2, NewGameTest.intField("storyPage"));
        // the scene is drawn again where the menu's background was
        MidletHost.waitFor("the scene", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return (MidletHost.screen().getRGB(10, 100) & 0xffffff) != 14609644;
            }
        });
        pause();
        MidletHost.press(-7);
        waitForTop(7);
    }

    @Test
    public void optionsToggleTheSound() throws Exception {
        pause();
        MainMenuTest.open("Options", 41);
        final String toggled = canvas.isSoundOn(1) ? "Sound: off" : "Sound: on";
        MidletHost.press(-5);
        MidletHost.waitFor("the sound label", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return toggled.equals(MainMenuTest.focused());
            }
        });
        MidletHost.press(-7);
        StartPathTest.waitForScreen(40);
        MidletHost.press(-7);
        waitForTop(7);
    }

    @Test
    public void helpPagesTurnAndGoBack() throws Exception {
        pause();
        MainMenuTest.open("Help", 42);
        MidletHost.press(-6);
        StartPathTest.waitForScreen(44);
        MidletHost.press(-7);
        StartPathTest.waitForScreen(40);
        MidletHost.press(-7);
        waitForTop(7);
    }

    @Test
    public void hiddenInPlayTheGameWaitsInThePauseMenu() throws Exception {
        InterruptionTest.interrupt();
        assertEquals(6, canvas.getScreen());
        MidletHost.press('5');
        StartPathTest.waitForScreen(40);
        MidletHost.press(-5);
        waitForTop(7);
    }

    @Test
    public void quitAsksAndGoesToTheMainMenu() throws Exception {
        pause();
        MainMenuTest.open("Quit", 43);
        MidletHost.press(-7);
        StartPathTest.waitForScreen(40);
        MainMenuTest.open("Quit", 43);
        MidletHost.press(-6);
        StartPathTest.waitForScreen(5);
        play();
    }
}
