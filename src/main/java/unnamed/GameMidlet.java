/*
 * Ties the MIDlet lifecycle to one shared GameScreen: the constructor stores it in static fields
 * and shows it, startApp either starts a thread running the screen or resumes it, and pause and
 * destroy forward to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameScreen screen;

    protected void pauseApp() {
        screen.onPause();
    }

    protected void destroyApp (boolean unconditional) {
        screen.stopGame(true);
    }

    public GameMidlet (GameScreen gc) {
        instance = this;
        screen = gc;
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void startApp() {
        synchronized (screen.pauseLock) {
            // A thread starts only on the first start while the screen is running; any later
            // start, or one with running false, calls onResume instead.
            if (screen.thread == null && screen.running) {
                screen.threadState = 0;
                screen.thread = new Thread(screen);
                screen.thread.start();
            } else {
                screen.onResume();
            }
        }
    }
}
