package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameCanvas screen;

    protected void pauseApp() {
        screen.pause();
    }

    protected void destroyApp (boolean cond) {
        screen.destroy(true);
    }

    public GameMidlet (GameCanvas gc) {
        instance = this;
        screen = gc;
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void startApp() {
        synchronized (screen.threadLock) {
            if (screen.thread == null && screen.canStartThread) {
                screen.frameCount = 0;
                screen.thread = new Thread(screen);
                screen.thread.start();
            } else {
                screen.resume();
            }
        }
    }
}
