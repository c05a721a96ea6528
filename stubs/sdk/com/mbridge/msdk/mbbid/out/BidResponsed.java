package com.mbridge.msdk.mbbid.out;

/**
 * Stand-in for the Mintegral ad SDK's answer to a won bid: the token that loads the ad.
 */
public class BidResponsed {
    private final String bidToken;

    BidResponsed(String bidToken) {
        this.bidToken = bidToken;
    }

    public String getBidToken() {
        return bidToken;
    }
}
