package com.briletor.plugin.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the native engine's side of the media plugin, which can't be had here: it keeps the
 * notices that the plugin sends, e.g. "AudioInOnRecord 1 640", for the caller to read.
 */
public class pgSysJNI {
    public static final List<String> notices = Collections.synchronizedList(new ArrayList<String>());

    public static void AudioInOnOpen(int iDevID) {
        notices.add("AudioInOnOpen " + iDevID);
    }

    public static void AudioInOnClose(int iDevID) {
        notices.add("AudioInOnClose " + iDevID);
    }

    public static void AudioInOnRecord(int iDevID, byte[] byData, int iSize) {
        notices.add("AudioInOnRecord " + iDevID + " " + iSize);
    }

    public static void AudioOutOnOpen(int iDevID) {
        notices.add("AudioOutOnOpen " + iDevID);
    }

    public static void AudioOutOnClose(int iDevID) {
        notices.add("AudioOutOnClose " + iDevID);
    }

    public static void AudioOutOnPlayed(int iDevID) {
        notices.add("AudioOutOnPlayed " + iDevID);
    }

    public static void VideoInOnOpen(int iDevID) {
        notices.add("VideoInOnOpen " + iDevID);
    }

    public static void VideoInOnClose(int iDevID) {
        notices.add("VideoInOnClose " + iDevID);
    }
}
