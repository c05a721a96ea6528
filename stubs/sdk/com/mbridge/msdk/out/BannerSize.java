package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK's banner size: a type and a size in pixels. The stand-in
 * banner takes its size from its layout params instead.
 */
public class BannerSize {
    public BannerSize(int type, int width, int height) {
    }
}
