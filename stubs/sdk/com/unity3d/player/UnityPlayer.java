package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer: the engine is not rebuilt here. On a device the engine sets
 * currentActivity to the game's activity; here the caller does.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
