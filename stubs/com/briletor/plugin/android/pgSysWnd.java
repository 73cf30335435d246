/*
 * Imitates the camera window by opening an Android camera with the requested preview size and
 * frame rate on its call thread. It stores each step's status in slot 1 for open and slot 0 for
 * close.
 */
package com.briletor.plugin.android;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * STAND-IN for the native engine's camera window, which can't be had here: it opens and closes the
 * device's camera on its own thread and reports each step's status (0 pending, 1 done, -1 failed)
 * per method (1 open, 0 close).
 */
public class pgSysWnd {
    private final Handler handler;
    private final int[] status = new int[2];
    private Camera camera;
    private int cameraNo = -1;
    private int format = -1;
    private int rotate = 0;
    private int facing = -1;

    public pgSysWnd() {
        HandlerThread thread = new HandlerThread("pgSysWnd");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean PostRunnable(Runnable runnable, int iDelayMs) {
        return handler.postDelayed(runnable, iDelayMs);
    }

    public synchronized void CameraSetStatus(int iMethod, int iStatus) {
        status[iMethod] = iStatus;
    }

    public synchronized int CameraGetStatus(int iMethod) {
        return status[iMethod];
    }

    public void CameraOpen(int iID, int iPixBytes, int iWidth, int iHeight, int iFrmRate, int iRotate, int iCameraNo) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(iCameraNo, info);
            camera = Camera.open(iCameraNo);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(iWidth, iHeight);
            params.setPreviewFrameRate(iFrmRate);
            camera.setParameters(params);
            camera.startPreview();
            synchronized (this) {
                cameraNo = iCameraNo;
                format = camera.getParameters().getPreviewFormat();
                // For example, a sensor orientation of 270 and iRotate of 180 give (270 + 180) %
                // 360 = 90.
                rotate = (info.orientation + iRotate) % 360;
                facing = info.facing;
            }
            CameraSetStatus(1, 1);
        } catch (RuntimeException e) {
            CameraSetStatus(1, -1);
        }
    }

    public void CameraClose() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        CameraSetStatus(0, 1);
    }

    public synchronized int CameraGetFormat() {
        return format;
    }

    public synchronized int CameraGetRotate() {
        return rotate;
    }

    public synchronized int CameraGetCameraNo() {
        return cameraNo;
    }

    public synchronized int CameraGetFacing() {
        return facing;
    }
}
