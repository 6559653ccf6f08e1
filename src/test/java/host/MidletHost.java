package host;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts one MIDlet headless in MicroEmulator (one per test JVM) and drives it: keys, waits and
 * the screen, as a user of the emulator window would.
 */
public final class MidletHost {

    public static final String MIDP2 = "com.ixtatec.ddw2.DDW2";
    public static final String NOKIA = "com.ixtatec.media.DDW2";

    private MidletHost() {
    }

    /** Starts the MIDlet with the .jad under run/ and the device file named, keeping record stores in memory. */
    public static void start(String midlet, String jad, String device) throws Exception {
        start(midlet, jad, device, "memory");
    }

    public static void start(String midlet, String jad, String device, String rms) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "--device", device,
                "--propertiesjad", new java.io.File("run", jad).getAbsolutePath(), midlet});
    }

    public static void startMidp2() throws Exception {
        start(MIDP2, "ddw2.jad", "devices/midp240x320.xml");
    }

    public static void startNokia() throws Exception {
        start(NOKIA, "media.jad", "devices/nokia128.xml");
    }

    /** Removes the emulator's files under user.home (record stores kept with --rms file among them). */
    public static void deleteEmulatorFiles() {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(java.io.File f) {
        java.io.File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Ends the running MIDlet as the platform does: destroyApp, then the MIDlet is gone. */
    public static void destroy() throws Exception {
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.destroyApp(true);
        access.midlet.notifyDestroyed();
    }

    /**
     * Runs the main class in a new JVM with this test's class path and user.home, so a MIDlet
     * started there begins with fresh classes and the record stores left behind here; gives its
     * output.
     */
    public static String runInNewJvm(Class main, String[] args) throws Exception {
        java.util.List cmd = new java.util.ArrayList();
        cmd.add(new java.io.File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Duser.home=" + System.getProperty("user.home"));
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(main.getName());
        cmd.addAll(java.util.Arrays.asList(args));
        // the output goes to a file, so a start that fails and leaves the emulator's threads
        // running is ended after two minutes instead of holding the test
        java.io.File out = java.io.File.createTempFile("midlet", ".out");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String text = new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8");
        out.delete();
        return text;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the emulator's event queue has run what was queued before, and the repaints that queued. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display d = display().getDisplay();
            d.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await(5, TimeUnit.SECONDS);
        }
    }

    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    /** Holds a key for the given time, so a game loop that polls key states sees it. */
    public static void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        settle();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls the condition until it holds; fails with the message after the timeout. */
    public static void waitFor(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static void waitForCurrent(final Class type, long millis) throws Exception {
        waitFor(type.getName() + " current", millis, new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess() != null && type.isInstance(current());
            }
        });
    }

    /** The whole emulated display as drawn. */
    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }
}
