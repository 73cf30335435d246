/*
 * Captures mono PCM from an AudioRecord and feeds it to native code in fixed-size packs. Open
 * sizes the record buffer, reads until one full pack arrives, then starts a PollThread that keeps
 * reading packs and passing them to pgSysJNI.AudioInOnRecord. Close stops that thread, releases
 * the recorder and reports the close. Static state shared by all instances and guarded by the
 * m_atomicOutCallback monitor records whether input is open and holds an output callback that the
 * poll thread calls after each read. The callback's result decides whether the next read goes to
 * native, which lets an output device pace itself on input timing.
 */
package com.briletor.plugin.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

// 描述：pgSysAudioIn类。
//   本类用来实现系统Audio输入设备操作控制。
public class pgSysAudioIn {

    // -----------------------------------------------------------------------------------------------------------
    // 描述：Audio输出回调接口
    public interface OutCallback {
        /**
         * Called on the poll thread after each non-empty read; returning false makes the next read
         * skip delivery to native.
         */
        boolean OnPoll();
    }

    // -----------------------------------------------------------------------------------------------------------
    private int m_iID = 0;
    private AudioRecord m_Recorder = null;
    /**
     * A single pack buffer of uPackBytes, reused for every read by Open and by the poll thread.
     */
    private byte[] m_byteData = null;
    private Thread m_threadPoll = null;			    //	设备轮询线程
    private volatile boolean m_bThreadPollRun = false;

    /**
     * Static, so it reflects the latest Open or Close of any instance; pgSysAudioOut checks it to
     * choose its pacing mode.
     */
    private static boolean m_bInputOpened = false;
    private static OutCallback m_outCallback = null;
    /**
     * Serves only as the lock object for the static fields; its value is unused.
     */
    private static AtomicInteger m_atomicOutCallback = new AtomicInteger();

    // -----------------------------------------------------------------------------------------------------------
    // 函数：pgSysAudioIn
    // 描述：pgSysAudioIn类构造函数。
    // 参数：iID	系统Audio输入设备的ID号；
    // 说明：当对于一个系统Audio输入设备进行操作时，一般需要先得到其输入设备ID号，然后
    //	通过调用本函数创建一个pgSysAudioIn类的对象。对该对象可以进行打开、关闭、获取Audio数据等操作。

    public pgSysAudioIn(int iID) {
        m_iID = iID;
    }

    // -----------------------------------------------------------------------------------------------------------
    // 函数：Open
    // 描述：请求打开Audio输入设备。
    // 参数：	uSampleBits			Audio采样样本的位深度，目前为16或24；
    //      uSampleRate			Audio采样频率，如：8000、16000、44100等；
    //			uChannels				Audio采样声道数，目前为1或2；
    //			uPackBytes			用来进行处理的打包Audio数据块的数据字节数；
    //			iMicNo				开启麦克风编号，默认为0
    // 返回：
    //			[1：操作成功；0：操作失败]
    // 说明：
    //			任何一个pgSysAudioIn类对象中，都需要首先通过调用Open函数打开设备后，才能进行后续输入操作；
    //	在调用Close函数关闭设备之前，不能取消pgSysAudioIn类对象；
    //			对于多个Audio输入设备，多次调用Open函数。每个Audio输入设备可以拥有不同的Open参数；
    //
    public int Open(int uSampleBits, int uSampleRate, int uChannels, int uPackBytes, int iMicNo) {

        try {
            Log.d("pgnpp", "pgSysAudioIn.Open, uSampleBits=" + uSampleBits + ", uSampleRate=" + uSampleRate
                    + ", uPackBytes=" + uPackBytes);
            m_byteData = new byte[uPackBytes];

            int iChannelCfg;
            int iFormatCfg;
            int iMinBufSize;
            int iBufSize;
            AudioRecord Recorder;

            iChannelCfg = AudioFormat.CHANNEL_IN_MONO;  // 只能是单声道。
            if (uSampleBits == 16) {
                iFormatCfg = AudioFormat.ENCODING_PCM_16BIT;
            }
            else {
                // Any bit depth other than 16, including 24, falls back to 8-bit samples.
                iFormatCfg = AudioFormat.ENCODING_PCM_8BIT;
            }
            iMinBufSize = AudioRecord.getMinBufferSize(uSampleRate, iChannelCfg, iFormatCfg);
            if (iMinBufSize <= 0) {
                Log.d("pgnpp", "pgSysAudioIn.Open, failed, get min buffer sise");
                return 0;
            }

            Log.d("pgnpp", "pgSysAudioIn.Open, iMinBufSize=" + iMinBufSize);
            iBufSize = uPackBytes * 6;
            // For example, 640-byte packs give 3840 bytes; against a 4096-byte minimum that is too
            // small, so the size becomes 4096 / 640 * 640 + 640 = 4480, a pack multiple above the
            // minimum.
            if (iBufSize < iMinBufSize)
                iBufSize = iMinBufSize / uPackBytes * uPackBytes + uPackBytes;

            int iAFCfg = iMicNo;
            // A microphone number of zero selects the voice-communication source; any other value
            // is passed on as the audio source unchanged.
            if (iAFCfg == 0)
                iAFCfg = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            Recorder = new AudioRecord(iAFCfg, uSampleRate, iChannelCfg, iFormatCfg, iBufSize);
            // Stored before the state check so Close can release it when Open fails.
            m_Recorder = Recorder;
            if (Recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.d("pgnpp", "pgSysAudioIn.Open, failed, not inited");
                return 0;
            }

            Recorder.startRecording();
            int iReadTry = 0;
            int iRead = 0;
            int iOffset = 0;
            boolean bReadFirstResult = false;
            // Up to five reads accumulate into the pack buffer at a growing offset; for example,
            // two reads of 320 bytes fill a 640-byte pack on the second try.
            for (iReadTry = 0; iReadTry < 5; iReadTry++) {
                iRead = Recorder.read(m_byteData, iOffset, m_byteData.length - iOffset);
                if (iRead > 0) {
                    iOffset += iRead;
                    if (iOffset >= uPackBytes) {
                        bReadFirstResult = true;
                        break;
                    }
                }
                Log.d("pgnpp", "pgSysAudioIn.Open: Read=" + iRead);
            }

            // Without a full first pack no poll thread starts, input is not marked opened and Open
            // fails; Close then stops and releases the recorder.
            if (bReadFirstResult == true) {
                // Set before start so that the new thread's loop condition is already true when it
                // runs.
                m_bThreadPollRun = true;
                m_threadPoll = new PollThread();
                m_threadPoll.start();

                pgSysAudioIn.SetInputOpened(true);
                Log.d("pgnpp", "pgSysAudioIn Open: success");
            }
            else {
                Log.d("pgnpp", "pgSysAudioIn.Open: read first packet failed");
                return 0;
            }

            // Native code learns of the open only after capture is running and the first pack has
            // arrived.
            pgSysJNI.AudioInOnOpen(m_iID);
            return 1;
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.Open: ex=" + ex.toString());
        }
        return 0;
    }

    // -----------------------------------------------------------------------------------------------------------
    // 函数：Close
    // 描述：请求关闭Audio输入设备。
    // 参数：无
    // 返回：无
    // 说明：
    // 	    任何一个利用pgSysAudioIn类对象对音频输入设备进行操作的操作中，都需要在最后通过调用Close函数关闭设备，
    //	然后才能取消相对应的pgSysAudioIn类对象。否则有可能导致Audio输入设备不能正常关闭。
    //
    public void Close() {

        try {
            Log.d("pgnpp", "pgSysAudioIn.Close");
            // Cleared first, so any output device opened from now on uses its own handler thread
            // instead of input polling.
            pgSysAudioIn.SetInputOpened(false);

            // The poll thread sees this on its next loop pass; Close waits for it to end before the
            // recorder is released and native is told of the close.
            m_bThreadPollRun = false;
            if (m_threadPoll != null) {
                m_threadPoll.join();
                m_threadPoll = null;
            }
            if (m_Recorder != null) {
                // A recorder that never initialized cannot be stopped, only released.
                if (m_Recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    m_Recorder.stop();
                }
                m_Recorder.release();
                m_Recorder = null;
            }
            pgSysJNI.AudioInOnClose(m_iID);
            Log.d("pgnpp", "pgSysAudioIn.Close: finish");
        }
        catch (Exception ex) {
            // Native code is told of the close even when shutdown throws.
            pgSysJNI.AudioInOnClose(m_iID);
            Log.d("pgnpp", "pgSysAudioIn.Close: ex=" + ex.toString());
        }

    }

    // -----------------------------------------------------------------------------------------------------------
    // 函数：Poll
    // 描述：Audio输入设备的轮询处理，未实现。
    // 参数：无
    // 返回：
    //			始终返回-1
    //
    public int Poll() {

        Log.d("pgnpp", "pgSysAudioIn.Poll: No immplement");
        return -1;
    }

    public static boolean IsInputOpened() {
        boolean bIsOpened   = false;

        try {
            synchronized (m_atomicOutCallback) {
                bIsOpened = m_bInputOpened;
            }
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.IsInputOpened: ex=" + ex.toString());
            bIsOpened = false;
        }

        return bIsOpened;
    }

    public static void SetOutCallback(OutCallback outCallback) {

        try {
            synchronized (m_atomicOutCallback) {
                m_outCallback = outCallback;
            }
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.SetOutCallback: ex=" + ex.toString());
        }
    }

    private static void SetInputOpened(boolean bOpened) {

        try {
            synchronized (m_atomicOutCallback) {
                m_bInputOpened = bOpened;
            }
        }
        catch (Exception ex) {
            Log.d("pgnpp", "pgSysAudioIn.SetInputOpened: ex=" + ex.toString());
        }
    }

    private static boolean PollOutCallback() {
        // With no callback set the result stays true, so every read is delivered to native.
        boolean bResult = true;
        OutCallback outCallback = null;

        try {
            synchronized (m_atomicOutCallback) {
                // The callback is copied out under the lock so that OnPoll runs without holding
                // it; if SetOutCallback(null) runs meanwhile, this pass still calls the old
                // callback.
                if (m_outCallback != null) {
                    outCallback = m_outCallback;
                }
            }

            if (outCallback != null) {
                bResult = outCallback.OnPoll();
            }
        }
        catch (Exception ex) {
            // An exception leaves the result true, so recorded packs keep flowing to native.
            Log.d("pgnpp", "pgSysAudioIn.PollOutCallback: ex=" + ex.toString());
        }

        return bResult;
    }

    // -----------------------------------------------------------------------------------------------------------
    // 描述：轮询处理线程类。
    class PollThread extends Thread {
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                boolean bOutCallbackSync = true;
                int iRead = 0;
                Log.d("pgnpp", "pgSysAudioIn.PollThread.run: start");
                while (m_bThreadPollRun == true) {
                    iRead = m_Recorder.read(m_byteData, 0, m_byteData.length);
                    if (iRead <= 0) {
                        // An empty or failed read waits 10 ms before retrying, so read errors do
                        // not spin the thread.
                        Thread.sleep(10);
                    }
                    else {
                        // The flag starts true so that the first pack always reaches native; after
                        // that, a pack is delivered only when the previous callback returned true.
                        if (bOutCallbackSync == true) {
                            pgSysJNI.AudioInOnRecord(m_iID, m_byteData, iRead);
                        }
                        bOutCallbackSync = PollOutCallback();
                    }
                }
                Log.d("pgnpp", "pgSysAudioIn.PollThread.run: exit");
            }
            catch (Exception ex) {
                Log.d("pgnpp", "pgSysAudioIn.PollThread Exception, ex=" + ex.toString());
            }
        }
    }

}
