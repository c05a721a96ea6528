package com.mbridge.msdk;

/**
 * Stand-in for the Mintegral ad SDK's constants: only the debug flag.
 */
public class MBridgeConstans {
    public static boolean DEBUG = false;
}
