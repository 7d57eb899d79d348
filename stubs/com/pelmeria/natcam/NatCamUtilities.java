package com.pelmeria.natcam;

import android.util.Log;

/**
 * Stand-in for the base camera plug-in's utilities (outside code that can't be had here). Both
 * levels write through android.util.Log under one tag.
 */
public final class NatCamUtilities {

    /// STATIC MEMBERS
    private static final String TAG = "NatCam";

    /// STATIC API
    public static void LogVerbose (String log) {
        Log.v(TAG, log);
    }

    public static void LogError (String log) {
        Log.e(TAG, log);
    }
}
