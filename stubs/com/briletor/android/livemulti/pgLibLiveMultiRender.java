/*
 * Imitates the multi-stream render engine through StubEngine, returning 0 on success. Initialize
 * also hands its context to pgLibLiveMultiView, and VideoStart gives 5 when no view is passed.
 */
package com.briletor.android.livemulti;

import android.content.Context;
import android.view.SurfaceView;

/**
 * STAND-IN for the native multi-stream live render engine, which can't be had here: it answers
 * the project's calls through StubEngine. Integer results, 0 for success, as the engine gives them.
 */
public class pgLibLiveMultiRender extends StubEngine {
    public interface OnEventListener extends Listener {
    }

    public void SetEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    public int Initialize(String sUser, String sPass, String sSvrAddr, String sRelayAddr, int iP2PTryTime,
            String sInitParam, Context oCtx) {
        pgLibLiveMultiView.context = oCtx;
        return init(sUser, sSvrAddr, oCtx) ? 0 : 1;
    }

    public void Clean() {
        clean();
    }

    public int Connect(String sDevID) {
        return connect(sDevID) ? 0 : 5;
    }

    public void Disconnect(String sDevID) {
        disconnect();
    }

    public int Connected(String sDevID) {
        return connected && sDevID != null && sDevID.equals(device) ? 0 : 5;
    }

    public int VideoStart(String sDevID, int iVideoID, String sParam, SurfaceView view) {
        video = view != null && call("VideoStart " + sDevID);
        return video ? 0 : 5;
    }

    public void VideoStop(String sDevID, int iVideoID) {
        video = false;
    }

    public int AudioStart(String sDevID, int iAudioID, String sParam) {
        audio = call("AudioStart " + sDevID);
        return audio ? 0 : 5;
    }

    public void AudioStop(String sDevID, int iAudioID) {
        if (audio) {
            calls.add("AudioStop " + sDevID);
        }
        audio = false;
    }

    public int VideoCamera(String sDevID, int iVideoID, String sPath) {
        return snapshot(sPath) ? 0 : 5;
    }

    public int MessageSend(String sData, String sType) {
        return call("MessageSend " + sData) ? 0 : 5;
    }

    public int FileReject(String sPeer, int iErrCode) {
        return call("FileReject " + sPeer) ? 0 : 5;
    }
}
