/*
 * Plays mono 16-bit PCM from native code through an AudioTrack and reports each played pack back
 * through pgSysJNI.AudioOutOnPlayed so native can write the next one. Open picks one of two pacing
 * modes. When audio input is open, it registers an OutCallback that the input poll thread calls
 * after each read, and OnPollProc estimates playback with a wall-clock timer. Otherwise it claims
 * the shared output handler thread and relies on AudioTrack position notifications. Write and both
 * pacing paths share m_iUsedSize under the m_atomicPlayer monitor, and Close undoes whichever mode
 * Open chose.
 */
package com.briletor.plugin.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

// 描述：pgSysAudioOut类。
//   本类用来实现系统Audio输出设备操作控制。
public class pgSysAudioOut implements AudioTrack.OnPlaybackPositionUpdateListener {

    private int m_iID = 0;
    private AudioTrack m_Player = null;

    /**
     * Serves only as the lock object for the queue and timer fields; its value is unused.
     */
    private AtomicInteger m_atomicPlayer = new AtomicInteger();
    /**
     * True when playback is paced by input polling; Close uses it to pick the matching teardown.
     */
    private boolean m_bInputPollCallback = false;

    private int m_iSampleByte = 0;
    private int m_iSampleRate = 0;
    private int m_iBufSize = 0;
    private int m_iPackSize = 0;
    /**
     * Bytes counted as queued, in whole packs: each successful Write adds one pack and each played
     * report removes one.
     */
    private int m_iUsedSize = 0;
    /**
     * Estimated milliseconds per pack in poll mode, adjusted by OnPollProc.
     */
    private int m_iPackInterval = 0;
    /**
     * Wall-clock time in milliseconds at which poll mode next counts a pack as played.
     */
    private long m_lCallbackStamp = 0;
    /**
     * Playback head position in frames when the queue was last empty, used as the base for the
     * interval correction.
     */
    private int m_iCallbackPos = 0;
    private int m_iCallbackCount = 0;

    private pgSysAudioIn.OutCallback m_outCallback = new pgSysAudioIn.OutCallback() {
        @Override
        public boolean OnPoll() {
            return OnPollProc();
        }
    };

    // -----------------------------------------------------------------------------------------------------------
    // 函数：pgSysAudioOut
    // 描述：pgSysAudioOut类构造函数。
    // 参数：iID	系统Audio输出设备ID	号
    // 说明：当对于一个系统Audio输出设备进行操作时，一般需要先得到其输出设备ID号，
    //	然后通过调用本函数创建一个pgSysAudioOut类的对象。对该对象可以进行打开、关闭、写入Audio数据等操作。
    //
    public pgSysAudioOut(int iID) {

        m_iID = iID;
    }

    // -----------------------------------------------------------------------------------------------------------
    // 函数：Open
    // 描述：请求打开Audio输出设备。
    // 参数：	uSampleBits			Audio采样样本的位深度，目前为16或24；
    //			uSampleRate			Audio采样频率，如：8000、16000、44100等；
    //			uChannels				Audio采样声道数，目前为1或2；
    //			uPackBytes			用来进行处理的打包Audio数据块的数据字节数；
    // 返回：	[1：操作成功；0：操作失败]
    // 说明：	任何一个pgSysAudioOut类对象中，都需要首先通过调用Open函数打开设备后，才能进行后续输出操作；
    //				在调用Close函数关闭设备之前，不能取消pgSysAudioOut类对象；
    //				对于多个Audio输出设备，多次调用Open函数。每个Audio输出设备可以拥有不同的Open参数；
    //
    public int Open(int uSampleBits, int uSampleRate, int uChannels, int uPackBytes) {

        Log.d("pgnpp", "pgSysAudioOut.Open, uSampleBits=" + uSampleBits + ", uSampleRate=" + uSampleRate
                + ", uPackBytes=" + uPackBytes);
        try {
            int iChannelCfg = AudioFormat.CHANNEL_OUT_MONO;  // 只能是单声道。
            int iFormatCfg;
            int iMinBufSize;
            int iBufSize;
            AudioTrack Player = null;

            if (uSampleBits == 16) {
                iFormatCfg = AudioFormat.ENCODING_PCM_16BIT;
            }
            else {
                iFormatCfg = AudioFormat.ENCODING_PCM_8BIT;
            }
            iMinBufSize = AudioTrack.getMinBufferSize(uSampleRate, iChannelCfg, iFormatCfg);
            if (iMinBufSize <= 0) {
                Log.d("pgnpp", "pgSysAudioOut.Open failed. get min buffer size");
                return 0;
            }

            Log.d("pgnpp", "pgSysAudioOut.Open, iMinBufSize=" + iMinBufSize);
            // For example, a 3000-byte minimum with 640-byte packs rounds down to 2560, and the
            // remainder adds one pack for 3200, or five packs. A 1000-byte minimum would give
            // 1280, or two packs, which is then raised to the floor of three packs, 1920.
            iBufSize = iMinBufSize / uPackBytes * uPackBytes;
            if (iMinBufSize % uPackBytes != 0)
                iBufSize += uPackBytes;
            if (iBufSize / uPackBytes < 3)
                iBufSize = uPackBytes * 3;

            m_iSampleByte = uSampleBits / 8;
            m_iSampleRate = uSampleRate;
            m_iBufSize = iBufSize;
            m_iPackSize = uPackBytes;
            m_iUsedSize = 0;
            // For example, 640-byte packs of 16-bit samples hold 320 samples; at 16000 Hz that
            // gives 1000 * 320 / 16000 = 20 ms.
            m_iPackInterval = (1000 * (uPackBytes / m_iSampleByte)) / uSampleRate;
            m_lCallbackStamp = 0;
            m_iCallbackPos = 0;
            m_iCallbackCount = 0;

            // Poll mode needs input to be open already, since only the input poll thread drives
            // the callback.
            if (pgSysAudioIn.IsInputOpened() == true) {
                Player = new AudioTrack(AudioManager.STREAM_MUSIC, uSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, iBufSize, AudioTrack.MODE_STREAM);
                m_Player = Player;
                // m_Player is set before the check so Close can release a track that failed to
                // initialize.
                if (Player.getState() != AudioTrack.STATE_INITIALIZED) {
                    Log.d("pgnpp", "pgSysAudioOut.Open failed, not inited");
                    return 0;
                }

                Player.play();
                pgSysAudioIn.SetOutCallback(m_outCallback);
                m_bInputPollCallback = true;

                Log.d("pgnpp", "pgSysAudioOut.Open: input poll mode.");
            }
            else {
                Handler handler = pgSysAudioHandler.OutputHandlerGet();
                if (handler == null) {
                    Log.d("pgnpp", "pgSysAudioOut.Open failed, get handler");
                    return 0;
                }

                Player = new AudioTrack(AudioManager.STREAM_MUSIC, uSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, iBufSize, AudioTrack.MODE_STREAM);
                m_Player = Player;
                if (Player.getState() != AudioTrack.STATE_INITIALIZED) {
                    pgSysAudioHandler.OutputHandlerRelease();
                    Log.d("pgnpp", "pgSysAudioOut.Open failed, not inited");
                    return 0;
                }

                int iPeriod;
                // The notification period is in frames; for example, 640 bytes / 2 bytes per
                // sample = 320 frames, one pack, so each notification marks one pack played.
                iPeriod = uPackBytes / (uSampleBits / 8);
                if (Player.setPositionNotificationPeriod(iPeriod) != AudioTrack.SUCCESS) {
                    pgSysAudioHandler.OutputHandlerRelease();
                    Log.d("pgnpp", "pgSysAudioOut.Open failed. set pos notify");
                    return 0;
                }
                // Notifications are delivered on the shared handler thread rather than on the
                // caller's thread.
                Player.setPlaybackPositionUpdateListener(this, handler);
                Player.play();
                m_bInputPollCallback = false;

                Log.d("pgnpp", "pgSysAudioOut.Open: thread handler mode.");
            }

            pgSysJNI.AudioOutOnOpen(m_iID);
            Log.d("pgnpp", "pgSysAudioOut.Open: ok");
            return 1;
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioOut.Open: ex=" + ex.toString());
        }
        return 0;
    }

    // -----------------------------------------------------------------------------------------------------------
    // 函数：Close
    // 描述：请求关闭Audio输出设备。
    // 参数：无
    // 返回：无
    // 说明：任何一个利用pgSysAudioOut类对象对音频输出设备进行操作的操作中，都需要在最后通过调用Close函数关闭设备，然后
    // 	才能取消相对应的pgSysAudioOut类对象。否则有可能导致Audio输出设备不能正常关闭。
    //
    public void Close() {

        try {
            Log.d("pgnpp", "pgSysAudioOut.Close");
            // Poll mode never claimed the handler thread, so only the callback is removed;
            // clearing it first stops the input thread from calling OnPollProc on a released
            // track.
            if (m_bInputPollCallback == true) {
                pgSysAudioIn.SetOutCallback(null);
                if (m_Player != null) {
                    // A track that never initialized cannot be stopped, only released.
                    if (m_Player.getState() == AudioTrack.STATE_INITIALIZED) {
                        m_Player.stop();
                    }
                    m_Player.release();
                    m_Player = null;
                }
            }
            else {
                if (m_Player != null) {
                    // The listener is removed before stop so that no notification arrives for a
                    // released track.
                    m_Player.setPlaybackPositionUpdateListener(null);
                    if (m_Player.getState() == AudioTrack.STATE_INITIALIZED) {
                        m_Player.stop();
                    }
                    m_Player.release();
                    m_Player = null;

                    // The handler slot is released only in handler mode, balancing
                    // OutputHandlerGet in Open.
                    pgSysAudioHandler.OutputHandlerRelease();
                }
            }
            pgSysJNI.AudioOutOnClose(m_iID);
            Log.d("pgnpp", "pgSysAudioOut.Close: finish");
        }
        catch (Exception ex) {
            pgSysJNI.AudioOutOnClose(m_iID);
            Log.d("pgnpp", "pgSysAudioOut.Close: ex=" + ex.toString());
        }

    }

    // -----------------------------------------------------------------------------------------------------------
    // 函数：Write
    // 描述：向Audio输出设备写入Audio数据。
    // 参数：
    //	  	byteData	写入的字节数据缓冲区；
    //	  	iSize		写入的Audio数据的字节数；
    // 返回：
    //			[-1：操作失败；其他结果：表示执行Write函数实际写入Audio设备的Audio数据的字节数]
    // 说明：
    //			调用本函数向Audio输出设备中写入Audio数据。
    //
    public int Write(byte[] byteData, int iSize) {
        int iWrite = -1;

        try {
            synchronized (m_atomicPlayer) {
                // 当打包的Audio数据块在内部已经无法继续接收当前数据块时，则不进行后续处理。
                if (m_iBufSize - m_iUsedSize >= m_iPackSize) {
                    iWrite = m_Player.write(byteData, 0, iSize);
                    if (iWrite > 0) {
                        if (m_bInputPollCallback == true) {  // 由输入线程轮询驱动

                            // Starting from an empty queue resets the timer: the first pack is due
                            // one interval from now, and the head position and callback count
                            // start a new correction window.
                            if (m_iUsedSize <= 0) {
                                m_lCallbackStamp = (new Date()).getTime() + m_iPackInterval;
                                m_iCallbackPos = m_Player.getPlaybackHeadPosition();
                                m_iCallbackCount = 0;
                            }
                        }
                        m_iUsedSize += m_iPackSize;
                        if (iWrite != iSize) {
                            Log.d("pgnpp", "pgSysAudioOut.Write: iWrite=" + iWrite + ", iSize=" + iSize);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioOut.Write: ex=" + ex.toString());
            iWrite = -1;
        }

        return iWrite;
    }

    // -----------------------------------------------------------------------------------------------------------
    // 函数：GetDelay
    // 描述：获取Audio设备内已经填入而未被播放的Audio数据的时间延迟（单位：毫秒）
    // 参数：无
    // 	返回：
    //			当前Audio设备内未播放的Audio数据的时间延迟（单位：毫秒）
    // 说明：
    //			本函数在实时Audio回调时应用，可以根据本函数得到当前Audio缓冲区内具有的Audio数据的时间长度，以便根据该时间来判断
    //	是否需要对远端的Audio数据进行控制。
    //	由于安卓系统没有对应的机制来获得播放设备内Audio数据的毫秒级时间延迟，该接口默认返回为0.
    //
	public int GetDelay() {

        return 0;
    }

    // --------------------------------------------------------------------------
    private boolean OnPollProc() {
        boolean bCallback = false;

        try {
            synchronized (m_atomicPlayer) {
                // Nothing is reported while less than one pack is queued, so the timer cannot run
                // ahead of the data.
                if (m_iUsedSize >= m_iPackSize) {
                    long lCurStamp = (new Date()).getTime();

                    // When no pack is due, false is returned, which makes the input thread hold
                    // back its next recorded pack.
                    if (lCurStamp >= m_lCallbackStamp) {
                        m_iCallbackCount += 1;
                        // 每100次回调按实际播放位置校正一次打包间隔
                        if (m_iCallbackCount % 100 == 0) {
                            int iCurPos = m_Player.getPlaybackHeadPosition();

                            if (iCurPos > m_iCallbackPos) {
                                // For example, if the head advanced 64000 frames over 100
                                // callbacks at 16000 Hz, the interval is 64000 / 100 * 1000 /
                                // 16000 = 40 ms per pack.
                                int iInterval = ((iCurPos - m_iCallbackPos) / m_iCallbackCount * 1000) / m_iSampleRate;

                                // The interval moves by 1 ms per check, rising only while below 43
                                // and falling only while above 37.
                                if (iInterval > m_iPackInterval && m_iPackInterval < 43)
                                    m_iPackInterval += 1;
                                else if (iInterval < m_iPackInterval && m_iPackInterval > 37)
                                    m_iPackInterval -= 1;
                            }
                        }
                        // The stamp advances from its previous value rather than from now, so
                        // after a late poll the following polls count the missed packs instead of
                        // drifting.
                        m_lCallbackStamp = m_lCallbackStamp + m_iPackInterval;
                        m_iUsedSize -= m_iPackSize;
                        bCallback = true;
                    }
                }
            }

            if (bCallback == true) {
                // Native code is notified after the lock is left, so the lock is not held during
                // the native call.
                pgSysJNI.AudioOutOnPlayed(m_iID);
            }
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioOut.OnPollProc: ex=" + ex.toString());
            // On an exception true is returned so that the input thread keeps passing recorded
            // packs to native.
            bCallback = true;
        }

        return bCallback;
    }

    // -----------------------------------------------------------------------------------------------------------
    // 实现接口 AudioTrack.OnPlaybackPositionUpdateListener
    // -----------------------------------------------------------------------------------------------------------

    @Override
    public void onMarkerReached(AudioTrack track) {


    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {

        try {
            if (m_Player != null) {
                synchronized (m_atomicPlayer) {
                    // The guard keeps the count from going below zero when a notification arrives
                    // with less than a pack queued; native code is still notified.
                    if (m_iUsedSize >= m_iPackSize) {
                        m_iUsedSize -= m_iPackSize;
                    }
                }

                pgSysJNI.AudioOutOnPlayed(m_iID);
            }
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioOut.onPeriodicNotification: ex=" + ex.toString());
        }

    }
}
