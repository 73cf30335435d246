package com.briletor.android.livemulti;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.briletor.plugin.lib.pgLibJNINode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN, not the vendor's code: the state and the file calls that both stand-in engines (pgLibLive and
 * pgLibLiveMultiRender) share in place of the native P2P engine, its server and the remote device.
 * Init with a token and a server address logs in; connecting to a device makes video, audio,
 * messages, snapshots and file transfers work. Events reach the listener on the main thread, as
 * the engine posts them; event() lets a test or example send any event as the remote device would.
 */
public abstract class StubEngine {
    /** What the engine calls for each event. */
    public interface Listener {
        void event(String sAct, String sData, String sPeer);
    }

    private static StubEngine latest;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final pgLibJNINode node = new pgLibJNINode();
    /** Every call that reached the engine while it was usable, e.g. "MessageSend start_video_live". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    Listener listener;
    Context context;
    String token;
    String serverAddress;
    String device;
    boolean connected;
    boolean video;
    boolean audio;
    int netMode = -1;

    protected StubEngine() {
        latest = this;
    }

    /** The engine that was created last. */
    public static StubEngine latest() {
        return latest;
    }

    public String getToken() {
        return token;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getDevice() {
        return device;
    }

    public boolean isVideoStarted() {
        return video;
    }

    public boolean isAudioStarted() {
        return audio;
    }

    public int getNetMode() {
        return netMode;
    }

    /** Delivers an event to the listener on the main thread, as the engine or the device sends it. */
    public void event(final String act, final String data, final String peer) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.event(act, data, peer);
                }
            }
        });
    }

    public pgLibJNINode GetNode() {
        return token == null ? null : node;
    }

    boolean init(String token, String serverAddress, Context context) {
        if (token == null || token.isEmpty() || serverAddress == null || !serverAddress.contains(":")) {
            return false;
        }
        this.token = token;
        this.serverAddress = serverAddress;
        this.context = context;
        event("Login", "", "");
        return true;
    }

    boolean connect(String device) {
        if (token == null || device == null || device.isEmpty()) {
            return false;
        }
        this.device = device;
        connected = true;
        event("Connect", "", device);
        return true;
    }

    void disconnect() {
        connected = false;
        video = false;
        audio = false;
    }

    void clean() {
        disconnect();
        token = null;
    }

    /** Records a call that needs a connection; false when there is none. */
    boolean call(String call) {
        if (!connected) {
            return false;
        }
        calls.add(call);
        return true;
    }

    boolean snapshot(String path) {
        if (!video || !write(path, "frame from " + device)) {
            return false;
        }
        event("VideoCamera", path, device);
        return true;
    }

    public int FileAccept(String sPeer, String sPath) {
        return transfer("FileAccept", sPeer, sPath, true);
    }

    public int FileGetRequest(String sPeer, String sPath, String sPeerPath) {
        return transfer("FileGetRequest", sPeer, sPath, true);
    }

    public int FilePutRequest(String sPeer, String sPath, String sPeerPath) {
        return transfer("FilePutRequest", sPeer, sPath, false);
    }

    public int FileCancel(String sPeer) {
        return call("FileCancel " + sPeer) ? 0 : 5;
    }

    /**
     * Runs one transfer between the device and the local path: 0 when it starts, 5 without a
     * connection, 2 when the local file can't be read or written. Progress and finish follow.
     */
    int transfer(String call, String peer, String localPath, boolean receive) {
        if (!call(call + " " + peer + " " + localPath)) {
            return 5;
        }
        File file = new File(localPath);
        if (receive ? !write(localPath, "file from " + peer) : !file.isFile()) {
            return 2;
        }
        event("FileProgress", "path=" + localPath + "&total=" + file.length() + "&position=" + file.length(), peer);
        event("FileFinish", "path=" + localPath, peer);
        return 0;
    }

    private static boolean write(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
