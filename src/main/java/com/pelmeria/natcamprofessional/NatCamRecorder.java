/*
 * Writes encoded tracks from one or more encoders into a single MP4 through MediaMuxer.
 * startRecording creates the output file and muxer, then initializes every added encoder. Encoders
 * call addTrack as their output formats arrive, and the muxer starts only once every encoder has a
 * track; samples arriving earlier are dropped. stopRecording releases the encoders and then the
 * muxer, and clears the lists, so each instance records once.
 */
package com.pelmeria.natcamprofessional;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import com.pelmeria.natcam.NatCamUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NatCamRecorder {

    /// PRIVATE MEMBERS
    private List<NatCamEncoder> encoders = new ArrayList<>();
    private MediaMuxer muxer;
    /**
     * Muxer track indices; their count against the encoder count decides when the muxer starts.
     */
    private List<Integer> tracks = new ArrayList<>();
    private boolean muxerStarted;
    private File outputFile;

    /// PUBLIC API
    public void startRecording (RecorderConfig config) {
        // Encoders are initialized only if the muxer and its file were created.
        if (!initializeMuxer()) return;
        NatCamUtilities.LogVerbose("Recorder starting with config: " + config);
        for (NatCamEncoder encoder : encoders) encoder.initialize(config);
    }

    public void stopRecording () {
        if (muxer == null || encoders == null) return;
        for (NatCamEncoder encoder : encoders) encoder.release();
        releaseMuxer();
    }

    public synchronized boolean isRecording () {
        // encoders is null once the recorder has stopped
        if (encoders == null) return false;
        // True while any encoder reports running.
        boolean ret = false;
        for (NatCamEncoder encoder : encoders)
            ret |= encoder.isRunning();
        return ret;
    }

    public File getOutputFile () {
        return outputFile;
    }

    /// INTERNAL MUXER API
    private synchronized boolean initializeMuxer () {
        boolean initialized = false;
        final File videosDir = new File(Environment.getExternalStorageDirectory().toString());
        videosDir.mkdirs();
        // Timestamped to the millisecond so successive recordings get distinct names in the
        // external storage root.
        outputFile = new File(videosDir, "video_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()) + ".mp4");
        try {
            muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            initialized = true;
        } catch (IOException ex) {
            NatCamUtilities.LogError("Failed to create video muxer with error: " + ex.getLocalizedMessage());
        }
        return initialized;
    }

    private synchronized void releaseMuxer () {
        if (muxer == null) return;
        // A muxer that never started, because some encoder never added its track, can't be stopped
        if (muxerStarted) muxer.stop();
        muxer.release();
        muxer = null;
        muxerStarted = false;
        encoders.clear();
        encoders = null;
        tracks.clear();
        tracks = null;
        NatCamUtilities.LogVerbose("Released recorder");
    }

    /// JNI MUXER API
    public void addEncoder (NatCamEncoder encoder) {
        // Ignore null encoders
        if (encoder == null) return;
        // Check type
        if (!(encoder instanceof NatCamVideoEncoder) && !(encoder instanceof NatCamAudioEncoder)) {
            NatCamUtilities.LogError("Recorder received unsupported encoder");
            return;
        }
        // Add
        encoder.setRecorder(this);
        encoders.add(encoder);
    }

    public synchronized int addTrack (MediaFormat format) {
        if (muxerStarted) {
            NatCamUtilities.LogError("Attempted to add track while muxer is running");
            return -1;
        }
        int track = muxer.addTrack(format);
        tracks.add(track);
        NatCamUtilities.LogVerbose("Recorder added track: " + track + " with format: " + format);
        // With video and audio encoders, the first call returns track 0 and waits, and the second
        // returns 1 and starts the muxer; with audio off, the first call starts it.
        if (tracks.size() == encoders.size()) {
            muxer.start();
            muxerStarted = true;
            NatCamUtilities.LogVerbose("Recorder started recording");
        }
        return track;
    }

    public synchronized void writeSampleData (int trackIndex, ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
        // Synchronized like addTrack and releaseMuxer, so no write overlaps a muxer start or
        // release.
        if (muxerStarted)
            muxer.writeSampleData(trackIndex, data, bufferInfo);
    }

    /// RECORDER CONFIG
    public static class RecorderConfig {

        /**
         * Immutable values passed to each encoder's initialize; toString gives
         * "[1280x720@30:1843200]".
         */
        final int width, height, framerate;
        final int bitRate;

        public RecorderConfig (final int width, final int height, final int framerate, final int bitRate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            this.bitRate = bitRate;
        }

        public String toString () {
            return "[" + width + "x" + height + "@" + framerate + ":" + bitRate + "]";
        }
    }
}
