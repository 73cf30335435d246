/*
 * Drives VideoActivity through its views. One token server on port 443 is shared by the whole
 * class, and StubEngine.latest() is the engine made for the newest session. A session opens from
 * an intent carrying name, password and device. live() then runs the main looper until tvMsg reads
 * Connect. Tests click views, send broadcasts or inject engine events, and then check the engine's
 * calls, token, device and net mode, the number of video windows, the latest toast, and the
 * server's request count.
 */
package com.lorlanex;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletor.android.livemulti.StubEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tokenserver.TokenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video screen, worked through its views; the device's events come through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * This is static so one server serves every test. A test that stops it must start it again
     * before returning.
     */
    private static TokenServer tokenServer;
    /**
     * The controller is kept so a test can drive the rest of the lifecycle (pause, stop, destroy)
     * on the same activity.
     */
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;

    @BeforeClass
    public static void startTokenServer() throws Exception {
        tokenServer = TokenServer.start(443);
    }

    @AfterClass
    public static void stopTokenServer() {
        tokenServer.stop();
    }

    private VideoActivity open(String name, String password, String device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra(Utils.NAME, name).putExtra(Utils.PASSWORD, password).putExtra(Utils.DEVICE_ID, device);
        // setup() runs create, start and resume, so the session begins as soon as the screen
        // opens.
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        return activity = controller.get();
    }

    private void live() throws Exception {
        open("13800000000", "secret", "D1");
        Waits.until("Connect", () -> "Connect".equals(text(R.id.tvMsg)));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int videoWindows() {
        return ((ViewGroup) activity.findViewById(R.id.layoutVideo)).getChildCount();
    }

    private void toastShown(String toast) throws Exception {
        Waits.until(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void liveSessionComesUpWithVideoStarted() throws Exception {
        int requests = tokenServer.requests();
        live();
        StubEngine engine = StubEngine.latest();
        // Exactly one token request is made for each session started.
        assertEquals(requests + 1, tokenServer.requests());
        assertTrue(engine.getToken() != null && engine.getDevice().equals("D1"));
        assertEquals(1, videoWindows());
        assertTrue(engine.isVideoStarted());
        // Video is started on the device by a text message, recorded by the engine as MessageSend.
        assertTrue(engine.calls.contains("MessageSend start_video_live"));
    }

    @Test
    public void stopEndsTheSessionAndWithoutOneSaysSo() throws Exception {
        live();
        StubEngine engine = StubEngine.latest();
        // Stop sends the stop message, stops video, clears the engine's token and removes the
        // video window.
        activity.findViewById(R.id.tvStop).performClick();
        assertTrue(engine.calls.contains("MessageSend stop_video_live"));
        assertFalse(engine.isVideoStarted());
        assertNull(engine.getToken());
        assertEquals(0, videoWindows());
        // With no session left, a second stop only shows the no-connection toast.
        activity.findViewById(R.id.tvStop).performClick();
        assertEquals("没有连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveStartsAgainWithTheEditedValues() throws Exception {
        live();
        StubEngine first = StubEngine.latest();
        ((TextView) activity.findViewById(R.id.etName)).setText("13900000000");
        ((TextView) activity.findViewById(R.id.etPwd)).setText("secret2");
        ((TextView) activity.findViewById(R.id.etSSID)).setText(" D2 ");
        // Starts a new session from the edited fields instead of the intent's extras.
        activity.findViewById(R.id.tvLive).performClick();
        // Each session makes a new engine, so this waits for one other than the first whose video
        // is running.
        Waits.until("the second device", () -> StubEngine.latest() != first && StubEngine.latest().isVideoStarted());
        // The device field was entered as " D2 " and is used trimmed.
        assertEquals("D2", StubEngine.latest().getDevice());
        // The first session is ended and its token cleared, and the new session leaves exactly one
        // window.
        assertNull(first.getToken());
        assertEquals(1, videoWindows());
    }

    @Test
    public void liveWithAnEmptyFieldAsksForNoToken() throws Exception {
        live();
        int requests = tokenServer.requests();
        ((TextView) activity.findViewById(R.id.etSSID)).setText("");
        activity.findViewById(R.id.tvLive).performClick();
        // The toast for an empty field shows right away on click, before any background work.
        assertEquals("该门店没有设备", ShadowToast.getTextOfLatestToast());
        // Gives any background request time to reach the server before the count is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, tokenServer.requests());
    }

    @Test
    public void backFinishesAndDestroyUnregistersAndCleans() throws Exception {
        live();
        StubEngine engine = StubEngine.latest();
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        // The rest of the lifecycle is run through the controller, since finishing alone does not
        // destroy the activity in Robolectric.
        controller.pause().stop().destroy();
        // No broadcast receiver may still be registered with this activity as its context.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(activity, receiver.getContext());
        }
        assertNull(engine.getToken());
        assertEquals(0, videoWindows());
    }

    @Test
    public void lostNetworkDisconnectsAndCleans() throws Exception {
        live();
        StubEngine engine = StubEngine.latest();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the mobile and wifi network info makes the broadcast report no network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the looper delivers the broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnect", text(R.id.tvMsg));
        assertEquals("没有网络", ShadowToast.getTextOfLatestToast());
        assertNull(engine.getToken());
        assertEquals(0, videoWindows());
    }

    @Test
    public void screenOffForFifteenSecondsSwitchesTheNetMode() throws Exception {
        live();
        StubEngine engine = StubEngine.latest();
        // Screen off for 5 s, then on, cancels the switch, so 15 s later the mode is still 0.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0, engine.getNetMode());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A second screen-off switches the mode to 2 only when a full 15 s has passed: nothing at
        // 14 s, the change at 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(0, engine.getNetMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, engine.getNetMode());
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen on sets the mode back to 0 at once.
        assertEquals(0, engine.getNetMode());
    }

    @Test
    public void offlineDeviceIsShown() throws Exception {
        live();
        // Injects an offline event for D1, as the device's server would report it.
        StubEngine.latest().event("Offline", "", "D1");
        Waits.until("offline", () -> "设备不在线".equals(text(R.id.tvMsg)));
        assertEquals("设备不在线。。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedOrUnreachableTokenServerFailsInit() throws Exception {
        // A wrong password is refused by the token server, which ends init with the account,
        // password or device toast.
        open("13800000000", "wrong", "D1");
        toastShown("初始化失败,账号、密码或设备错误");
        // With the server stopped, the request itself fails and the network-failure toast is
        // shown.
        tokenServer.stop();
        try {
            open("13800000000", "secret", "D1");
            toastShown("初始化失败,网络请求失败");
        } finally {
            // Restarted in finally so later tests and the class teardown still find a server.
            tokenServer = TokenServer.start(443);
        }
        // Neither failed init opened a video window on the last screen.
        assertEquals(0, videoWindows());
    }
}
