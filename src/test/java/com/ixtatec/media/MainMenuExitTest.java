package com.ixtatec.media;

import org.junit.Test;

import host.MidletHost;

/** Exit in the Nokia program's main menu: its confirm page goes back, or ends the MIDlet. */
public class MainMenuExitTest {

    @Test
    public void exitAsksFirstThenTheMidletEnds() throws Exception {
        MainMenuTest.toMainMenu();
        MainMenuTest.choose(MainMenuTest.shared(12), 8);
        MainMenuTest.go(-7, 3);
        MainMenuTest.choose(MainMenuTest.shared(12), 8);
        MidletHost.press(-6);
        // the emulator's MIDlet list takes the screen once the MIDlet has ended (its display
        // is gone for a moment between the two)
        MidletHost.waitFor("the MIDlet ended", 5000, new MidletHost.Condition() {
            public boolean holds() {
                org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess();
                return access == null || access.getDisplayAccess() == null
                        || !(access.getDisplayAccess().getCurrent() instanceof GameCanvas);
            }
        });
    }
}
