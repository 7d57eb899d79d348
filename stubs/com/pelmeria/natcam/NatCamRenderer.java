package com.pelmeria.natcam;

import android.opengl.GLES20;

/**
 * Stand-in for the base camera plug-in's preview renderer (outside code that can't be had here).
 * It owns the camera texture and the readable preview buffer, made on the host's render thread.
 */
public final class NatCamRenderer {

    /// PRIVATE MEMBERS
    private final int width, height;
    private final int cameraTexture, fastReadBuffer;
    private NatCamRenderDispatch.RenderDelegate updateCallback;

    NatCamRenderer (int width, int height) {
        this.width = width;
        this.height = height;
        final int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        cameraTexture = names[0];
        GLES20.glGenFramebuffers(1, names, 0);
        fastReadBuffer = names[0];
    }

    /// PUBLIC API
    public int getWidth () {
        return width;
    }

    public int getHeight () {
        return height;
    }

    public int getCameraTexture () {
        return cameraTexture;
    }

    public long getFastReadContext () {
        return fastReadBuffer;
    }

    public void setUpdateCallback (NatCamRenderDispatch.RenderDelegate callback) {
        updateCallback = callback;
    }

    /// INTERNAL API
    void update () {
        if (updateCallback != null) updateCallback.Invoke();
    }
}
