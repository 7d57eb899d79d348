package com.pelmeria.natcam;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the base camera plug-in's render dispatch (outside code that can't be had here).
 * Delegates dispatched from any thread run on the host's render thread, when the host calls
 * OnRender once per rendered frame.
 */
public final class NatCamRenderDispatch {

    /// STATIC MEMBERS
    private static final Queue<RenderDelegate> delegates = new ConcurrentLinkedQueue<>();

    /// STATIC API
    public static void Dispatch (RenderDelegate delegate) {
        delegates.add(delegate);
    }

    /**
     * Called by the host on its render thread once per rendered frame. Runs the queued delegates
     * in order, then brings the next preview frame.
     */
    public static void OnRender () {
        RenderDelegate delegate;
        while ((delegate = delegates.poll()) != null) delegate.Invoke();
        if (NatCam.getCamera() != null) NatCam.onPreviewFrame();
    }

    /// RENDER DELEGATE
    public interface RenderDelegate {
        void Invoke ();
    }
}
