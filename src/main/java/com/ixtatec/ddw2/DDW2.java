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
        // Busy-waits while the player still reports STARTED; a failing getState counts as 0 and
        // ends the wait.
        while (true) {
            int st;
            try { st = p.getState(); } catch (Throwable t) { st = 0; }
            if (st != 400) break; // STARTED = 400 в MMAPI
        }
        try { p.deallocate(); } catch (Throwable ignore) { }
        // Stop and deallocate run a second time, each with its errors swallowed.
        try { p.stop(); } catch (Throwable ignore) { }
        try { p.deallocate(); } catch (Throwable ignore) { }
    }
}
