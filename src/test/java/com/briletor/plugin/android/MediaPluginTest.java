/*
 * Calls the media plugin classes as the native engine does, on Robolectric shadow devices.
 * pgSysJNI.notices collects each notice the classes send back as text, such as "AudioOutOnPlayed
 * 2" with the id given to the constructor. Tests check their order or count. The microphone is
 * paced like real hardware, and video codecs are registered as pass-through, so encoded or decoded
 * output can be compared with the input byte for byte.
 */
package com.briletor.plugin.android;

import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Handler;

import com.lorlanex.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The media plugin, called as the native engine calls it, on Robolectric's devices. */
@RunWith(RobolectricTestRunner.class)
public class MediaPluginTest {
    /**
     * These are three short frames. The encoder test expects SPS (7 bytes) to be kept and put in
     * front of IDR (8 bytes), giving the 15-byte key frame it compares against.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 1, 2};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, 3, 4, 5};
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, 6};

    @Before
    public void devices() {
        // The notice list is static and shared, so it is emptied before each test. Checks that use
        // get(0) or the last element depend on this.
        pgSysJNI.notices.clear();
        // a microphone that delivers 16-bit samples at 8000 Hz, as fast as a real one
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // At 16 bits, mono, 8000 Hz, a second is 16000 bytes, which is 16 per ms. A
                    // 640-byte read therefore sleeps 40 ms, its playing time.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes instead of throwing.
                    return 0;
                }
                return size;
            }
        });
    }

    /**
     * Counts exact matches, for example "AudioInOnRecord 1 640" once per recorded 640-byte packet
     * of input 1.
     */
    private long notices(String notice) {
        return pgSysJNI.notices.stream().filter(notice::equals).count();
    }

    @Test
    public void audioInRecordsPacketsForTheEngine() throws Exception {
        pgSysAudioIn in = new pgSysAudioIn(1);
        assertEquals(1, in.Open(16, 8000, 1, 640, 0));
        assertTrue(pgSysAudioIn.IsInputOpened());
        // Three packets at 40 ms each arrive after about 120 ms, well within Waits' 15-second
        // limit.
        Waits.until("recorded packets", () -> notices("AudioInOnRecord 1 640") >= 3);
        in.Close();
        // Gives a late recording thread time to post a stray packet, which the last-notice check
        // would then catch.
        Thread.sleep(100);
        assertEquals("AudioInOnOpen 1", pgSysJNI.notices.get(0));
        assertEquals("no packet after the close", "AudioInOnClose 1", pgSysJNI.notices.get(pgSysJNI.notices.size() - 1));
    }

    @Test
    public void audioHandlerTakenAgainBeforeTheOldThreadEndsStaysUsable() throws Exception {
        final CountDownLatch busy = new CountDownLatch(1);
        // The posted task blocks the output handler's thread on the latch, so that thread is still
        // busy when the handler is released and taken again.
        pgSysAudioHandler.OutputHandlerGet().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        pgSysAudioHandler.OutputHandlerRelease();
        // This is taken again before the old thread can finish its task.
        Handler handler = pgSysAudioHandler.OutputHandlerGet();
        busy.countDown();
        Thread.sleep(100);
        // Input and output share one handler, so InputHandlerGet must return the handler just
        // taken and not a dead one.
        assertSame(handler, pgSysAudioHandler.InputHandlerGet());
        // These two releases balance this test's two gets.
        pgSysAudioHandler.InputHandlerRelease();
        pgSysAudioHandler.OutputHandlerRelease();
    }

    @Test
    public void audioOutInHandlerModeCountsPacksUntilPlayed() {
        // With a 1000-byte minimum, three 640-byte packs are accepted and a fourth is refused with
        // -1.
        ShadowAudioTrack.setMinBufferSize(1000);
        pgSysAudioOut out = new pgSysAudioOut(2);
        assertEquals(1, out.Open(16, 8000, 1, 640));
        byte[] pack = new byte[640];
        for (int i = 0; i < 3; i++) {
            assertEquals(640, out.Write(pack, 640));
        }
        assertEquals(-1, out.Write(pack, 640));
        // Calls the track's periodic callback directly to mark one pack as played. That sends one
        // AudioOutOnPlayed notice and frees room for one more write.
        out.onPeriodicNotification(null);
        assertEquals(1, notices("AudioOutOnPlayed 2"));
        assertEquals(640, out.Write(pack, 640));
        out.Close();
        assertTrue(pgSysJNI.notices.containsAll(Arrays.asList("AudioOutOnOpen 2", "AudioOutOnClose 2")));
    }

    @Test
    public void audioOutBufferIsWholePacksAboveTheMinimum() {
        // 3000 bytes needs five whole 640-byte packs (3200 bytes), since four packs (2560) fall
        // short, so five writes succeed.
        ShadowAudioTrack.setMinBufferSize(3000);
        pgSysAudioOut out = new pgSysAudioOut(2);
        out.Open(16, 8000, 1, 640);
        int written = 0;
        // A full buffer returns -1, so the loop ends on the first refused write.
        while (out.Write(new byte[640], 640) > 0) {
            written++;
        }
        out.Close();
        assertEquals(5, written);
    }

    @Test
    public void audioOutInInputPollModeIsPacedByTheRecorder() throws Exception {
        pgSysAudioIn in = new pgSysAudioIn(1);
        // With an input open, playback is driven by the recorder's pace, so no periodic callback
        // is called in this test.
        in.Open(16, 8000, 1, 640, 0);
        pgSysAudioOut out = new pgSysAudioOut(2);
        assertEquals(1, out.Open(16, 8000, 1, 640));
        assertEquals(640, out.Write(new byte[640], 640));
        // The played notice must arrive on its own, from the recorder's timing alone.
        Waits.until("played", () -> notices("AudioOutOnPlayed 2") == 1);
        out.Close();
        in.Close();
        assertTrue(pgSysJNI.notices.contains("AudioOutOnClose 2"));
    }

    private pgSysVideoCodec codec(boolean encoder) {
        // Offers one AVC codec for 64x48 with only the semi-planar YUV 4:2:0 color format, so Init
        // has exactly that format to pick.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? "avc.enc" : "avc.dec")
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 64, 48)).setIsEncoder(encoder)
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // the device's codec: its output is what it was fed, as a stream that is already H.264
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(9216, 9216, (in, out) -> out.put(in));
        if (encoder) {
            ShadowMediaCodec.addEncoder("video/avc", passThrough);
        } else {
            ShadowMediaCodec.addDecoder("video/avc", passThrough);
        }
        pgSysVideoCodec codec = new pgSysVideoCodec();
        // The second argument picks encoder (1) or decoder (0), and Init returns 1 on success.
        assertEquals(1, codec.Init(0, encoder ? 1 : 0, 64, 48, 15, 60, 256000));
        assertEquals(pgSysVideoCodec.COLOR_FORMAT_YUV420SP, codec.GetCodecInfo().iColorFormat);
        return codec;
    }

    private byte[] encode(pgSysVideoCodec codec, byte[] frame, int keyFrame) {
        // The frame goes into the codec's own input buffer, and Encode is then told how many bytes
        // of it are valid.
        System.arraycopy(frame, 0, codec.byInData, 0, frame.length);
        // A result of 0 means no output for this frame, which the tests see as null.
        if (codec.Encode(frame.length, keyFrame) == 0) {
            return null;
        }
        return Arrays.copyOf(codec.GetData().byData, codec.GetData().iDataSize);
    }

    @Test
    public void encoderPutsTheKeptSpsBeforeKeyFrames() {
        pgSysVideoCodec codec = codec(true);
        // A slice before any key frame produces nothing.
        assertEquals(null, encode(codec, SLICE, 0));
        // The SPS alone produces no output but is kept for the next key frame.
        assertEquals(null, encode(codec, SPS, 1));
        // This is the kept SPS followed by the IDR: 7 + 8 = 15 bytes, with iKeyFrame set to 1.
        byte[] key = encode(codec, IDR, 1);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x65, 3, 4, 5}, key);
        assertEquals(1, codec.GetData().iKeyFrame);
        // A non-key frame passes through unchanged and is marked with iKeyFrame 0.
        assertArrayEquals(SLICE, encode(codec, SLICE, 0));
        assertEquals(0, codec.GetData().iKeyFrame);
        codec.Clean();
    }

    @Test
    public void decoderReturnsTheDecodedBytes() {
        pgSysVideoCodec codec = codec(false);
        // the codec announces its output format first, so a frame comes out on the next call
        System.arraycopy(IDR, 0, codec.byInData, 0, IDR.length);
        assertEquals(0, codec.Decode(IDR.length, 1));
        System.arraycopy(SLICE, 0, codec.byInData, 0, SLICE.length);
        assertEquals(1, codec.Decode(SLICE.length, 0));
        // Pass-through means the frame fed first comes out on the second call, byte for byte.
        assertArrayEquals(IDR, Arrays.copyOf(codec.GetData().byData, codec.GetData().iDataSize));
        // A codec set up as a decoder gives nothing from Encode.
        assertEquals(0, codec.Encode(SLICE.length, 0));
        codec.Clean();
    }

    @Test
    public void videoInOpensAndClosesTheCameraThroughTheWindow() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        // Camera 0 is front-facing and camera 1 uses default info. The checks below expect camera
        // 0 to be chosen with its facing reported.
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        pgSysVideoIn in = new pgSysVideoIn(3);
        assertEquals(1, in.Open(2, 640, 480, 15, 90, 0, new pgSysWnd()));
        assertEquals(android.graphics.ImageFormat.NV21, in.GetFormat());
        assertEquals(0, in.GetRotate());
        assertEquals(0, in.GetCameraNo());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, in.GetFacing());
        in.Close();
        // The list holds exactly the open and the close, with no other notice in between.
        assertEquals(Arrays.asList("VideoInOnOpen 3", "VideoInOnClose 3"), pgSysJNI.notices);
        // After Close the format is reported as -1.
        assertEquals(-1, in.GetFormat());
    }

    @Test
    public void videoInFailsWhenTheCameraCannotOpen() {
        pgSysVideoIn in = new pgSysVideoIn(3);
        // No camera info is registered in this test, so Open returns 0 and sends no notice at all.
        assertEquals(0, in.Open(2, 640, 480, 15, 0, 5, new pgSysWnd()));
        assertTrue(pgSysJNI.notices.isEmpty());
    }
}
