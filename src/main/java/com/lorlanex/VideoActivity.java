/*
 * Plays live video from one device. Device ID, user name and password are filled in from intent
 * extras, and the login starts when the screen is created and again on each tap of the live
 * button. The callbacks run in this order: init creates the video view, login connects, and
 * connect starts the video and sends the start command. Stop, disconnect and destroy all tear the
 * view down through cleanLiveResource, which does nothing once the view is gone.
 */
package com.lorlanex;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weltarix.p2p.RecoLive;

public class VideoActivity extends AppCompatActivity {
    /**
     * One RecoLive per screen, shared with mP2pCommand; the video view is created from it and
     * playback runs on it.
     */
    private RecoLive mLive = new RecoLive();
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receivers were registered with this activity as their context, so they are removed
        // here before the activity goes away.
        mP2pCommand.unregistReceiver();
        cleanLiveResource();
    }
    private FPP2pCommand mP2pCommand;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.video_activity);
        // initView must run first, because initP2P reads the edit fields that initView fills from
        // the intent.
        initView();
        initP2P();
    }

    TextView tvLive, tvMsg,tvStop;
    ImageView backIv;
    EditText etSSID, etName, etPwd;
    private void initP2P() {
        mP2pCommand = new FPP2pCommand(mLive, this, new FPP2pCommand.OnP2pCallback() {
            @Override
            public void onInit(boolean status, String error) {
                if (!status) {
                    // A null error leaves only the fixed prefix in the toast.
                    showToast("初始化失败," + (error == null ? "" : error));
                } else {
                    addVideoWindow();
                }
            }

            @Override
            public void onLogin() {
                // The first login starts the session. A login while already connected but not
                // playing calls onConnect through getP2pCallback, which starts the video without
                // opening a new connection.
                if (!mLive.isConnected()) {
                    showToast("正在连接，请等待。。");
                    mLive.start();
                } else if (!mIsPlayingVideo) {
                    showToast("正在打开视频，请等待。。");
                    mP2pCommand.getP2pCallback().onConnect();
                }
            }

            @Override
            public void onConnect() {
                // post runs the text update on the view's UI thread, whichever thread delivers the
                // callback.
                tvMsg.post(new Runnable() {
                    @Override
                    public void run() {
                        tvMsg.setText("Connect");
                    }
                });
                // Keeps startVideo's result, so a later onLogin triggers onConnect again only if
                // playback did not start.
                mIsPlayingVideo = mLive.startVideo();
                mP2pCommand.startVideoLive();
            }

            @Override
            public void onDisconnect() {
                tvMsg.post(new Runnable() {
                    @Override
                    public void run() {
                        tvMsg.setText("Disconnect");
                    }
                });
                // Releases the view; a new init is needed to get it back through onInit.
                cleanLiveResource();
            }

            @Override
            public void onOffLine() {
                showToast("设备不在线。。");
                tvMsg.post(new Runnable() {
                    @Override
                    public void run() {
                        tvMsg.setText("设备不在线");
                    }
                });
            }
        });
        if (mWnd != null) {
            cleanLiveResource();
        }
        String ssid = etSSID.getText().toString().trim();
        String name = etName.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        // Exceptions from init are only printed, so the screen stays open with no video.
        try {
            mP2pCommand.init(ssid, name, pwd, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        tvLive = findViewById(R.id.tvLive);
        backIv = findViewById(R.id.back);
        tvMsg = findViewById(R.id.tvMsg);
        tvStop = findViewById(R.id.tvStop);
        etSSID = findViewById(R.id.etSSID);
        etName = findViewById(R.id.etName);
        etPwd = findViewById(R.id.etPwd);
        layoutVideo = findViewById(R.id.layoutVideo);
        // A missing extra gives null; the field then shows no text.
        etName.setText(getIntent().getStringExtra(Utils.NAME));
        etPwd.setText(getIntent().getStringExtra(Utils.PASSWORD));
        etSSID.setText(getIntent().getStringExtra(Utils.DEVICE_ID));
        // Puts the cursor at the end of the prefilled name.
        etName.setSelection(etName.getText().length());
        tvLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old view is released first because addVideoWindow does nothing while mWnd is
                // set, and the next onInit must create a fresh view.
                if (mWnd != null) {
                    cleanLiveResource();
                }
                String ssid = etSSID.getText().toString().trim();
                String name = etName.getText().toString().trim();
                String pwd = etPwd.getText().toString().trim();
                mP2pCommand.init(ssid, name, pwd, false);
            }
        });

        tvStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopLive sends the stop command while the session is up. cleanLiveResource then
                // releases the view, and it calls mLive.stop again only if a view still exists.
                stopLive();
                cleanLiveResource();
            }
        });
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Keyed on mWnd, so calls from stop, disconnect and onDestroy release the view only once.
     * Order: stop the stream, detach the view from layoutVideo, then let RecoLive destroy its
     * window and clean up.
     */
    private void cleanLiveResource() {
        if (mWnd != null) {
            mLive.stop();
            layoutVideo.removeView(mWnd);
            mLive.destroyWnd();
            mLive.clean();
            mWnd = null;
        }
    }

    private View mWnd = null;

    private void addVideoWindow() {
        if (mWnd == null) {
            // Asks RecoLive for a 320x240 window; the layout params then stretch it to fill
            // layoutVideo.
            mWnd = mLive.createWnd(320, 240);
            layoutVideo.addView(mWnd, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            layoutVideo.setVisibility(View.VISIBLE);
            mWnd.setVisibility(View.VISIBLE);
        }
    }

    LinearLayout layoutVideo;
    /**
     * Set from startVideo's result in onConnect, cleared by stopLive, and read by onLogin.
     */
    private  boolean mIsPlayingVideo = false;
    private void stopLive(){
        // When there is no connection, only the flag is reset and a toast is shown.
        if (mLive.isConnected()){
            mLive.stopVideo();
            mIsPlayingVideo = false;
            mP2pCommand.stopVideoLive();
            mLive.stop();
        }else{
            showToast("没有连接");
            mIsPlayingVideo = false;
        }
    }
    public void showToast(String toastString){
        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
    }
}
