/*
 * Uses RecoLive directly, with setSingleMode choosing between its two engine implementations. A
 * class-wide token server answers, and a Recorder listener writes each event as a string into a
 * shared list. connected() runs the order a session needs: listener, init, wait for onLogin, take
 * the engine that init made, start, then wait for onConnect. Tests inject device events with
 * StubEngine.event and wait for the recorded strings through Waits, which also runs the main
 * looper. Checks cover messages, audio, file transfers and deletions, field parsing, server name
 * lookup, and loss of network.
 */
package com.weltarix.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.briletor.android.livemulti.StubEngine;
import com.briletor.android.livemulti.pgLibLiveMultiView;
import com.lorlanex.Waits;
import com.weltarix.p2p.impl.RecoLivePGImpl;
import com.weltarix.p2p.impl.RecoLivePGImplMulti;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tokenserver.TokenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RecoLive as a library, through both engines, and the rules that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecoLiveTest {
    private static TokenServer tokenServer;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A copy-on-write list, so tests can stream and search it while events are still being
     * appended.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private RecoLive live;
    private StubEngine engine;

    @BeforeClass
    public static void startTokenServer() throws Exception {
        tokenServer = TokenServer.start(443);
    }

    @AfterClass
    public static void stopTokenServer() {
        tokenServer.stop();
    }

    /**
     * Waits for an exact event string, up to Waits' 15-second limit.
     */
    private void await(final String event) throws Exception {
        Waits.until(event, () -> events.contains(event));
    }

    private static void loseNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, later inits do nothing, and later Logout events undo init.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /**
     * The listener is set before init so that onInit and onLogin are recorded.
     */
    private RecoLive connected(boolean single) throws Exception {
        live = new RecoLive();
        live.setSingleMode(single);
        live.setLiveEventListener(new Recorder(events));
        live.init(RuntimeEnvironment.getApplication(), "D1", "13800000000", "secret");
        await("onLogin");
        // This is read only after onLogin, because init is what creates the engine.
        engine = StubEngine.latest();
        live.start();
        await("onConnect");
        return live;
    }

    @Test
    public void multiModeRunsTheSameSession() throws Exception {
        connected(false);
        // The first event recorded is onInit with its result.
        assertEquals("onInit true ok", events.get(0));
        ViewGroup wnd = (ViewGroup) live.createWnd(320, 240);
        // The window wraps the multi library's view registered under that name as its first child.
        assertSame(pgLibLiveMultiView.Get("pgLibLiveMultiView"), wnd.getChildAt(0));
        assertTrue(live.startVideo());
        assertTrue(engine.isVideoStarted());
    }

    @Test
    public void messagesAudioAndNotices() throws Exception {
        connected(true);
        assertTrue(live.sendMessage("hello"));
        assertTrue(engine.calls.contains("MessageSend hello"));
        assertTrue(live.startAudio());
        assertTrue(engine.isAudioStarted());
        live.stopAudio();
        assertFalse(engine.isAudioStarted());
        // Notify and Message events both come out as onNotify with their text.
        engine.event("Notify", "n1", "D1");
        engine.event("Message", "m1", "D1");
        await("onNotify m1");
        assertTrue(events.contains("onNotify n1"));
        live.stop();
        // After stop, messages are refused.
        assertFalse(live.sendMessage("late"));
    }

    private void fileTransfer(boolean single) throws Exception {
        connected(single);
        // The device offers a file. Its peer path is reported in onFilePutRequest, and the
        // sender's ID, P, is kept for the requests that follow.
        engine.event("FilePutRequest", "path=/x/a.txt&peerpath=/x/a.txt&total=3&position=0", "P");
        await("onFilePutRequest /x/a.txt");
        File local = new File(folder.getRoot(), "a.txt");
        assertEquals(0, live.acceptFile(local.getPath()));
        await("onFileFinish");
        // The final progress reports the file's size as both total and position.
        assertTrue(events.contains("onFileProgress " + local.getPath() + " " + local.length() + " " + local.length()));
        File other = folder.newFile("other.txt");
        // Two aborts arrive, but only the one naming the accepted file deletes anything. Each
        // abort still raises onFileAbort, which is why three are counted later.
        engine.event("FileAbort", "path=" + other.getPath(), "P");
        engine.event("FileAbort", "path=" + local.getPath(), "P");
        await("onFileAbort");
        assertTrue(other.exists());
        assertFalse(local.exists());
        assertEquals(0, live.requestGetFile("/x/b.txt", new File(folder.getRoot(), "b.txt").getPath()));
        // Requests go to peer P, taken from the earlier event, with the local path.
        assertTrue(engine.calls.contains("FileGetRequest P " + new File(folder.getRoot(), "b.txt").getPath()));
        File upload = folder.newFile("c.txt");
        assertEquals(0, live.requestPutFile("/x/c.txt", upload.getPath()));
        assertTrue(engine.calls.contains("FilePutRequest P " + upload.getPath()));
        // Aborting an upload raises onFileAbort but keeps the local source file.
        engine.event("FileAbort", "path=" + upload.getPath(), "P");
        Waits.until("upload aborted", () -> events.stream().filter("onFileAbort"::equals).count() == 3);
        assertTrue(upload.exists());
        live.rejectFile();
        live.cancelFile();
        assertTrue(engine.calls.contains("FileCancel P"));
        assertTrue(engine.calls.stream().anyMatch(call -> call.startsWith("FileReject ")));
    }

    @Test
    public void fileTransferInSingleMode() throws Exception {
        fileTransfer(true);
    }

    @Test
    public void fileTransferInMultiMode() throws Exception {
        fileTransfer(false);
    }

    @Test
    public void snapShotWritesTheFileAndReportsIt() throws Exception {
        connected(true);
        live.createWnd(320, 240);
        live.startVideo();
        String path = new File(folder.getRoot(), "shot.jpg").getPath();
        // snapShot returning true does not mean the file exists yet. The test waits for onSnapShot
        // before checking its size.
        assertTrue(live.snapShot(path));
        await("onSnapShot " + path);
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void serverNameIsLookedUpAndOnlyANetworkLetsInitRun() throws Exception {
        connected(true);
        // The server name the engine is given has been resolved to an IP address, with the port
        // kept.
        assertEquals("127.0.0.1:7781", engine.getServerAddress());
        int requests = tokenServer.requests();
        // From here on there is no network. Init must not succeed, ask for a token or reach the
        // server.
        loseNetwork();
        RecoLive offline = new RecoLive();
        offline.init(RuntimeEnvironment.getApplication(), "D1", "13800000000", "secret");
        Thread.sleep(300);
        assertFalse(offline.isInitSuccess());
        assertNull(StubEngine.latest().getToken());
        assertEquals(requests, tokenServer.requests());
    }

    @Test
    public void getcontentTakesTheFirstMatchingFieldOrNothing() {
        RecoLivePGImpl single = new RecoLivePGImpl(null, false);
        RecoLivePGImplMulti multi = new RecoLivePGImplMulti(null, false);
        // A repeated field gives its first value. A missing field or an empty value gives "".
        assertEquals("100", single.getcontent("path=/x&total=100&total=5", "total"));
        assertEquals("100", multi.getcontent("path=/x&total=100&total=5", "total"));
        assertEquals("", single.getcontent("path=/x&peerpath=/y", "total"));
        assertEquals("", multi.getcontent("path=/x&peerpath=/y", "total"));
        assertEquals("", single.getcontent("total=&path=/x", "total"));
        assertEquals("", multi.getcontent("total=&path=/x", "total"));
    }

    @Test
    public void fileProgressReadsItsFieldsByNameAndDropsOneWithoutItsSize() throws Exception {
        for (boolean single : new boolean[]{true, false}) {
            events.clear();
            connected(single);
            // The first event has an empty total and is dropped. The second lists its fields in
            // another order and is still read by name.
            engine.event("FileProgress", "path=/p/a.txt&total=&position=100", "P");
            engine.event("FileProgress", "position=100&path=/p/a.txt&total=8197", "P");
            await("onFileProgress /p/a.txt 8197 100");
            assertEquals(1, events.stream().filter(event -> event.startsWith("onFileProgress")).count());
        }
    }

    @Test
    public void aLoginEventWithAnErrorIsNoLogin() throws Exception {
        for (boolean single : new boolean[]{true, false}) {
            events.clear();
            connected(single);
            // After logout, a Login event whose text is "11" does not count as a login. The Notify
            // is taken as the marker that both were handled.
            engine.event("Logout", "", "");
            engine.event("Login", "11", "");
            engine.event("Notify", "after", "D1");
            await("onNotify after");
            assertFalse(live.isLogined());
            assertEquals(1, events.stream().filter("onLogin"::equals).count());
        }
    }

    @Test
    public void eventsAfterTheListenerIsRemovedReachNoOne() throws Exception {
        connected(true);
        int seen = events.size();
        // With the listener removed, no event of any kind may be recorded, while the network loss
        // still lets the Logout undo init.
        live.setLiveEventListener(null);
        loseNetwork();
        for (String act : new String[]{"Login", "FilePutRequest", "FileAccept", "FileReject", "FileProgress", "FileFinish",
                "FileAbort", "VideoCamera", "Logout"}) {
            engine.event(act, "path=/p/a.txt&peerpath=/p/a.txt&total=1&position=1", "P");
        }
        Waits.until("init undone", () -> !live.isInitSuccess());
        assertEquals(seen, events.size());
    }

    @Test
    public void aServerWithASchemeIsLookedUpByItsHostAndAnUnknownHostEndsInit() throws Exception {
        live = new RecoLive();
        live.setLiveEventListener(new Recorder(events));
        live.init(RuntimeEnvironment.getApplication(), "https://p2pserver.example:7781", "D1", "13800000000", "secret");
        await("onLogin");
        assertEquals("https://127.0.0.1:7781", StubEngine.latest().getServerAddress());
        final RecoLive unknown = new RecoLive();
        // Init with an unknown host runs on a daemon thread, so the test can wait at most 5 s for
        // it and then check it has returned without success.
        Thread init = new Thread(() -> unknown.init(RuntimeEnvironment.getApplication(), "unknown.example:7781", "D1", "13800000000", "secret"));
        init.setDaemon(true);
        init.start();
        init.join(5000);
        assertFalse("init returned", init.isAlive());
        assertFalse(unknown.isInitSuccess());
    }

    @Test
    public void fileAbortDeletesOnlyTheTransferFileOrWhatIsInsideTheTransferFolder() throws Exception {
        connected(true);
        File local = folder.newFile("a.txt");
        folder.newFolder("sub");
        live.acceptFile(local.getPath());
        await("onFileFinish");
        // The path "sub/../a.txt" under the folder refers to the accepted file, so it is deleted.
        engine.event("FileAbort", "path=" + folder.getRoot() + "/sub/../a.txt", "P");
        await("onFileAbort");
        assertFalse(local.exists());

        events.clear();
        connected(false);
        File transfer = folder.newFolder("in");
        File inside = new File(transfer, "part.txt");
        // "inx" starts with the name of the transfer folder "in" but lies beside it, so its file
        // must survive the abort.
        File beside = new File(folder.newFolder("inx"), "part.txt");
        File above = folder.newFile("above.txt");
        assertTrue(inside.createNewFile() && beside.createNewFile());
        live.acceptFile(transfer.getPath());
        engine.event("FileAbort", "path=" + beside.getPath(), "P");
        // A path that climbs out of the transfer folder must not delete the file above it.
        engine.event("FileAbort", "path=" + transfer.getPath() + "/../above.txt", "P");
        engine.event("FileAbort", "path=" + inside.getPath(), "P");
        Waits.until("three aborts", () -> events.stream().filter("onFileAbort"::equals).count() == 3);
        assertFalse(inside.exists());
        assertTrue(beside.exists() && above.exists());
    }

    @Test
    public void fileRequestCodesPassOnlyEngineFailures() throws Exception {
        // Before init, a request returns -1.
        assertEquals(-1, new RecoLive().requestGetFile("/x/b.txt", folder.getRoot() + "/b.txt"));
        connected(false);
        live.stop();
        // After stop, both requests return 5, the code the engine gives back, which RecoLive
        // passes on.
        assertEquals(5, live.requestGetFile("/x/b.txt", folder.getRoot() + "/b.txt"));
        assertEquals(5, live.requestPutFile("/x/b.txt", folder.newFile("c.txt").getPath()));
    }

    @Test
    public void disconnectAndLogoutArePassedOnAndLogoutWithoutNetworkUndoesInit() throws Exception {
        connected(true);
        // Disconnect and Logout are both passed to the listener. With a network present, init
        // stays in effect.
        engine.event("Disconnect", "", "D1");
        engine.event("Logout", "", "");
        await("onLogout");
        assertTrue(events.contains("onDisconnected"));
        assertTrue(live.isInitSuccess());
        // The same Logout without a network undoes init.
        loseNetwork();
        engine.event("Logout", "", "");
        Waits.until("init undone", () -> !live.isInitSuccess());
    }
}
