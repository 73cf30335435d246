/*
 * Calls the module's three methods in turn against one host activity and prints one line for each,
 * taking every started intent from the host's shadow. The dial intent is only inspected. The web
 * and video intents are built into real activities by Robolectric. The video screen is polled
 * until it reports a connection, and then its fields, video window, latest toast and the engine's
 * recorded calls are printed.
 */
package com.lorlanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletor.android.livemulti.StubEngine;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tokenserver.TokenServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. React Native can't run on a JVM, so this does the host's part under Robolectric:
 * it registers CallPhonePackage on a ReactApplicationContext, makes a host activity current and
 * calls CallPhoneModule as JavaScript would, then prints what the screens show. The token server
 * and the P2P engine are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHostExample {
    @Test
    public void run() throws Exception {
        // The token server listens on port 443 for the whole run, and the finally block stops it
        // even when a step throws.
        TokenServer tokenServer = TokenServer.start(443);
        try {
            ReactApplicationContext react = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            CallPhoneModule module = (CallPhoneModule) new CallPhonePackage().createNativeModules(react).get(0);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // onResume makes the host the current activity, so the intents the module starts are
            // recorded on the host's shadow and getNextStartedActivity can read them.
            react.onResume(host);

            module.callPhone("10086");
            Intent dial = shadowOf(host).getNextStartedActivity();
            System.out.println("callPhone: " + dial.getAction() + " " + dial.getData() + " new task: "
                    + ((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0));
            module.showUrl();
            // The web screen is built from the exact intent showUrl started, so its URL comes from
            // the same path a real launch would take.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(host).getNextStartedActivity())
                    .setup().get();
            System.out.println("showUrl: web screen loads "
                    + shadowOf((android.webkit.WebView) ((ViewGroup) web.findViewById(android.R.id.content))
                    .getChildAt(0)).getLastLoadedUrl());

            // The intent read next carries these three values as extras, and VideoActivity shows
            // them in etName, etPwd and etSSID.
            module.showVideo("13800000000", "secret", "D1");
            Intent intent = shadowOf(host).getNextStartedActivity();
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            TextView tvMsg = video.findViewById(R.id.tvMsg);
            // Runs the main looper every 20 ms for up to 15 s until tvMsg reads Connect. On
            // timeout it falls through and prints whatever state was reached instead of failing.
            for (long end = System.currentTimeMillis() + 15000;
                 !"Connect".contentEquals(tvMsg.getText()) && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("showVideo: video screen shows name="
                    + ((TextView) video.findViewById(R.id.etName)).getText()
                    + ", password=" + ((TextView) video.findViewById(R.id.etPwd)).getText()
                    + ", device=" + ((TextView) video.findViewById(R.id.etSSID)).getText()
                    + ", tvMsg=" + tvMsg.getText()
                    + ", video window in layoutVideo: "
                    + (((ViewGroup) video.findViewById(R.id.layoutVideo)).getChildCount() > 0)
                    + ", latest toast: " + ShadowToast.getTextOfLatestToast()
                    + ", engine got: " + StubEngine.latest().calls);
        } finally {
            // Stops the listener even if the run failed, so port 443 is free for later tests.
            tokenServer.stop();
        }
    }
}
