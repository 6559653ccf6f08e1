package com.ixtatec.ddw2;

import static org.junit.Assert.assertEquals;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

/** releasePlayer stops a playing player and frees what it took (back to REALIZED). */
public class ReleasePlayerTest {

    @Test
    public void stopsAndFreesAPlayingPlayer() throws Exception {
        Player p = Manager.createPlayer(getClass().getResourceAsStream("/theme.mid"), "audio/midi");
        p.start();
        assertEquals(Player.STARTED, p.getState());
        DDW2.releasePlayer(p);
        assertEquals(Player.REALIZED, p.getState());
    }
}
