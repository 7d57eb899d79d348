package com.pelmeria.natcam;

/**
 * Stand-in for the base camera plug-in that this plug-in extends (outside code that can't be had
 * here). The host opens the preview with OpenPreview on its render thread, then calls
 * NatCamRenderDispatch.OnRender once per rendered frame.
 */
public final class NatCam {

    /// STATIC MEMBERS
    private static NatCamRenderer renderer;
    private static NatCamCamera camera;
    private static NatCamRenderDispatch.RenderDelegate frameCallback;
    private static long previewTimestamp;

    /// STATIC API
    public static void OpenPreview (int width, int height, int framerate) {
        renderer = new NatCamRenderer(width, height);
        camera = new NatCamCamera(framerate);
    }

    public static NatCamRenderer getRenderer () {
        return renderer;
    }

    public static NatCamCamera getCamera () {
        return camera;
    }

    public static void setFrameCallback (NatCamRenderDispatch.RenderDelegate callback) {
        frameCallback = callback;
    }

    /**
     * Nanoseconds of the current preview frame, on the System.nanoTime clock.
     */
    public static long getPreviewTimestamp () {
        return previewTimestamp;
    }

    /// INTERNAL API
    static void onPreviewFrame () {
        // The timestamp is set first, then the renderer updates, then the frame callback runs
        previewTimestamp = System.nanoTime();
        renderer.update();
        if (frameCallback != null) frameCallback.Invoke();
    }
}
