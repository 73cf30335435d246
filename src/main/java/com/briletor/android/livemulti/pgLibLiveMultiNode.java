/*
 * Reference-counts use of the native node library so that several callers can share one
 * initialization. NodeLibInit initializes the library only when the count is zero and otherwise
 * just takes another reference. NodeLibClean drops a reference and cleans the library when the
 * count returns to zero. IsNodeLibInit reports whether the count is positive. Each successful init
 * needs one matching clean.
 */
package com.briletor.android.livemulti;

import android.content.Context;

import com.briletor.plugin.lib.pgLibJNINode;

import java.util.concurrent.atomic.AtomicInteger;

// 描述：PeerGine多人多视角直播Node工具接口。

public class pgLibLiveMultiNode {

    // -------------------------------------------------------------------------------
    private static AtomicInteger    s_iNodeLibInitCount = new AtomicInteger();
    // -------------------------------------------------------------------------------
    // 描述：初始化PeerGine工具函数的使用接口，使用该接口前，需要调用一次初始化函数。
    //      该函数多次调用，调用次数需和去初始化函数梳理保持一致。
    // 参数：Ctx    应用上下文内容，通常在主界面中获得。
    // 返回：[true：初始化成功；false：初始化失败，通常因为资源不足]
    public static boolean NodeLibInit(Context Ctx) {
        boolean bResult = false;

        try {
            synchronized (s_iNodeLibInitCount) {
                // A positive count means the library is already up, so later callers only take
                // another reference without calling into native code.
                if (s_iNodeLibInitCount.get() > 0) {
                    s_iNodeLibInitCount.getAndIncrement();
                    bResult = true;
                }
                else {
                    // If Initialize fails the count stays at zero, so the next call tries the
                    // native initialization again.
                    if (pgLibJNINode.Initialize(Ctx)) {
                        s_iNodeLibInitCount.getAndIncrement();
                        bResult = true;
                    }
                }
            }
        }
        catch (Exception e) {
            _OutString("pgLibLiveMultiNode.NodeLibInit: e=" + e.toString());
            bResult = false;
        }

        return bResult;
    }

    // 描述：使用结束，取消对PeerGine库的使用
    public static void NodeLibClean() {

        try {
            synchronized (s_iNodeLibInitCount) {
                // With the count already at zero an extra clean does nothing, so the count never
                // goes negative.
                if (s_iNodeLibInitCount.get() > 0) {
                    s_iNodeLibInitCount.getAndDecrement();
                    // For example, two inits followed by two cleans: the first clean leaves 1 and
                    // keeps the library, the second reaches 0 and calls Clean.
                    if (s_iNodeLibInitCount.get() == 0) {
                        pgLibJNINode.Clean();
                    }
                }
            }
        }
        catch (Exception e) {
            _OutString("pgLibLiveMultiNode.NodeLibClean: e=" + e.toString());
        }

    }

    public static boolean IsNodeLibInit() {
        boolean bInit    = false;
        try {
            synchronized (s_iNodeLibInitCount) {
                if (s_iNodeLibInitCount.get() > 0) {
                    bInit = true;
                }
            }
        }
        catch (Exception e) {
            bInit = false;
        }

        return bInit;
    }

    // --------------------------------------------------------------------------
    private static void _OutString(String sOut) {
        System.out.println(sOut);
    }
}
