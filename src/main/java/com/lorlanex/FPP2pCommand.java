/*
 * Wraps one RecoLive session for a single device. init checks the credentials and starts the
 * library login, startVideoLive and stopVideoLive send text commands, and library events are
 * passed on to the owner's OnP2pCallback. The constructor installs the event listener and two
 * broadcast receivers, so the owner must call unregistReceiver when it is done. Screen on and off
 * broadcasts go through mHandler, which switches the server network mode. Losing both mobile and
 * wifi triggers onDisconnect.
 */
package com.lorlanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.weltarix.p2p.RecoLive;
import com.weltarix.p2p.impl.RecoLivePGImpl;

public class FPP2pCommand {

    /**
     * onInit, onLogin, onConnect and onOffLine are relayed from RecoLive. onDisconnect comes from
     * the connectivity receiver, not from the library's onDisconnected, which is only logged.
     */
    public interface OnP2pCallback {
        public void onInit(boolean status, String error);

        public void onLogin();

        public void onConnect();

        public void onDisconnect();

        public void onOffLine();
    }

    /**
     * Last screen state seen by mScreenOnOffReceiver. mHandler reads it when a queued message
     * runs, so each message acts on the state at that moment, not when it was sent.
     */
    private boolean nScreenON = true;

    private RecoLive mRecoLive;
    private Context mContext;
    private OnP2pCallback mOnCallback;

    public FPP2pCommand(RecoLive recoLive, Context context, OnP2pCallback callback) {
        mRecoLive = recoLive;
        mContext = context;
        mOnCallback = callback;

        // Field initializers run before the constructor body, so mRecoLiveEvent, both receivers
        // and mHandler already exist here.
        mRecoLive.setLiveEventListener(mRecoLiveEvent);
        registerReceiver();
    }

    public void init(String devID, String userName, String password, boolean debug) {
        mRecoLive.setDebugMode(debug);
        mRecoLive.setSingleMode(true);
        // If any of the three values is empty, the library init is skipped and only a toast is
        // shown, so no onInit follows from this call.
        if (StringUtils.isNotEmpty(userName)
                && StringUtils.isNotEmpty(password)
                && StringUtils.isNotEmpty(devID)) {
            mRecoLive.init(mContext, devID, userName, password);
        } else {
            Toast.makeText(mContext, "该门店没有设备", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the owner call its own callback again; VideoActivity does this to reuse onConnect.
     */
    public OnP2pCallback getP2pCallback() {
        return mOnCallback;
    }

    /**
     * 请求打开视频
     */
    public boolean startVideoLive() {
        // Returns the result RecoLive.sendMessage reports for this text command.
        return mRecoLive.sendMessage("start_video_live");
    }

    /**
     * 请求停止视频
     */
    public boolean stopVideoLive() {
        return mRecoLive.sendMessage("stop_video_live");
    }

    /**
     * Prevents double registration and prevents unregistering receivers that are not registered,
     * which Context.unregisterReceiver rejects with IllegalArgumentException.
     */
    private boolean mReceiverRegistered = false;

    public void registerReceiver() {
        if (!mReceiverRegistered) {
            IntentFilter intentFilterScreenOnOff = new IntentFilter();
            intentFilterScreenOnOff.addAction(Intent.ACTION_SCREEN_ON);
            intentFilterScreenOnOff.addAction(Intent.ACTION_SCREEN_OFF);
            mContext.registerReceiver(mScreenOnOffReceiver, intentFilterScreenOnOff);
            IntentFilter intentFilter = new IntentFilter();
            // CONNECTIVITY_ACTION is sticky and is sent for every network change, so the receiver
            // also runs soon after registration and on reconnects; it acts only when no network is
            // left.
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(connectionReceiver, intentFilter);
            mReceiverRegistered = true;
        }
    }

    /**
     * Pairs with the registration done in the constructor; VideoActivity calls it in onDestroy.
     */
    public void unregistReceiver() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mScreenOnOffReceiver);
            mContext.unregisterReceiver(connectionReceiver);
            mReceiverRegistered = false;
        }
    }

    private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String sAct = intent.getAction();
            if (sAct.equals(Intent.ACTION_SCREEN_ON)) {
                nScreenON = true;
                // Screen on switches to SERVER_NET_AUTO at once.
                mHandler.sendEmptyMessage(0);
            } else if (sAct.equals(Intent.ACTION_SCREEN_OFF)) {
                nScreenON = false;
                // Screen off waits 15000 ms before SERVER_NET_REPLY_MODE. The handler checks
                // nScreenON again, so turning the screen back on within those 15 s stops the switch.
                mHandler.sendEmptyMessageDelayed(2, 15000);
            }
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so messages
     * run there. what 0 is the screen-on path and what 2 is the delayed screen-off path.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Delayed messages are never removed, so repeated screen-off events each queue
                // one. Every message rechecks the flag, and an on message that runs after the
                // screen went off again does nothing.
                if (nScreenON) {
                    mRecoLive.serverNetMode(RecoLivePGImpl.SERVER_NET_AUTO);
                }
            } else if (msg.what == 2) {
                if (!nScreenON) {
                    mRecoLive.serverNetMode(RecoLivePGImpl.SERVER_NET_REPLY_MODE);
                }
            }
        }
    };


    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only loss is reported; a reconnect broadcast does nothing, so the owner must start a
            // new session itself.
            if (!isConnected(mContext)) {
                mOnCallback.onDisconnect();
                Toast.makeText(mContext, "没有网络", Toast.LENGTH_LONG).show();
            }
        }

    };

    /**
     * True when either mobile or wifi is connected. Other transports, such as ethernet, are not
     * checked and count as offline.
     */
    private boolean isConnected(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // devices without a mobile or wifi radio report no info for that type
        if ((mobNetInfo != null && mobNetInfo.isConnected())
                || (wifiNetInfo != null && wifiNetInfo.isConnected())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards init, login, connect and offline events to mOnCallback. Logout, auth and
     * disconnected are only logged, and the notify, file, snapshot and online-status events do
     * nothing.
     */
    private RecoLive.RecoLiveEvent mRecoLiveEvent = new RecoLive.RecoLiveEvent() {

        @Override
        public void onInit(boolean status, String error) {
            // VideoActivity turns false into a toast and true into creating the video view.
            mOnCallback.onInit(status, error);
        }

        @Override
        public void onLogin() {
            Log.i("TAG", "Login");
            mOnCallback.onLogin();

        }

        @Override
        public void onLogout() {
            Log.i("TAG", "Logout");
        }

        @Override
        public void onAuth(boolean status, String reason) {
            Log.i("TAG", "onAuth");
        }

        @Override
        public void onConnect() {
            Log.i("TAG", "Connect");
            mOnCallback.onConnect();
        }

        @Override
        public void onDisconnected() {
            Log.i("TAG", "Disconnected");
        }

        @Override
        public void onOffLine() {
            Log.i("TAG", "OffLine");
            mOnCallback.onOffLine();
        }


        @Override
        public void onNotify(String action) {

        }

        @Override
        public void onFilePutRequest(String fileName) {

        }

        @Override
        public void onFileAccept() {
        }

        @Override
        public void onFileAbort() {

        }

        @Override
        public void onFileFinish() {

        }

        @Override
        public void onFileReject() {

        }

        @Override
        public void onFileProgress(String filePath, int position, int length) {

        }

        @Override
        public void onSnapShot(String filename) {

        }

        @Override
        public void onDeviceIsOnline(String deviceId, boolean isOnline) {

        }
    };
}
