/*
 * Each test registers the package on a fresh React context, takes its single module, and makes a
 * new Robolectric activity current. It then calls one module method and reads the intent started
 * on the host. For the two screens, it builds the target activity from that same intent and checks
 * what the screen shows.
 */
package com.lorlanex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** CallPhoneModule as React Native gets it from CallPhonePackage, called as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneModuleTest {
    private CallPhoneModule module;
    private Activity host;

    @Before
    public void register() {
        ReactApplicationContext react = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The cast relies on the package returning exactly one module, a CallPhoneModule, at index
        // 0.
        module = (CallPhoneModule) new CallPhonePackage().createNativeModules(react).get(0);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The host must be current before any call, since the started intents are read from its
        // shadow.
        react.onResume(host);
    }

    @Test
    public void callPhoneOpensTheDialerInANewTask() {
        module.callPhone("10086");
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        // Masking isolates the new-task bit, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void showUrlOpensTheWebScreenOnItsAddress() {
        module.showUrl();
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The component's class name shows which screen the intent opens.
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity sets a bare WebView as its content, so the view is the first child of the
        // content frame.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow WebView records the last loaded URL. It must equal the web_url string
        // resource.
        assertEquals(web.getString(R.string.web_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void showVideoOpensTheVideoScreenWithTheThreeValues() {
        module.showVideo("13800000000", "secret", "D1");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent showVideo started, so its extras are the ones
        // passed to the module.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The three arguments, name, password and device, appear in etName, etPwd and etSSID in
        // that order.
        assertEquals("13800000000", ((TextView) video.findViewById(R.id.etName)).getText().toString());
        assertEquals("secret", ((TextView) video.findViewById(R.id.etPwd)).getText().toString());
        assertEquals("D1", ((TextView) video.findViewById(R.id.etSSID)).getText().toString());
    }
}
