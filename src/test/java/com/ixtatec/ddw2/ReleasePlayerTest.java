/*
 * Checks that DDW2.releasePlayer leaves a player freed, both for a real MIDI player and for a
 * proxy player whose stop fails. In the first case a player built from a classpath resource is
 * started, released, and must end in REALIZED. In the second case a Proxy stands in for the
 * Player: stop throws, every deallocate call is counted, and getState always answers STARTED.
 * Since that state never changes, the test's timeout fails it if releasePlayer waits for the
 * player to leave STARTED without limit.
 */
package com.ixtatec.ddw2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Test;

/** releasePlayer stops a playing player and frees what it took (back to REALIZED). */
public class ReleasePlayerTest {

    @Test
    public void stopsAndFreesAPlayingPlayer() throws Exception {
        Player p = Manager.createPlayer(getClass().getResourceAsStream("/theme.mid"), "audio/midi");
        p.start();
        // This is confirmed first, so the test really covers a player that was playing when it was
        // released.
        assertEquals(Player.STARTED, p.getState());
        DDW2.releasePlayer(p);
        assertEquals(Player.REALIZED, p.getState());
    }

    /** A player whose stop fails stays STARTED: the wait ends and the player is still freed. */
    @Test(timeout = 10000)
    public void freesAPlayerWhoseStopFails() throws Exception {
        // A one-element array lets the anonymous handler raise a count that the test reads
        // afterwards.
        final int[] deallocated = {0};
        Player p = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("stop")) {
                            throw new MediaException("stop failed");
                        }
                        if (m.getName().equals("deallocate")) {
                            deallocated[0]++;
                        }
                        // getState is pinned to STARTED, so no stop ever appears to take effect;
                        // every other method returns null, which is enough for the void calls.
                        return m.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null;
                    }
                });
        DDW2.releasePlayer(p);
        // The count only has to be above zero, so deallocate may be called more than once.
        assertTrue(deallocated[0] > 0);
    }
}
