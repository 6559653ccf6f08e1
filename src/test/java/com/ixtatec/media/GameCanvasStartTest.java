package com.ixtatec.media;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

import host.MidletHost;

public class GameCanvasStartTest {

    /** True while some thread is inside GameCanvas.run, the game loop that resume starts. */
    static boolean gameLoopRunning() {
        Iterator it = Thread.getAllStackTraces().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals(GameCanvas.class.getName())
                        && stack[i].getMethodName().equals("run")) {
                    return ((Thread) entry.getKey()).isAlive();
                }
            }
        }
        return false;
    }

    @Test
    public void startShowsTheCanvasAndStartsItsGameThread() throws Exception {
        MidletHost.startNokia();
        MidletHost.waitForCurrent(GameCanvas.class, 5000);
        MidletHost.waitFor("the game thread in GameCanvas.run", 5000, new MidletHost.Condition() {
            public boolean holds() {
                return gameLoopRunning();
            }
        });
    }
}
