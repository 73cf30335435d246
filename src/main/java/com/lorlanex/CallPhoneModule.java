/*
 * Exposes three methods to JavaScript through the React Native bridge under the name
 * CallPhoneModule. One fills the dialer with a number, one opens WebActivity, and one opens
 * VideoActivity with the device login details as extras.
 */
package com.lorlanex;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CallPhoneModule extends ReactContextBaseJavaModule {

    /**
     * Kept so callPhone can start an activity from the application context instead of the current
     * activity.
     */
    public ReactApplicationContext reactContext;

    public CallPhoneModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void callPhone(String phoneString) {

        // ACTION_DIAL only fills in the dialer, and the user still places the call; for "12345"
        // the URI becomes tel:12345.
        Intent visit = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneString));
        // NEW_TASK is required because the start goes through the application context, which has
        // no task of its own.
        visit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(visit);
    }

    @ReactMethod
    public void showUrl() {
        Intent intent = new Intent(getCurrentActivity(), WebActivity.class);
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void showVideo(String name, String password, String deviceID) {
        Intent intent = new Intent(getCurrentActivity(), VideoActivity.class);
        // These keys must match the ones VideoActivity.initView reads back.
        intent.putExtra(Utils.NAME, name)
                .putExtra(Utils.PASSWORD, password)
                .putExtra(Utils.DEVICE_ID, deviceID);
        getCurrentActivity().startActivity(intent);
    }

    @Override
    public String getName() {
        return "CallPhoneModule";
    }
}
