package com.ixtatec.ddw2;

import javax.microedition.media.Player;

import unnamed.BaseMidlet;
import unnamed.GameScreen;

public class DDW2 extends BaseMidlet {

    public DDW2() {
        super(new GameScreen());
    }

    // Останавливает плеер и освобождает его ресурсы, глотая любые ошибки.
    public static void releasePlayer(Player p) {
        try { p.stop(); } catch (Throwable ignore) { }
        // Waits while the player still reports STARTED, for at most about a second; a failing
        // getState counts as 0 and ends the wait. A player that stays started is stopped by
        // deallocate below.
        for (int waits = 0; ; waits++) {
            int state;
            try { state = p.getState(); } catch (Throwable t) { state = 0; }
            if (state != Player.STARTED || waits == 100) break; // STARTED = 400 в MMAPI
            try { Thread.sleep(10); } catch (InterruptedException ignore) { }
        }
        try { p.deallocate(); } catch (Throwable ignore) { }
        // Stop and deallocate run a second time, each with its errors swallowed.
        try { p.stop(); } catch (Throwable ignore) { }
        try { p.deallocate(); } catch (Throwable ignore) { }
    }
}
