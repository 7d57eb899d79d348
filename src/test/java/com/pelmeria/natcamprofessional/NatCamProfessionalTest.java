/*
 * Drives the recorder through the host's calls and checks what reaches the native callbacks: the
 * file passed to UpdateSave, the fast-read context and the logged recorder config. The record
 * helper opens a preview, starts recording, renders a set number of frames with OnRender, stops,
 * renders once more and reads back the saved file. Each video frame arrives in that file as an
 * 8-byte microsecond time and each audio read as the raw PCM given to Device, so tests count
 * samples and tell them apart by their bytes.
 */
package com.pelmeria.natcamprofessional;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamRenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standins.Device;
import standins.ShadowNatCamProfessional;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the plug-in as the host does: the native half's calls, then one OnRender per rendered frame.
 */
@RunWith(RobolectricTestRunner.class)
public class NatCamProfessionalTest {

    @Before
    public void setUp () {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The saved path and fast-read context are static, so a value left by an earlier test
        // would otherwise satisfy this test's null and not-null checks.
        ShadowNatCamProfessional.reset();
    }

    @Test
    public void recordsEachPreviewFrameWhileRecording () throws Exception {
        final byte[] file = record(320, 240, 15, false, 10, 0);
        // One 8-byte sample is expected per OnRender while recording, so ten frames give 80 bytes.
        assertEquals(10 * 8, file.length);
        final ByteBuffer frames = ByteBuffer.wrap(file);
        // Starting from -1 lets a first time of zero pass; each later time must be strictly
        // greater, so no frame may be repeated or reordered.
        for (long previous = -1; frames.hasRemaining(); ) {
            final long time = frames.getLong();
            assertTrue(time > previous);
            previous = time;
        }
        // 76800 is 320*240*15*2/30, which fits the first factor passed to setBitrates.
        assertTrue(loggedConfig().contains("[320x240@15:76800]"));
    }

    @Test
    public void usesHighBitrateFactorFrom640x480 () throws Exception {
        record(640, 480, 15, false, 1, 0);
        // 1228800 is 640*480*15*8/30, which fits the second factor passed to setBitrates, so from
        // 640x480 on that factor is expected.
        assertTrue(loggedConfig().contains("[640x480@15:1228800]"));
    }

    @Test
    public void recordsMicrophoneBesideVideo () throws Exception {
        final byte[] pcm = new byte[1024];
        Arrays.fill(pcm, (byte)0x55);
        Device.setUp(pcm);
        final List<Throwable> thrown = new CopyOnWriteArrayList<>();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on an encoder thread does not fail the test by itself; collecting every
        // uncaught one here lets the last assertion report it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException (Thread thread, Throwable ex) { thrown.add(ex); }
        });
        // Threads alive before recording are skipped, so only threads started by this recording
        // are joined.
        final Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        final byte[] file;
        try {
            // The 20 ms between frames gives the microphone, which sleeps about 11 ms per
            // 1024-byte read, time to deliver data; 40 frames take about 800 ms.
            file = record(320, 240, 15, true, 40, 20);
            // An encoder thread that outlives the stop would throw after it
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().startsWith("NatCam") && !earlier.contains(thread)) thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Video samples are 8-byte times, which start with a zero byte; audio samples are the PCM
        int audioSamples = 0, videoFrames = 0;
        for (int position = 0; position < file.length; ) {
            // A video time stays below 2^56 microseconds, so its big-endian first byte is zero and
            // never equals 0x55.
            if (file[position] == pcm[0]) {
                assertArrayEquals(pcm, Arrays.copyOfRange(file, position, position + pcm.length));
                audioSamples++;
                position += pcm.length;
            } else {
                videoFrames++;
                position += 8;
            }
        }
        assertTrue(audioSamples > 0);
        assertTrue(videoFrames > 0);
        // Comparing with an empty list rather than checking isEmpty makes a failure print the
        // collected exceptions.
        assertEquals(new CopyOnWriteArrayList<Throwable>(), thrown);
    }

    @Test
    public void stopsWhenAnEncoderNeverAddedItsTrack () throws Exception {
        // No AAC encoder is listed, so the audio track never comes and the muxer never starts
        assertEquals(0, record(320, 240, 15, true, 2, 0).length);
    }

    @Test
    public void stopWithoutRecordingHandsNothing () {
        NatCam.OpenPreview(320, 240, 15);
        // Stopping when no recording was started must not hand a path to the native side, even
        // after the dispatched work runs.
        NatCamProfessional.stopRecording();
        NatCamRenderDispatch.OnRender();
        assertNull(ShadowNatCamProfessional.savedPath);
    }

    @Test
    public void savesOnlyExistingFilesToGallery () throws Exception {
        final File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4");
        video.createNewFile();
        assertTrue(NatCamProfessional.SaveVideo(video.getAbsolutePath(), 0));
        // The missing file returns false and broadcasts nothing, so exactly one intent is
        // expected: the scan for the existing file.
        assertFalse(NatCamProfessional.SaveVideo(video.getAbsolutePath() + ".missing", 0));
        final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(video), broadcasts.get(0).getData());
    }

    @Test
    public void handsFastReadContextOnlyForReadablePreview () throws Exception {
        NatCam.OpenPreview(320, 240, 15);
        initializePreviewBuffer(true);
        NatCamRenderDispatch.OnRender();
        // With a readable preview, the renderer's fast-read context is expected to be handed over
        // on the next rendered frame.
        assertEquals((Long)NatCam.getRenderer().getFastReadContext(), ShadowNatCamProfessional.fastReadContext);
        // Cleared so that the second half checks only what the unreadable preview hands over.
        ShadowNatCamProfessional.reset();
        NatCam.OpenPreview(320, 240, 15);
        initializePreviewBuffer(false);
        NatCamRenderDispatch.OnRender();
        assertNull(ShadowNatCamProfessional.fastReadContext);
    }

    /**
     * Records the given number of rendered frames and returns the file handed to the host.
     */
    private static byte[] record (int width, int height, int framerate, boolean audio, int frames, long frameMillis) throws Exception {
        NatCam.OpenPreview(width, height, framerate);
        initializePreviewBuffer(false);
        NatCamProfessional.setBitrates(2, 8);
        NatCamProfessional.setRecordAudio(audio);
        NatCamProfessional.startRecording();
        // Starting is expected to take effect only on the render thread, so recording must still
        // report false until OnRender has run.
        assertFalse(NatCamProfessional.isRecording());
        for (int i = 0; i < frames; i++) {
            NatCamRenderDispatch.OnRender();
            Thread.sleep(frameMillis);
        }
        // Every caller passes at least one frame, so recording must be on by now.
        assertTrue(NatCamProfessional.isRecording());
        NatCamProfessional.stopRecording();
        // The render after stopRecording is expected to finish the stop, so that the saved path is
        // set once it returns.
        NatCamRenderDispatch.OnRender();
        assertFalse(NatCamProfessional.isRecording());
        assertNotNull(ShadowNatCamProfessional.savedPath);
        return Files.readAllBytes(new File(ShadowNatCamProfessional.savedPath).toPath());
    }

    private static void initializePreviewBuffer (boolean readablePreview) throws Exception {
        // The native half calls this private method through JNI
        final Method method = NatCamProfessional.class.getDeclaredMethod("initializePreviewBuffer", boolean.class);
        method.setAccessible(true);
        method.invoke(null, readablePreview);
    }

    private static String loggedConfig () {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.startsWith("Recorder starting with config")) return item.msg;
        // An empty string makes a missing log line fail the contains check instead of throwing.
        return "";
    }
}
