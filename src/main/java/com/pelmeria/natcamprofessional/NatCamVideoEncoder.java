package com.pelmeria.natcamprofessional;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.pelmeria.natcam.NatCamUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * H.264 encoder fed through its input surface. The host's render thread draws the camera texture
 * into the surface, while this Runnable's own thread drains codec output whenever frameAvailable
 * asks.
 */
public class NatCamVideoEncoder extends NatCamEncoder {

    /// PRIVATE MEMBERS
    private static final String MIME_TYPE = "video/avc";
    /**
     * Seconds between I-frames.
     */
    private static final int IFRAME_INTERVAL = 1;
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main () {\n" +
            "    vTexCoord = aPosition * 0.5 + 0.5;\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main () {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * A triangle strip over the whole frame.
     */
    private static final float[] QUAD = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

    /**
     * Counts pending drain requests. Each encoder-loop pass consumes at most one.
     */
    private int drainRequests;
    private boolean requestedStop;
    private final Thread encoderThread;
    private int width, height, cameraTexture, program, positionHandle;
    private FloatBuffer quad;
    private Surface inputSurface;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    /**
     * The host's EGL state, saved while the encoder's surface is current.
     */
    private EGLDisplay hostDisplay;
    private EGLContext hostContext;
    private EGLSurface hostDrawSurface, hostReadSurface;

    /// PUBLIC API
    public NatCamVideoEncoder () {
        // As in the audio encoder, the lock is held while the thread starts, so its wakeup cannot
        // be missed.
        synchronized (readyFence) {
            bufferInfo = new MediaCodec.BufferInfo();
            encoderThread = new Thread(this, "NatCam Video Encoding Thread");
            encoderThread.start();
            try {
                readyFence.wait();
            } catch (InterruptedException ex) {}
        }
    }

    /**
     * Runs on the host's render thread. On failure this returns with isInitialized still false.
     */
    @Override public void initialize (NatCamRecorder.RecorderConfig config) {
        width = config.width;
        height = config.height;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,     MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE,         config.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE,       config.framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        NatCamUtilities.LogVerbose("Preparing video encoder with format: " + format);
        try { encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ex) {
            NatCamUtilities.LogError("Failed to create video encoder with error: " + ex.getLocalizedMessage());
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created between configure and start
        inputSurface = encoder.createInputSurface();
        encoder.start();
        initializeEGL();
        synchronized (readyFence) {
            trackIndex = -1;
            isInitialized = true;
            readyFence.notifyAll();
        }
    }

    public void setCameraTexture (int cameraTexture) {
        this.cameraTexture = cameraTexture;
    }

    /**
     * Runs on the host's render thread. Draws the camera texture into the input surface, stamped
     * with the preview timestamp, then asks the encoder thread to drain.
     */
    @Override public void frameAvailable (long timestampNS) {
        synchronized (readyFence) {
            if (!isInitialized || requestedStop) return;
        }
        makeCurrent();
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNS);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        restoreHost();
        synchronized (readyFence) {
            drainRequests++;
            readyFence.notifyAll();
        }
    }

    /**
     * Requests a stop and waits for the encoder thread's final drain, so every frame reaches the
     * muxer before the codec is freed.
     */
    @Override public void release () {
        synchronized (readyFence) {
            if (!isInitialized || requestedStop) return;
            requestedStop = true;
            readyFence.notifyAll();
        }
        try {
            encoderThread.join();
        } catch (InterruptedException ex) {}
        makeCurrent();
        GLES20.glDeleteProgram(program);
        restoreHost();
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        inputSurface.release();
        super.release();
    }

    /**
     * Encoder thread. It sleeps on readyFence and drains codec output once per request until a
     * stop is requested, then signals end of stream and drains to it.
     */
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
            synchronized (readyFence) {
                localRequestStop = requestedStop;
                localDrainRequested = drainRequests > 0;
                if (localDrainRequested) drainRequests--;
            }
            if (localRequestStop) {
                drainEncoder(true);
                break;
            }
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
        synchronized (readyFence) {
            requestedStop = true;
            isInitialized = false;
        }
    }

    /// EGL
    private void initializeEGL () {
        // The encoder's context shares textures with the host's current one
        final EGLContext sharedContext = EGL14.eglGetCurrentContext();
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        final int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, new int[1], 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[] { EGL14.EGL_NONE }, 0);
        // Build the program in the encoder's context
        makeCurrent();
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        restoreHost();
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    private void makeCurrent () {
        hostDisplay = EGL14.eglGetCurrentDisplay();
        hostContext = EGL14.eglGetCurrentContext();
        hostDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        hostReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    private void restoreHost () {
        EGL14.eglMakeCurrent(hostDisplay, hostDrawSurface, hostReadSurface, hostContext);
    }

    private static int loadShader (int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
