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

    protected void destroyApp(boolean unconditional) {
        gameScreen.stopGame(true);
    }

    protected void pauseApp() {
        gameScreen.onPause();
    }

    protected void startApp() {
        synchronized (gameScreen.pauseLock) {
            // Start the screen's thread the first time, otherwise just resume it
            if (gameScreen.thread == null && gameScreen.running) {
                gameScreen.threadState = 0;
                gameScreen.thread = new Thread(gameScreen);
                gameScreen.thread.start();
            } else {
                gameScreen.onResume();
            }
        }
    }

}
