package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, the host program that loads this plug-in.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
