package com.pelmeria.natcamprofessional;

import android.app.Activity;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamRenderDispatch;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;

import standins.Device;
import standins.ShadowNatCamProfessional;

/**
 * The start: does the host's part for one recording with audio, then prints what came back.
 * Run with: mvn -q test -Dtest=RecordingExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {

    @Test
    public void record () throws Exception {
        // Unity's activity, and a 440 Hz tone on the microphone
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        final byte[] tone = new byte[2 * 44100];
        for (int i = 0; i < tone.length / 2; i++) {
            final short sample = (short)(8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            tone[2 * i] = (byte)sample;
            tone[2 * i + 1] = (byte)(sample >> 8);
        }
        Device.setUp(tone);
        // The host opens the preview, then the native half sets the plug-in up through JNI
        NatCam.OpenPreview(640, 480, 30);
        final Method initializePreviewBuffer = NatCamProfessional.class.getDeclaredMethod("initializePreviewBuffer", boolean.class);
        initializePreviewBuffer.setAccessible(true);
        initializePreviewBuffer.invoke(null, true);
        NatCamProfessional.setBitrates(4, 8);
        NatCamProfessional.setRecordAudio(true);
        NatCamProfessional.startRecording();
        // The render loop, for about two seconds at 30 fps
        int frames = 0;
        for (final long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; frames++) {
            NatCamRenderDispatch.OnRender();
            Thread.sleep(1000 / 30);
        }
        NatCamProfessional.stopRecording();
        NatCamRenderDispatch.OnRender();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.startsWith("Recorder") || item.msg.startsWith("Audio encoder")) System.out.println(item.msg);
        final String path = ShadowNatCamProfessional.savedPath;
        System.out.println("Rendered " + frames + " preview frames into the recording handed to the host: " + path + " (" + new File(path).length() + " bytes)");
        System.out.println("Fast-read context handed to the host: " + ShadowNatCamProfessional.fastReadContext);
        System.out.println("SaveVideo(recording): " + NatCamProfessional.SaveVideo(path, 0));
        System.out.println("SaveVideo(missing file): " + NatCamProfessional.SaveVideo(path + ".missing", 0));
    }
}
