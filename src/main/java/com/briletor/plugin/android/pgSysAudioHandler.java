/*
 * Shares one background looper thread, run at urgent audio priority, between one input user and
 * one output user so that slow audio work stays off the PCM path. InputHandlerGet and
 * OutputHandlerGet each claim their slot and start the thread when it is first needed. The
 * matching release call frees its slot and stops the thread once both slots are free. Slot and
 * thread changes happen under the s_atomicHandler monitor, which the looper thread also takes when
 * it clears the shared fields on exit. A slot must be released before it can be handed out again.
 */
package com.briletor.plugin.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

// 描述：pgSysAudioHandler类。
//   主要用来将耗时不明确或较长的音频操作独立到独立的线程处理，避免对音频PCM数据处理形
//   成延迟或阻塞。

public class pgSysAudioHandler {

    /**
     * Slot flags stay true while the input or output user holds the handler; a second Get for a
     * held slot returns null.
     */
    static private boolean s_bInputHandler      = false;
    static private boolean s_bOutputHandler     = false;
    /**
     * Serves only as the lock object for the slot flags and thread fields; its numeric value is
     * never read.
     */
    static private AtomicInteger s_atomicHandler   = new AtomicInteger();

    static private Thread s_threadHandler       = null;
    static private Looper s_thisLooper          = null;
    static private Handler s_thisHandler        = null;
    /**
     * Set by the looper thread once its Handler exists; volatile because ThreadStart polls it from
     * the calling thread.
     */
    static private volatile boolean s_bThreadHandlerRun  = false;

    // --------------------------------------------------------------------------------
    // 描述：获取一个线程Handler。用于输入设备耗时操作应用。
    // 返回：线程Handler对象
    // 注意：一次只能被一个设备操作使用
    public static Handler InputHandlerGet() {
        Handler handlerThis = null;

        try {
            synchronized (s_atomicHandler) {
                // If the slot is already held, null is returned, so only one input user holds the
                // handler at a time.
                if (s_bInputHandler == false) {
                    if (ThreadStart()) {
                        handlerThis = s_thisHandler;
                        s_bInputHandler = true;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            handlerThis = null;
        }

        return handlerThis;
    }

    // 描述：将输入设备占用的Handler释放
    public static void InputHandlerRelease() {

        try {
            synchronized (s_atomicHandler) {
                if (s_bInputHandler == true) {
                    s_bInputHandler = false;
                    // The output flag is checked too, so the thread keeps running while the other
                    // user still holds the same handler.
                    if (s_bInputHandler ==false && s_bOutputHandler == false) {
                        ThreadStop();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 描述：获取一个线程Handler。用于输出设备耗时操作应用。
    // 返回：线程Handler对象
    // 注意：一次只能被一个设备操作使用
    public static Handler OutputHandlerGet() {
        Handler handlerThis = null;

        try {
            synchronized (s_atomicHandler) {
                if (s_bOutputHandler == false) {
                    if (ThreadStart()) {
                        handlerThis = s_thisHandler;
                        s_bOutputHandler = true;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            handlerThis = null;
        }

        return handlerThis;
    }

    // 描述：将输出设备占用的Handler释放
    public static void OutputHandlerRelease() {

        try {
            synchronized (s_atomicHandler) {
                if (s_bOutputHandler == true) {
                    s_bOutputHandler = false;
                    if (s_bInputHandler ==false && s_bOutputHandler == false) {
                        ThreadStop();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 描述：音频Handler线程的执行函数
    public static void ThreadProc() {

        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.d("pgnpp", "pgSysAudioHandler.ThreadProc: running");
            // Handler's no-argument constructor binds to the current thread's looper, so prepare
            // must run before the Handler is created.
            Looper.prepare();

            s_thisLooper = Looper.myLooper();
            s_thisHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Messages get no handling of their own; the handler serves as a target for
                    // posted work such as the audio track position callbacks in pgSysAudioOut.
                    super.handleMessage(msg);
                }
            };
            s_bThreadHandlerRun = true;

            // Blocks until ThreadStop calls quitSafely; the fields are cleared after it returns,
            // unless a newer thread has already taken them over.
            Looper.loop();

            synchronized (s_atomicHandler) {
                if (s_thisLooper == Looper.myLooper()) {
                    s_bThreadHandlerRun = false;

                    s_thisHandler = null;
                    s_thisLooper = null;
                }
            }
            Log.d("pgnpp", "pgSysAudioHandler.ThreadLooperProc: exit");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static boolean ThreadStart() {
        boolean bResult = false;

        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // A thread that is already running is reused, so the second claimant gets the same
            // handler as the first.
            if (s_threadHandler == null) {
                s_bThreadHandlerRun = false;
                s_threadHandler = new HandlerThread();
                s_threadHandler.start();

                // 最多等待约2秒，直到线程的Looper运行起来
                for (int iInd = 0; iInd < 200; iInd++) {
                    if (s_bThreadHandlerRun == true) {
                        break;
                    }
                    Thread.sleep(10);
                }

                if (s_bThreadHandlerRun == true) {
                    bResult = true;
                }
                else {
                    // If the looper never reported ready, the thread reference is dropped so that
                    // the next claim starts a new thread.
                    s_threadHandler = null;
                }
            }
            else {
                bResult = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        }

        return bResult;
    }

    private static void ThreadStop() {

        try {
            if (s_threadHandler != null) {
                if (s_thisLooper != null) {
                    // quitSafely lets messages that are already due finish before the loop ends.
                    // Dropping the thread reference here lets a later Get start a fresh thread
                    // without waiting for this one to exit.
                    s_thisLooper.quitSafely();
                    s_threadHandler = null;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    // --------------------------------------------------------------------------------
    // 描述：HandlerThread线程
    static class HandlerThread extends Thread {

        public void run() {
            ThreadProc();
        }
    }

}
