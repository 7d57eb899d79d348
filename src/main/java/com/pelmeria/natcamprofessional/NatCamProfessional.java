/*
 * Static bridge between the Unity native layer and the recording pipeline. Native code sets
 * bitrate factors and the audio switch ahead of time. startRecording builds a config and a
 * recorder with its encoders on the render thread, and a per-frame callback feeds each camera
 * frame to the video encoder while recording. stopRecording tears the pipeline down and reports
 * the file path back through UpdateSave.
 */
package com.pelmeria.natcamprofessional;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamRenderDispatch;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public final class NatCamProfessional {

    /// STATIC MEMBERS
    static {
        // Loads the native library behind the two native methods declared at the end of the class.
        System.loadLibrary("NatCamProfessional");
    }
    private static float lowBitrate, highBitrate;
    private static boolean recordAudio;
    private static NatCamRecorder recorder;
    private static NatCamVideoEncoder videoEncoder;
    private static NatCamAudioEncoder audioEncoder;

    /// STATIC API
    private static void initializePreviewBuffer (final boolean readablePreview) {
        // Initialize fast read buffer if necessary
        if (readablePreview)
            NatCam.getRenderer().setUpdateCallback(new NatCamRenderDispatch.RenderDelegate() {
                // Each renderer update passes the fast read context to native code, only when a
                // readable preview was asked for.
                public void Invoke () { UpdateFastReadContext(NatCam.getRenderer().getFastReadContext()); }
            });
        // Setup per-frame callback
        NatCam.setFrameCallback(
            new NatCamRenderDispatch.RenderDelegate() {
                public void Invoke() { updateRecorder(); }
            }
        );
    }

    public static boolean isRecording () {
        return recorder != null && recorder.isRecording();
    }

    public static void startRecording () {
        // Initialize
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            public void Invoke () {
                final int width     = NatCam.getRenderer().getWidth();
                final int height    = NatCam.getRenderer().getHeight();
                final int framerate = NatCam.getCamera().getFramerate();
                // Frames below 640 × 480 use lowBitrate. For 1280 × 720 at 30 fps with highBitrate
                // 2.0, the rate is 2.0 × 921600 × 30 / 30 = 1843200 bit/s.
                final float bitrateFactor = ((width * height) < (640 * 480)) ? lowBitrate : highBitrate;
                final int bitRate   = (int)(bitrateFactor * ((width * height * framerate) / 30f));
                NatCamRecorder.RecorderConfig config = new NatCamRecorder.RecorderConfig(width, height, framerate, bitRate);
                recorder = new NatCamRecorder();
                videoEncoder = new NatCamVideoEncoder();
                // A disabled audio encoder stays null and addEncoder skips it, so the recorder
                // then starts its muxer after a single track.
                audioEncoder = recordAudio ? new NatCamAudioEncoder() : null;
                recorder.addEncoder(videoEncoder);
                recorder.addEncoder(audioEncoder);
                recorder.startRecording(config);
            }
        });
    }

    public static void stopRecording () {
        // Stop the recorder and hand the output path to native code in the same render cycle
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            public void Invoke() {
                if (recorder != null) {
                    recorder.stopRecording();
                    // The path is read before the recorder is dropped; a null recorder makes
                    // isRecording false, so updateRecorder stops feeding frames.
                    final File outputFile = recorder.getOutputFile();
                    recorder = null;
                    videoEncoder = null;
                    audioEncoder = null;
                    UpdateSave(outputFile.getAbsolutePath());
                }
            }
        });
    }

    /// JNI API
    public static void setBitrates (float lowBitrate, float highBitrate) {
        NatCamProfessional.lowBitrate = lowBitrate;
        NatCamProfessional.highBitrate = highBitrate;
    }

    public static void setRecordAudio (boolean recordAudio) {
        NatCamProfessional.recordAudio = recordAudio;
    }

    public static boolean SaveVideo (final String path, int orientation) {
        File file = new File(path);
        // Returns false for a missing file; otherwise asks the media scanner to index it.
        if (!file.exists()) return false;
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return true;
    }

    /// INTERNAL API
    private static void updateRecorder () {
        // Runs on every rendered frame but acts only while an encoder is running, passing the
        // camera texture and then the preview timestamp.
        if (isRecording()) {
            videoEncoder.setCameraTexture(NatCam.getRenderer().getCameraTexture());
            videoEncoder.frameAvailable(NatCam.getPreviewTimestamp());
        }
    }

    /// JNI DELEGATES
    private static native void UpdateFastReadContext (long bufferID);
    private static native void UpdateSave (String path);
}
