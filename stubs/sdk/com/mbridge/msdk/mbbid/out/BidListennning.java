package com.mbridge.msdk.mbbid.out;

/**
 * Stand-in for the Mintegral ad SDK's bid callbacks.
 */
public interface BidListennning {
    void onFailed(String msg);

    void onSuccessed(BidResponsed bidResponsed);
}
