package com.briletor.plugin.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the native node library, which can't be had here. Initialize and Clean are counted
 * so that callers can see how often the library was set up and torn down; objects are kept by name
 * and take requests while they exist.
 */
public class pgLibJNINode {
    private static int s_iInitializeCount = 0;
    private static int s_iCleanCount = 0;
    private final Map<String, String> objects = new HashMap<String, String>();

    public static synchronized boolean Initialize(Context ctx) {
        if (ctx == null) {
            return false;
        }
        s_iInitializeCount++;
        return true;
    }

    public static synchronized void Clean() {
        s_iCleanCount++;
    }

    public static synchronized int InitializeCount() {
        return s_iInitializeCount;
    }

    public static synchronized int CleanCount() {
        return s_iCleanCount;
    }

    public synchronized boolean ObjectAdd(String sObj, String sClass, String sGroup, int uFlag) {
        if (objects.containsKey(sObj)) {
            return false;
        }
        objects.put(sObj, sClass);
        return true;
    }

    public synchronized int ObjectRequest(String sObj, int uMeth, String sData, String sParam) {
        return objects.containsKey(sObj) ? 0 : 1;
    }

    public synchronized void ObjectDelete(String sObj) {
        objects.remove(sObj);
    }
}
