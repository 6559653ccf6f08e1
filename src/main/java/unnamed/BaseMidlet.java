package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {

    public static BaseMidlet instance;
    public static GameScreen gameScreen;

    public BaseMidlet(GameScreen gs) {
        super();

        instance = this;
        gameScreen = gs;

        Display.getDisplay(this).setCurrent(gs);
    }

    protected void destroyApp(boolean forced) {
        gameScreen.stopGame(true);
    }

    protected void pauseApp() {
        gameScreen.onPause();
    }

    protected void startApp() {
        GameScreen screen = gameScreen;
        synchronized (screen.pauseLock) {
            // Start the screen's thread the first time, otherwise just resume it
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
