/*
 * Captures mono 16-bit microphone audio and encodes it to AAC on two threads of its own. The
 * constructor starts an encoder thread that waits on readyFence. initialize configures the codec
 * and starts an AudioThread, which reads PCM chunks, queues them with encodeData and then calls
 * frameAvailable to count one pending drain. The encoder thread consumes those counts by calling
 * drainEncoder. Once release sets requestedStop, capture ends and the encoder thread drains,
 * queues end of stream and drains to the end.
 */
package com.pelmeria.natcamprofessional;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Process;

import com.pelmeria.natcam.NatCamUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NatCamAudioEncoder extends NatCamEncoder {

    /// PRIVATE MEMBERS
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64 * 1000;
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int FRAMES_PER_BUFFER = 25;
    /**
     * Tried in this order when opening the AudioRecord; the first source whose recorder reaches
     * STATE_INITIALIZED is used.
     */
    private static final int[] AUDIO_SOURCES = new int[] {
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    /**
     * Drain passes requested by frameAvailable and not yet run; changed only under readyFence.
     */
    private int drainRequests;
    private boolean requestedStop;
    private AudioThread audioThread;
    private Thread encoderThread;

    /// PUBLIC API
    public NatCamAudioEncoder () {
        // The lock is held while the thread starts, so run() can't enter its synchronized block
        // and notify until wait() releases the lock; the constructor returns only after run() has
        // reset the stop and drain state.
        synchronized (readyFence) {
            bufferInfo = new MediaCodec.BufferInfo();
            encoderThread = new Thread(this, "NatCam Audio Encoding Thread");
            encoderThread.start();
            try {
                readyFence.wait();
            } catch (InterruptedException ex) {}
        }
    }

    @Override public void initialize (NatCamRecorder.RecorderConfig config) {
        // The returned info is only tested for null; the codec itself is created by type below.
        MediaCodecInfo codecInfo = getAudioCodec(MIME_TYPE);
        if (codecInfo == null) {
            NatCamUtilities.LogError("Audio encoder was unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,  MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE,     BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        NatCamUtilities.LogVerbose("Preparing audio encoder with format: " + format);
        try { encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ex) {
            NatCamUtilities.LogError("Failed to create audio encoder with error: " + ex.getLocalizedMessage());
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // isInitialized is set before the AudioThread starts, because that thread returns at once
        // if it finds it false; trackIndex stays -1 until drainEncoder sees the output format.
        synchronized (readyFence) {
            trackIndex = -1;
            isInitialized = true;
            readyFence.notifyAll();
            audioThread = new AudioThread();
            audioThread.start();
        }
    }

    /**
     * Requests a stop and waits for the capture thread, then for the encoder thread's final drain,
     * so the codec is not freed under it. A second call, including the one run() makes while
     * stopping, returns at once because requestedStop is already set.
     */
    @Override public void release () {
        synchronized (readyFence) {
            if (!isInitialized || requestedStop) return;
            requestedStop = true;
            readyFence.notifyAll();
        }
        try {
            audioThread.join();
            encoderThread.join();
        } catch (InterruptedException e) {}
        super.release();
    }

    @Override public void run () {
        // Initialize
        synchronized (readyFence) {
            requestedStop = false;
            drainRequests = 0;
            readyFence.notify();
        }
        // Encoder loop
        while (true) {
            boolean localRequestStop, localDrainRequested;
            // Flags are copied under the lock so the codec calls below run without holding
            // readyFence. Each pass consumes one request, so three queued frameAvailable calls
            // give three drain passes.
            synchronized (readyFence) {
                localRequestStop = requestedStop;
                localDrainRequested = drainRequests > 0;
                if (localDrainRequested) drainRequests--;
            }
            // Encode
            if (localRequestStop) {
                // Drains, queues an empty end-of-stream input buffer, which sets reachedEOS, then
                // drains again; with reachedEOS set, the second drain polls until the EOS output
                // buffer is written.
                drainEncoder(false);
                signalEndOfInputStream();
                drainEncoder(false);
                release();
                break;
            }
            // With no request pending the thread sleeps until notified; an interrupt ends the loop
            // without the end-of-stream drain.
            if (localDrainRequested) drainEncoder(false);
            else {
                synchronized (readyFence) {
                    try {
                        readyFence.wait();
                    } catch (InterruptedException ex) {
                        break;
                    }
                }
            }
        }
        // Both loop exits reach this, so isRunning then reports false and frameAvailable ignores
        // further calls.
        synchronized (readyFence) {
            requestedStop = true;
            isInitialized = false;
        }
    }

    /**
     * The timestamp is ignored; each call adds one drain request, and calls before initialize or
     * after a stop request are dropped.
     */
    @Override public void frameAvailable (long timestampNS) {
        synchronized (readyFence) {
            if (!isInitialized || requestedStop) return;
            drainRequests++;
            readyFence.notifyAll();
        }
    }

    /**
     * Returns the first encoder in MediaCodecList order listing mimeType, compared
     * case-insensitively, or null.
     */
    private static MediaCodecInfo getAudioCodec (String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) continue;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++)
                if (types[j].equalsIgnoreCase(mimeType)) return codecInfo;
        }
        return null;
    }

    /// AUDIO THREAD
    private class AudioThread extends Thread {

        public void run () {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Prepare audio recorder
                int minBufferSize = AudioRecord.getMinBufferSize(
                        NatCamAudioEncoder.SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                );
                int bufferSize = NatCamAudioEncoder.SAMPLES_PER_FRAME * NatCamAudioEncoder.FRAMES_PER_BUFFER;
                // If 1024 × 25 = 25600 bytes is below the device minimum, rounds the minimum up to
                // a multiple of 1024 and doubles it; a minimum of 30000 gives (29 + 1) × 1024 × 2
                // = 61440 bytes.
                if (bufferSize < minBufferSize) bufferSize = ((minBufferSize / NatCamAudioEncoder.SAMPLES_PER_FRAME) + 1) * NatCamAudioEncoder.SAMPLES_PER_FRAME * 2;
                AudioRecord audioRecord = null;
                // A constructor exception or an uninitialized state both move on to the next
                // source; if all fail, an error is logged and nothing is recorded.
                for (final int source : NatCamAudioEncoder.AUDIO_SOURCES) {
                    try {
                        audioRecord = new AudioRecord(source,
                                NatCamAudioEncoder.SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize
                        );
                        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                            audioRecord = null;
                    } catch (final Exception ex) { audioRecord = null; }
                    // Record
                    if (audioRecord != null) break;
                }
                if (audioRecord == null) {
                    NatCamUtilities.LogError("Failed to start audio encoder");
                    return;
                }
                try {
                    if (!isInitialized) return;
                    NatCamUtilities.LogVerbose("Audio encoder started recording");
                    // AudioRecord.read with a ByteBuffer counts bytes, so each read fills at most
                    // 1024 bytes, which is 512 mono 16-bit samples.
                    ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
                    int readBytes;
                    audioRecord.startRecording();
                    try {
                        while (isInitialized && !requestedStop && !reachedEOS) {
                            // Recording
                            buf.clear();
                            readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME);// blocks until sufficient audio
                            if (readBytes > 0) {
                                // Position then flip leave position 0 and limit readBytes, so
                                // encodeData copies exactly the bytes just read.
                                buf.position(readBytes);
                                buf.flip();
                                // encodeData may block in 10 ms steps until the codec frees an
                                // input buffer; frameAvailable then asks the encoder thread to
                                // drain the resulting output.
                                encodeData(buf, readBytes, getTimestamp());// Allows for waiting inside
                                frameAvailable(0);// Process the encoder output
                            }
                        }
                        // release and finish
                        frameAvailable(0);
                    } finally {
                        audioRecord.stop();
                    }
                } finally {
                    // Runs even on the early return above, which happens before recording starts.
                    audioRecord.release();
                }
            } catch (Exception ex) {
                NatCamUtilities.LogError("Audio encoder thread encountered exception: " + ex.getLocalizedMessage());
            }
        }
    }
}
