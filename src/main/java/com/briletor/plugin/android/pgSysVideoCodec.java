/*
 * Wraps one Android MediaCodec H.264 ("video/avc") encoder or decoder. The caller fills the public
 * input array, calls Encode or Decode with a byte count, then reads the result through GetData.
 * Init picks a codec and a YUV420 planar or semi-planar color format, sizes both buffers to
 * width*height*3 and starts the codec; Clean stops and releases it. When encoding, the first
 * output that is an SPS NAL is saved and prepended to each later IDR frame, so key frames carry
 * that head. Encode and Decode return 1 when a frame was produced and 0 otherwise, including on
 * exceptions.
 */
package com.briletor.plugin.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;

public class pgSysVideoCodec
{
	public static final int COLOR_FORMAT_Null = 0;
	public static final int COLOR_FORMAT_YUV420P = 1;
	public static final int COLOR_FORMAT_YUV420SP = 2;

	private static final int H264NAL_TYPE_NAL = 0;
	private static final int H264NAL_TYPE_SLICE = 1;
	private static final int H264NAL_TYPE_SLICE_DPA = 2;
	private static final int H264NAL_TYPE_SLICE_DPB = 3;
	private static final int H264NAL_TYPE_SLICE_DPC = 4;
	private static final int H264NAL_TYPE_SLICE_IDR = 5;
	private static final int H264NAL_TYPE_SEI = 6;
	private static final int H264NAL_TYPE_SPS = 7;
	private static final int H264NAL_TYPE_PPS = 8;

	private MediaCodec m_MediaCodec = null;
	private MediaCodec.BufferInfo m_BufferInfo = null;
	private CodecInfo m_CodecInfo = null;
	private byte[] m_byBufSPS = null;
	private int m_iColorFormat = -1;		// MediaCodecInfo.CodecCapabilities.COLOR_* value
	/**
	 * Microseconds between frames, set by Init and read by GetFrameTime to build presentation
	 * timestamps.
	 */
	private int m_iFrameInterval = -1;
	private int m_iFrameCount = 0;
	private OutData m_OutData = null;
	/**
	 * Nonzero when Init configured an encoder; Encode refuses to run when it is zero and Decode
	 * refuses when it is nonzero.
	 */
	private int m_iEncode = 0;

	public static class CodecInfo
	{
		/**
		 * Holds one of the COLOR_FORMAT_ constants, mapped from the platform value in CheckCodec,
		 * so callers know whether to lay out input as planar or semi-planar.
		 */
		public int iColorFormat = COLOR_FORMAT_Null;
	}

	public static class OutData
	{
		public byte[] byData = null;
		public int iDataSize = 0;
		public int iKeyFrame = 0;

		public OutData(int iBufSize)
		{
			byData = new byte[iBufSize];
		}
	}

	/**
	 * Callers write the raw frame (encode) or compressed data (decode) here before calling Encode
	 * or Decode; its length is width*height*3 after Init.
	 */
	public byte[] byInData = null;

	public int Init(int iCodecID, int iEnc, int iW, int iH, int iFrameRate, int iKeyFrmRate, int iBitRate)
	{
		try
		{
			// H.264
			String sCodecType = "video/avc";

			// CheckCodec must run first because it sets m_iColorFormat, which both configure
			// branches below pass to the codec.
			if (! CheckCodec(sCodecType, iEnc != 0))
			{
				return 0;
			}

			// Three bytes per pixel leaves room beyond the 1.5 bytes a YUV420 frame needs; for
			// example 640x480 gives 921600 bytes for both input and output.
			int iBufSize = iW * iH * 3;
			byInData = new byte[iBufSize];
			m_OutData = new OutData(iBufSize);
			
			if (iEnc != 0)
			{
				MediaFormat mediaFormat = MediaFormat.createVideoFormat(sCodecType, iW, iH);
				mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, iBitRate);
				mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, iFrameRate);
				mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_iColorFormat);
				// Integer division gives seconds between key frames: a key-frame rate of 60 at 30
				// fps gives 2, and anything below the frame rate gives 0. A frame rate of 0 throws
				// here, and the catch makes Init return 0.
				int iKeyFrmInterval = iKeyFrmRate / iFrameRate;
				mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iKeyFrmInterval);

				m_MediaCodec = MediaCodec.createEncoderByType(sCodecType);
				m_MediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				m_MediaCodec.start();
			} else
			{
				MediaFormat mediaFormat = MediaFormat.createVideoFormat(sCodecType, iW, iH);
				mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_iColorFormat);
				m_MediaCodec = MediaCodec.createDecoderByType(sCodecType);
				m_MediaCodec.configure(mediaFormat, null, null, 0);
				m_MediaCodec.start();
			}
			m_BufferInfo = new MediaCodec.BufferInfo();

			if (iFrameRate != 0)
			{
				// The division truncates before scaling, so 30 fps gives 33 ms and then 33000 µs
				// rather than 33333.
				m_iFrameInterval = 1000 / iFrameRate;			// in milliseconds
				m_iFrameInterval *= 1000;						// convert to microseconds
			} else
			{
				m_iFrameInterval = 0;
			}
			m_iFrameCount = 0;

			m_iEncode = iEnc;
			return 1;
		} catch (Exception ex)
		{
			Log.d("pgnpp", "pgSysVideoCodec.Init: ex=" + ex.toString());
		}
		return 0;
	}

	public int Encode(int iSizeBmp, int iKeyFrame)
	{
		try
		{
			if (m_iEncode == 0)
			{
				return 0;
			}

			if (byInData == null)
			{
				return 0;
			}

			int iRet = 0;
			ByteBuffer[] inputBuffers = m_MediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = m_MediaCodec.getOutputBuffers();

			// A timeout of -1 blocks until the codec frees an input buffer.
			int inputIndex = m_MediaCodec.dequeueInputBuffer(-1);
			if (inputIndex >= 0)
			{
				ByteBuffer inBuf = inputBuffers[inputIndex];
				inBuf.clear();
				// iSizeBmp must fit both byInData and the codec's input buffer; otherwise put
				// throws and the catch returns 0.
				inBuf.put(byInData, 0, iSizeBmp);

				if (iKeyFrame != 0)
				{
					// Encoders ignore a key-frame flag on queued input, so a sync frame is requested.
					Bundle params = new Bundle();
					params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
					m_MediaCodec.setParameters(params);
					Log.d("pgnpp", "pgSysVideoCodec.Encode: force key frame");
				}

				m_MediaCodec.queueInputBuffer(inputIndex, 0, iSizeBmp, GetFrameTime(), 0);
			}

			// Waits up to 20000 µs for the first output; later dequeues use no wait. Negative
			// indices, such as try-again or buffers-changed, end the loop.
			int outputIndex = m_MediaCodec.dequeueOutputBuffer(m_BufferInfo, 20000);
			while (outputIndex >= 0)
			{
				m_OutData.iDataSize = 0;
				m_OutData.iKeyFrame = 0;
				int iOutDataSize = m_BufferInfo.size;

				if (m_byBufSPS != null)
				{
					// Byte 4 is the NAL header after a four-byte start code; its low five bits
					// give the NAL type.
					byte by = outputBuffers[outputIndex].get(4);
					if ((by & 0x1F) == H264NAL_TYPE_SLICE_IDR)
					{
						// Prepend the saved SPS head to key frames.
						System.arraycopy(m_byBufSPS, 0, m_OutData.byData, 0, m_byBufSPS.length);
						// Frame data is copied after the SPS bytes, so the output size is the SPS
						// length plus the frame size.
						outputBuffers[outputIndex].get(m_OutData.byData, m_byBufSPS.length, iOutDataSize);
						m_OutData.iDataSize = m_byBufSPS.length + iOutDataSize;
						m_OutData.iKeyFrame = 1;
					} else
					{
						outputBuffers[outputIndex].get(m_OutData.byData, 0, iOutDataSize);
						m_OutData.iDataSize = iOutDataSize;
					}
					// Once an SPS is saved, any output counts as a frame, so the loop stops after
					// the first one.
					iRet = 1;
				} else
				{
					byte by = outputBuffers[outputIndex].get(4);
					// SPS NAL with a 00 00 00 01 start code
					if ((by & 0x1F) == H264NAL_TYPE_SPS
						&& outputBuffers[outputIndex].get(0) == 0
						&& outputBuffers[outputIndex].get(1) == 0
						&& outputBuffers[outputIndex].get(2) == 0
						&& outputBuffers[outputIndex].get(3) == 1)
					{
						// The whole output buffer is kept, including anything that follows the SPS
						// inside it.
						m_byBufSPS = new byte[iOutDataSize];
						outputBuffers[outputIndex].get(m_byBufSPS, 0, iOutDataSize);
						Log.d("pgnpp", "pgSysVideoCodec.Encode: Backup SPS head.");
					} else
					{
						// Until an SPS has been saved, non-SPS outputs are dropped and only their
						// first five bytes are logged.
						String sHeadData = "";
						for (int iInd = 0; iInd < 5; iInd++)
						{
							sHeadData += String.format("%02X ", outputBuffers[outputIndex].get(iInd));
						}
						Log.d("pgnpp", "pgSysVideoCodec.Encode: There is no SPS head. Data: " + sHeadData);
					}
				}

				// The buffer is released before the break, so the codec can reuse it on the next
				// call.
				m_MediaCodec.releaseOutputBuffer(outputIndex, false);

				if (iRet != 0)
				{
					break;
				}
				// The loop continues only while no frame has been delivered, draining outputs such
				// as the SPS.
				outputIndex = m_MediaCodec.dequeueOutputBuffer(m_BufferInfo, 0);
			}

			if (iRet == 0)
			{
				Log.d("pgnpp", "pgSysVideoCodec.Encode: Not output frame. iSizeBmp=" + iSizeBmp + ", iKeyFrame=" + iKeyFrame);
			}
			return iRet;
		} catch (Exception ex)
		{
			Log.d("pgnpp", "pgSysVideoCodec.Encode: ex=" + ex.toString());
		}
		return 0;
	}

	public int Decode(int iSizeCmp, int iKeyFrame)
	{
		try
		{
			if (m_iEncode != 0)
			{
				return 0;
			}

			if (byInData == null)
			{
				return 0;
			}

			int iRet = 0;
			ByteBuffer[] inputBuffers = m_MediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = m_MediaCodec.getOutputBuffers();

			int inputIndex = m_MediaCodec.dequeueInputBuffer(-1);
			if (inputIndex >= 0)
			{
				ByteBuffer inBuf = inputBuffers[inputIndex];
				inBuf.clear();
				inBuf.put(byInData, 0, iSizeCmp);

				// Queued with timestamp 0 and no flags; iKeyFrame is used only in the log message
				// below.
				m_MediaCodec.queueInputBuffer(inputIndex, 0, iSizeCmp, 0, 0);
			}

			int outputIndex = m_MediaCodec.dequeueOutputBuffer(m_BufferInfo, 20000);
			while (outputIndex >= 0)
			{
				int iOutDataSize = m_BufferInfo.size;
				// The decoded frame is copied as is, in the codec's color format, and must fit in
				// m_OutData.byData.
				outputBuffers[outputIndex].get(m_OutData.byData, 0, iOutDataSize);
				m_OutData.iDataSize = iOutDataSize;
				iRet = 1;

				m_MediaCodec.releaseOutputBuffer(outputIndex, false);

				// The first dequeued output ends the loop, so each call returns at most one
				// decoded frame.
				if (iRet != 0)
				{
					break;
				}
				outputIndex = m_MediaCodec.dequeueOutputBuffer(m_BufferInfo, 0);
			}

			if (iRet == 0)
			{
				Log.d("pgnpp", "pgSysVideoCodec.Decode: Not output frame. iSizeCmp=" + iSizeCmp + ", iKeyFrame=" + iKeyFrame);
			}
			return iRet;
		} catch (Exception ex)
		{
			Log.d("pgnpp", "pgSysVideoCodec.Decode: ex=" + ex.toString());
		}
		return 0;
	}

	public void Clean()
	{
		try
		{
			if (m_MediaCodec != null)
			{
				m_MediaCodec.stop();
				m_MediaCodec.release();
				m_MediaCodec = null;
				m_byBufSPS = null;
				m_OutData = null;
				byInData = null;
			}
			m_BufferInfo = null;

			// These reset even when no codec exists, so a later Init starts with fresh timing and
			// color format.
			m_iColorFormat = -1;
			m_iFrameInterval = -1;
			m_iFrameCount = 0;
		} catch (Exception ex)
		{
			Log.d("pgnpp", "pgSysVideoCodec.Clean: ex=" + ex.toString());
		}
	}

	public CodecInfo GetCodecInfo()
	{
		return m_CodecInfo;
	}

	/**
	 * Returns the shared OutData instance, which the next Encode or Decode overwrites; it is null
	 * after Clean.
	 */
	public OutData GetData()
	{
		return m_OutData;
	}

	/**
	 * Takes the first codec in the platform list whose direction matches and which lists sType,
	 * then the first of its color formats that is YUV420 semi-planar or planar. It stores both the
	 * platform value and the mapped constant.
	 */
	private boolean CheckCodec(String sType, boolean bIsEncode)
	{
		try
		{
			MediaCodecInfo codecInfo = null;

			int iCodecs = MediaCodecList.getCodecCount();
			for (int i = 0; i < iCodecs; i++)
			{
				MediaCodecInfo cInfo = MediaCodecList.getCodecInfoAt(i);
				if (cInfo.isEncoder() == bIsEncode)
				{
					String[] sTypes = cInfo.getSupportedTypes();
					for (int j = 0; j < sTypes.length; j++)
					{
						if (sTypes[j].equals(sType))
						{
							codecInfo = cInfo;
							break;
						}
					}

					if (codecInfo != null)
					{
						break;
					}
				}
			}
			if (codecInfo == null)
			{
				Log.d("pgnpp", "CameraView.Start, Not support '" + sType + "' codec!");
				return false;
			}

			int iFormat = -1;
			MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType(sType);
			for (int i = 0; i < codecCaps.colorFormats.length; i++)
			{
				Log.d("pgnpp", "CameraView.Start, support color format=" + codecCaps.colorFormats[i]);
				if ((codecCaps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) ||
					(codecCaps.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
				{
					iFormat = codecCaps.colorFormats[i];
					break;
				}
			}
			// iFormat is still -1 here when no listed format matched.
			if ((iFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) &&
				(iFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
			{
				Log.d("pgnpp", "CameraView.Start, Not support 'YUV420SP' or 'YUV420P' color format!");
				return false;
			}
			m_iColorFormat = iFormat;

			m_CodecInfo = new CodecInfo();
			if (iFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
			{
				m_CodecInfo.iColorFormat = COLOR_FORMAT_YUV420SP;
			} else if (iFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
			{
				m_CodecInfo.iColorFormat = COLOR_FORMAT_YUV420P;
			}

			return true;
		} catch (Exception ex)
		{
			Log.d("pgnpp", "CameraView.CheckCodec, ex=" + ex.toString());
		}
		return false;
	}

	/**
	 * Each call returns the next presentation time in microseconds and advances the counter; for
	 * example, the third frame at 30 fps gets 2*33000+128 = 66128.
	 */
	private long GetFrameTime()
	{
		long lTime = (long) m_iFrameCount * m_iFrameInterval + 128;
		m_iFrameCount++;
		return lTime;
	}
}
