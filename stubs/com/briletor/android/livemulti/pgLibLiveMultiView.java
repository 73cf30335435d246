package com.briletor.android.livemulti;

import android.content.Context;
import android.view.SurfaceView;

/**
 * STAND-IN for the render engine's view pool, which can't be had here: one view per name, on the
 * context that pgLibLiveMultiRender.Initialize was given.
 */
public class pgLibLiveMultiView {
    static Context context;
    private static final java.util.Map<String, SurfaceView> views = new java.util.HashMap<String, SurfaceView>();

    public static synchronized SurfaceView Get(String sName) {
        if (!views.containsKey(sName) && context != null) {
            views.put(sName, new SurfaceView(context));
        }
        return views.get(sName);
    }

    public static synchronized void Release(SurfaceView view) {
        views.values().remove(view);
    }
}
