/*
 * Checks that pgLibLiveMultiNode counts its users of the node library. Only the first successful
 * NodeLibInit reaches pgLibJNINode, and only the clean that balances the last init tears it down.
 */
package com.briletor.android.livemulti;

import com.briletor.plugin.lib.pgLibJNINode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The node library is set up by the first init and torn down by the last clean. */
@RunWith(RobolectricTestRunner.class)
public class pgLibLiveMultiNodeTest {
    @Test
    public void initAndCleanAreCounted() {
        // The library's counters are static and may carry counts from earlier tests, so every
        // check compares against these starting values.
        int inits = pgLibJNINode.InitializeCount();
        int cleans = pgLibJNINode.CleanCount();
        assertTrue(pgLibLiveMultiNode.NodeLibInit(RuntimeEnvironment.getApplication()));
        assertTrue(pgLibLiveMultiNode.NodeLibInit(RuntimeEnvironment.getApplication()));
        // One of two inits is still open, so this clean must leave the library up and its clean
        // count unchanged.
        pgLibLiveMultiNode.NodeLibClean();
        assertTrue(pgLibLiveMultiNode.IsNodeLibInit());
        assertEquals(cleans, pgLibJNINode.CleanCount());
        pgLibLiveMultiNode.NodeLibClean();
        assertFalse(pgLibLiveMultiNode.IsNodeLibInit());
        // A third clean has nothing left to balance and must not reach the library. The final
        // counts show exactly one initialize and one clean.
        pgLibLiveMultiNode.NodeLibClean();
        assertEquals(inits + 1, pgLibJNINode.InitializeCount());
        assertEquals(cleans + 1, pgLibJNINode.CleanCount());
    }

    @Test
    public void failedInitNeedsNoClean() {
        // A null context makes init fail, and a failed init leaves the library marked as not
        // initialized.
        assertFalse(pgLibLiveMultiNode.NodeLibInit(null));
        assertFalse(pgLibLiveMultiNode.IsNodeLibInit());
    }
}
