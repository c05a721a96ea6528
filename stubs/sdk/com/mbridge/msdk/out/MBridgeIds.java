package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK's ids of an ad, which each callback receives.
 */
public class MBridgeIds {
}
