/*
 * Starts the Nokia program, waits until a GameCanvas is the current screen, then polls the
 * canvas's private thread field by reflection until a thread exists and has been started.
 */
package com.ixtatec.media;

import java.lang.reflect.Field;

import org.junit.Test;

import host.MidletHost;

public class GameCanvasStartTest {

    @Test
    public void startShowsTheCanvasAndStartsItsGameThread() throws Exception {
        MidletHost.startNokia();
        MidletHost.waitForCurrent(GameCanvas.class, 5000);
        final GameCanvas canvas = (GameCanvas) MidletHost.current();
        final Field thread = GameCanvas.class.getDeclaredField("thread");
        thread.setAccessible(true);
        // resume creates the game thread once and starts it; it is never replaced.
        MidletHost.waitFor("the game thread started", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                Thread t = (Thread) thread.get(canvas);
                // The field is null until the thread is created, and a thread past NEW has had
                // start called, whether it is still running or has already ended.
                return t != null && t.getState() != Thread.State.NEW;
            }
        });
    }
}
