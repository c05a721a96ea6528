package com.mbridge.msdk.mbbid.out;

/**
 * Stand-in for the Mintegral ad SDK's banner bid request: the banner's ids and size.
 */
public class BannerBidRequestParams {
    final String unitId;

    public BannerBidRequestParams(String placementId, String unitId, int width, int height) {
        this.unitId = unitId;
    }
}
