package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import host.MidletHost;

/**
 * With UNITYDEMOMODE in the .jad: quick play is off, no typed code lifts the restrictions, a
 * started story is not kept over a restart, and the title runs into a scene by itself (main below,
 * in a new JVM on the same file record stores).
 */
public class DemoModeTest {

    /** run/ddw2.jad with the demo property, written under target/; a path from run/. */
    static String demoJad() throws Exception {
        File jad = new File("target", "demo.jad");
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(new File("run", "ddw2.jad").toPath()), "UTF-8"));
        out.write("UNITYDEMOMODE: true\n");
        out.close();
        return "../target/demo.jad";
    }

    @Test
    public void restrictionsHold() throws Exception {
        MidletHost.deleteEmulatorFiles();
        MidletHost.start(MidletHost.MIDP2, demoJad(), "devices/midp240x320.xml", "file");
        MidletHost.waitForCurrent(GameScreen.class, 10000);
        StartPathTest.waitForScreen(45);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(1);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(3);
        MidletHost.press(-5);
        StartPathTest.waitForScreen(5);

        // the focus never lands on quick play
        StringBuffer items = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            items.append(MainMenuTest.focused()).append(',');
            StartPathTest.moveFocus(-2);
        }
        assertEquals("New game,Options,High scores,Help,About,More games,Exit,New game,", items.toString());
        final GameScreen canvas = GameScreen.getCurrent();
        CheatTest.typeCode("#289");
        Thread.sleep(300);
        assertTrue(canvas.isUpgraded());

        MainMenuTest.open("New game", 38);
        NewGameTest.type('2');
        NewGameTest.type('5');
        MidletHost.press(-6);
        StartPathTest.waitForScreen(6);
        MidletHost.press(-5);
        MidletHost.waitFor("the story", 10000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return canvas.getScreen() == 7;
            }
        });
        MidletHost.destroy();
        MidletHost.waitFor("the game loop to save and end", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return !canvas.thread.isAlive();
            }
        });
        RecordStore store = RecordStore.openRecordStore("a", false);
        assertEquals(0, store.getRecordSize(1));
        store.closeRecordStore();

        String out = MidletHost.runInNewJvm(DemoModeTest.class, new String[0]);
        assertEquals("name= screen=8", out.substring(out.indexOf("demo: ") + 6).trim());
    }

    /** The second start: no name came back, and the title is left alone until it times out. */
    public static void main(String[] args) throws Exception {
        try {
            MidletHost.start(MidletHost.MIDP2, demoJad(), "devices/midp240x320.xml", "file");
            MidletHost.waitForCurrent(GameScreen.class, 10000);
            StartPathTest.waitForScreen(1);
            String name = NewGameTest.playerName();
            MidletHost.press(-5);
            StartPathTest.waitForScreen(3);
            MidletHost.waitFor("the title to time out", 15000, new MidletHost.Condition() {
                public boolean holds() throws Exception {
                    return GameScreen.getCurrent().getScreen() != 4;
                }
            });
            System.out.println("demo: name=" + name + " screen=" + GameScreen.getCurrent().getScreen());
        } catch (Throwable t) {
            System.out.println("demo: " + t);
        } finally {
            System.exit(0);
        }
    }
}
