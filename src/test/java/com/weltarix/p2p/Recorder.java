/*
 * Records each RecoLive event callback as one text line in a list that the caller supplies, so a
 * test can check the exact order and arguments of the events. Each callback appends its method
 * name followed by its arguments, separated by single spaces.
 */
package com.weltarix.p2p;

import java.util.List;

/** A RecoLive listener that writes each event down as text, e.g. "onNotify hi". */
public class Recorder implements RecoLive.RecoLiveEvent {
    /**
     * The caller's list is appended to directly rather than copied, so the caller reads the
     * recorded events from its own reference.
     */
    private final List<String> events;

    public Recorder(List<String> events) {
        this.events = events;
    }

    /**
     * Booleans and a null message become text through string concatenation, so a failed init with
     * no message reads "onInit false null".
     */
    public void onInit(boolean success, String msg) { events.add("onInit " + success + " " + msg); }
    public void onLogin() { events.add("onLogin"); }
    public void onLogout() { events.add("onLogout"); }
    public void onAuth(boolean result, String msg) { events.add("onAuth " + result + " " + msg); }
    public void onConnect() { events.add("onConnect"); }
    public void onDisconnected() { events.add("onDisconnected"); }
    public void onOffLine() { events.add("onOffLine"); }
    public void onNotify(String txt) { events.add("onNotify " + txt); }
    public void onFilePutRequest(String filename) { events.add("onFilePutRequest " + filename); }
    public void onFileAccept() { events.add("onFileAccept"); }
    public void onFileReject() { events.add("onFileReject"); }
    public void onFileFinish() { events.add("onFileFinish"); }
    /**
     * Arguments keep their declaration order, total before cur: 40 of 100 units on a.jpg reads
     * "onFileProgress a.jpg 100 40".
     */
    public void onFileProgress(String filename, int total, int cur) { events.add("onFileProgress " + filename + " " + total + " " + cur); }
    public void onFileAbort() { events.add("onFileAbort"); }
    public void onSnapShot(String filename) { events.add("onSnapShot " + filename); }
    public void onDeviceIsOnline(String deviceId, boolean isOnline) { events.add("onDeviceIsOnline " + deviceId + " " + isOnline); }
}
