/*
 * Checks under Robolectric that EngineVersionChecker, once started with the tag "id", reports the
 * pg engine type and the default server address to its listener.
 */
package com.weltarix.p2p.impl;

import com.lorlanex.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EngineVersionCheckerTest {
    @Test
    public void listenerGetsThePgEngineAndTheDefaultServer() throws Exception {
        // A copy-on-write list lets the listener append and the test read without extra locking,
        // whichever thread calls the listener.
        final List<String> detected = new CopyOnWriteArrayList<String>();
        new EngineVersionChecker("id", new EngineVersionChecker.Listener() {
            @Override
            public void onEngineTypeDetected(String tag, EngineVersionChecker.ENGINETYPE type, String serverAddress) {
                detected.add(tag + " " + type + " " + serverAddress);
            }
        }).start();
        // The test waits here rather than asserting right after start(), so the assertion runs
        // only once a first result has arrived.
        Waits.until("detection", () -> !detected.isEmpty());
        // The expected text is the tag, the type's toString and the server address, joined by
        // spaces as the listener builds them.
        assertEquals("id pg p2p.vendor.example:7781", detected.get(0));
    }
}
