package com.pelmeria.natcam;

/**
 * Stand-in for the device camera behind the base camera plug-in (a device can't be had here):
 * every rendered frame brings one preview frame.
 */
public final class NatCamCamera {

    /// PRIVATE MEMBERS
    private final int framerate;

    NatCamCamera (int framerate) {
        this.framerate = framerate;
    }

    /// PUBLIC API
    public int getFramerate () {
        return framerate;
    }
}
