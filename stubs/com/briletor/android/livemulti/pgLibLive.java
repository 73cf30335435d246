/*
 * Imitates the single-stream live engine on top of StubEngine. Start connects, and video and audio
 * start only while connected. Results are booleans, except FileReject, which gives 0 or 5.
 */
package com.briletor.android.livemulti;

import android.content.Context;
import android.view.SurfaceView;

/**
 * STAND-IN for the native single-stream live engine, which can't be had here: it answers the
 * project's calls through StubEngine. Boolean results, as the engine gives them.
 */
public class pgLibLive extends StubEngine {
    public interface OnEventListener extends Listener {
    }
    private SurfaceView wnd;

    public void SetEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public boolean InitializeEx(int iMode, String sUser, String sPass, String sSvrAddr, String sRelayAddr,
            int iP2PTryTime, String sInitParam, String sVideoParam, String sAudioParam, Context oCtx) {
        return init(sUser, sSvrAddr, oCtx);
    }

    public void Clean() {
        clean();
    }

    public boolean Start(String sDevID) {
        return connect(sDevID);
    }

    public void Stop() {
        disconnect();
    }

    public boolean Connected() {
        return connected;
    }

    public void ServerNetMode(int iMode) {
        netMode = iMode;
    }

    public SurfaceView WndCreate(int iX, int iY, int iW, int iH) {
        if (wnd == null && context != null) {
            wnd = new SurfaceView(context);
        }
        return wnd;
    }

    public void WndDestroy() {
        wnd = null;
    }

    public boolean VideoStart() {
        return video = call("VideoStart");
    }

    public void VideoStop() {
        video = false;
    }

    public boolean AudioStart() {
        return audio = call("AudioStart");
    }

    public void AudioStop() {
        if (audio) {
            calls.add("AudioStop");
        }
        audio = false;
    }

    public boolean VideoCamera(String sJpgPath) {
        return snapshot(sJpgPath);
    }

    public boolean MessageSend(String sData, String sType) {
        return call("MessageSend " + sData);
    }

    public int FileReject(String sPeer) {
        return call("FileReject " + sPeer) ? 0 : 5;
    }
}
