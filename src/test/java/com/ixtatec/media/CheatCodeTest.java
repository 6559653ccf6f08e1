/*
 * Starts the Nokia program and walks it to the main menu. It checks that exactly the stores a and
 * b exist, then types the code # 4 4 4 4. It waits for the canvas's game thread to end, then
 * expects no record stores at all. The states passed through are the ones the other start-path
 * tests wait on.
 */
package com.ixtatec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import host.MidletHost;

/**
 * Types #4444 in the main menu: the program deletes every record store of the suite and ends.
 */
public class CheatCodeTest {

    @Test
    public void code4444DeletesTheRecordStoresAndQuits() throws Exception {
        MidletHost.startNokia();
        MidletHost.waitForCurrent(GameCanvas.class, 10000);
        final GameCanvas canvas = (GameCanvas) MidletHost.current();
        StartPathTest.waitForState(57);
        MidletHost.press(-5);
        StartPathTest.waitForState(2);
        MidletHost.press(-5);
        StartPathTest.waitForState(65);
        MidletHost.press(53);
        StartPathTest.waitForState(3);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives no set order, so the names are sorted before they are compared as
        // a list.
        Arrays.sort(stores);
        assertEquals("[a, b]", Arrays.asList(stores).toString());

        // The char literals widen to their character codes, which are the key codes that press
        // sends.
        int[] keys = {'#', '4', '4', '4', '4'};
        for (int i = 0; i < keys.length; i++) {
            MidletHost.press(keys[i]);
        }
        // The private thread field is read by reflection; the thread ending is the sign that the
        // program has quit.
        final Field thread = GameCanvas.class.getDeclaredField("thread");
        thread.setAccessible(true);
        MidletHost.waitFor("the game thread ended", 5000, new MidletHost.Condition() {
            public boolean holds() throws Exception {
                return !((Thread) thread.get(canvas)).isAlive();
            }
        });
        // MIDP's listRecordStores returns null, not an empty array, when the suite owns no stores.
        assertNull(RecordStore.listRecordStores());
    }
}
