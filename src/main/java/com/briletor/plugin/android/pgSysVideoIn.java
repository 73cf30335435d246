/*
 * Opens and closes a camera for one video-in ID by posting runnables to a pgSysWnd and polling its
 * status from the calling thread. Open stores the requested settings, posts the open runnable and
 * waits up to 10 s. It then reads back the format, rotation, camera number and facing the view
 * reports, and notifies native code through pgSysJNI. Close posts the close runnable, waits up to
 * 3 s and notifies native code.
 */
package com.briletor.plugin.android;

import android.util.Log;

public class pgSysVideoIn
{
	private int m_iID = 0;
	private int m_iPixBytes = 0;
	private int m_iWidth = 0;
	private int m_iHeight = 0;
	private int m_iFrmRate = 0;
	private int m_iFormat = -1;
	private int m_iRotate = 0;
	private int m_iCameraNo = 0;

	/**
	 * Values reported by the view after a successful open, kept apart from the requested rotation
	 * and camera number.
	 */
	private int m_iRotateRes = 0;
	private int m_iCameraNoRes = 0;
	private int m_iFacing = -1;

	private pgSysWnd m_pluginView = null;
	/**
	 * Reads the fields Open sets, so Open assigns them before posting this runnable.
	 */
	private Runnable m_RunOpen = new Runnable()
	{
		public void run()
		{
			Log.d("pgnpp", "pgSysVideoIn, Open run");

			if (m_pluginView != null)
			{
				m_pluginView.CameraOpen(m_iID, m_iPixBytes, m_iWidth, m_iHeight, m_iFrmRate, m_iRotate, m_iCameraNo);
			}
		}
	};
	private Runnable m_RunClose = new Runnable()
	{
		public void run()
		{
			Log.d("pgnpp", "pgSysVideoIn, close run");

			if (m_pluginView != null)
			{
				m_pluginView.CameraClose();
			}
		}
	};

	public pgSysVideoIn(int iID)
	{
		Log.d("pgnpp", "pgSysVideoIn()");
		m_iID = iID;
	}

	public int Open(int iPixBytes, int iWidth, int iHeight, int iFrmRate, int iRotate, int iCameraNo, pgSysWnd pluginView)
	{
		Log.d("pgnpp", "pgSysVideoIn.Open");

		try
		{
			m_iPixBytes = iPixBytes;
			m_iWidth = iWidth;
			m_iHeight = iHeight;
			m_iFrmRate = iFrmRate;
			m_iRotate = iRotate;
			m_iCameraNo = iCameraNo;
			m_pluginView = pluginView;
			m_pluginView.CameraSetStatus(1, 0);

			if (!m_pluginView.PostRunnable(m_RunOpen, 0))
			{
				Log.d("pgnpp", "pgSysVideoIn.Open: PostRunnable open failed");
				return 0;
			}

			// Polls every 100 ms for up to 100 tries. A zero result (timeout) or a negative one
			// counts as failure, and the camera is closed again.
			int iStatus = CheckStatus(1, 100, 10000);
			if (iStatus <= 0)
			{
				m_pluginView.PostRunnable(m_RunClose, 0);
				Log.d("pgnpp", "pgSysVideoIn.Open: iStatus=" + iStatus);
				return 0;
			}

			m_iFormat = m_pluginView.CameraGetFormat();
			m_iRotateRes = m_pluginView.CameraGetRotate();
			m_iCameraNoRes = m_pluginView.CameraGetCameraNo();
			m_iFacing = m_pluginView.CameraGetFacing();

			pgSysJNI.VideoInOnOpen(m_iID);
			return 1;
		} catch (Exception ex)
		{
			Log.d("pgnpp", "pgSysVideoIn.Open Exception");
		}
		m_iFormat = -1;
		return 0;
	}

	public void Close()
	{
		Log.d("pgnpp", "pgSysVideoIn.Close");

		try
		{
			if (m_pluginView != null)
			{
				m_pluginView.CameraSetStatus(0, 0);

				if (m_pluginView.PostRunnable(m_RunClose, 0))
				{
					// Polls in 200 ms steps for 15 tries; only a negative status is logged, and a
					// timeout still proceeds to the native close notice.
					int iStatus = CheckStatus(0, 200, 3000);
					if (iStatus < 0)
					{
						Log.d("pgnpp", "pgSysVideoIn.Close: iStatus=" + iStatus);
					}
				} else
				{
					Log.d("pgnpp", "pgSysVideoIn.Close: PostRunnable close failed");
				}
			}

			pgSysJNI.VideoInOnClose(m_iID);
		} catch (Exception ex)
		{
			Log.d("pgnpp", "pgSysVideoIn.Close Exception");
		}

		m_iFormat = -1;
	}

	public int GetFormat()
	{
		return m_iFormat;
	}

	public int GetRotate()
	{
		return m_iRotateRes;
	}

	public int GetCameraNo()
	{
		return m_iCameraNoRes;
	}

	public int GetFacing()
	{
		return m_iFacing;
	}

	// Polls the camera status until it is nonzero or the timeout runs out.
	private int CheckStatus(int iMethod, int iStep, int iTimeout)
	{
		// -2 is returned if the loop never runs, for example when iStep exceeds iTimeout, or if an
		// exception happens before the first poll. A zero iStep throws on the division and also
		// yields -2.
		int iStatus = -2;
		try
		{
			int iTryCount = iTimeout / iStep;
			for (int i = 0; i < iTryCount; i++)
			{
				iStatus = m_pluginView.CameraGetStatus(iMethod);
				if (iStatus != 0)
				{
					break;
				}
				Thread.sleep(iStep);
			}
		} catch (Exception ex)
		{
			Log.d("pgnpp", "pgSysVideoIn.CheckStatus: ex=" + ex.toString());
		}

		return iStatus;
	}
}
