/*
 * Shared MediaCodec plumbing for the recorder's encoders: encodeData pushes raw input into the
 * codec, and drainEncoder pulls encoded output and hands it to the NatCamRecorder, which assigns
 * the track and writes samples. Subclasses create encoder and bufferInfo and call setRecorder
 * before any drain. readyFence is the monitor guarding isInitialized and the subclasses' thread
 * handshakes. reachedEOS links both sides: once the end-of-stream buffer is queued, drainEncoder
 * waits for the matching output instead of stopping at a timeout.
 */
package com.pelmeria.natcamprofessional;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelmeria.natcam.NatCamUtilities;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public abstract class NatCamEncoder implements Runnable {

    /// PRIVATE MEMBERS
    private long prevTimestamp = 0;
    /**
     * 10 ms, the timeout for every input and output dequeue.
     */
    private final int TIMEOUT_USEC = 10000;

    protected MediaCodec encoder;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;
    protected boolean reachedEOS;

    protected boolean isInitialized;
    protected Object readyFence = new Object();
    /**
     * Held weakly; drainEncoder uses the referent directly, so setRecorder must have been called
     * before any drain.
     */
    protected WeakReference<NatCamRecorder> weakRecorder;

    /// PUBLIC API
    public void release () {
        NatCamUtilities.LogVerbose("Releasing encoder");
        // The codec is cleared after release, so a repeated call only logs and resets
        // isInitialized.
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        isInitialized = false;
    }

    public void setRecorder (NatCamRecorder recorder) {
        weakRecorder = new WeakReference<>(recorder);
    }

    abstract public void initialize (NatCamRecorder.RecorderConfig config);

    public boolean isRunning () {
        synchronized (readyFence) {
            return isInitialized;
        }
    }

    abstract public void frameAvailable (long timestampNS);

    /// PROTECTED API
    protected void encodeData (ByteBuffer data, int numBytes, long presentationTimeUs) {
        if (!isInitialized) return;
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        int inputBufferIndex;
        // Retries in 10 ms slices until the codec frees an input buffer, returning without queuing
        // if the encoder stops meanwhile.
        do {
            if (!isInitialized) return;
            inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);
        } while (inputBufferIndex < 0);
        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
        inputBuffer.clear();
        // A null data buffer copies nothing, which signalEndOfInputStream relies on to queue an
        // empty buffer.
        if (data != null) inputBuffer.put(data);
        if (numBytes <= 0) {// Hit end of input stream
            reachedEOS = true;
            encoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else encoder.queueInputBuffer(inputBufferIndex, 0, numBytes, presentationTimeUs, 0);
    }

    /**
     * With endOfStream false, this returns after the first 10 ms without output, unless an EOS input
     * buffer has been queued. With true, or after that, it keeps polling until a buffer carries the
     * EOS flag.
     */
    protected void drainEncoder (boolean endOfStream) {
        if (endOfStream) encoder.signalEndOfInputStream();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        final NatCamRecorder recorder = weakRecorder.get();
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream && !reachedEOS) break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                encoderOutputBuffers = encoder.getOutputBuffers();
            else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = encoder.getOutputFormat();
                // Registers the codec's output format as a muxer track; the recorder may start the
                // muxer during this call.
                trackIndex = recorder.addTrack(newFormat);
            } else if (encoderStatus < 0) {} else {// Handle generic stuff
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    NatCamUtilities.LogError("Encoder received null output buffer");
                    break;
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    bufferInfo.size = 0;// The codec config data was pulled out and fed to the muxer when we got the INFO_OUTPUT_FORMAT_CHANGED message. Ignore it.
                if (bufferInfo.size != 0) {
                    // Restricts the buffer to the encoded sample so the muxer reads exactly
                    // bufferInfo.size bytes from the offset.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    recorder.writeSampleData(trackIndex, encodedData, bufferInfo);
                }
                // Every dequeued output buffer is handed back to the codec, whether or not its
                // data was written.
                encoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;// reached end of stream
            }
        }
    }

    protected void signalEndOfInputStream () {
        NatCamUtilities.LogVerbose("Sending EOS to encoder");
        encodeData(null, 0, getTimestamp());
    }

    protected long getTimestamp () {
        // Microseconds from System.nanoTime, the unit MediaCodec presentation times use; when the
        // result is below prevTimestamp the expression evaluates to prevTimestamp itself.
        final long result = System.nanoTime() / 1000L;
        // Clamp so the presentation time stamp never goes below the previous one
        return (result < prevTimestamp) ? result + (prevTimestamp - result) : result;
    }
}
