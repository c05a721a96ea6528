/*
 * Ignores context and placement id, unlike the SDK; showing fires show, complete and close at
 * once, synchronously.
 */
package com.mbridge.msdk.out;

import android.content.Context;

/**
 * Stand-in for the Mintegral ad SDK's rewarded video, loaded from a bid token.
 */
public class MBBidRewardVideoHandler extends BidAdHandler {
    private RewardVideoListener listener;

    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
        super(unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loaded() {
        listener.onLoadSuccess(ids);
        listener.onVideoLoadSuccess(ids);
    }

    @Override
    protected void loadFailed(String errorMsg) {
        listener.onVideoLoadFail(ids, errorMsg);
    }

    @Override
    protected void shown(RewardInfo rewardInfo) {
        listener.onAdShow(ids);
        listener.onVideoComplete(ids);
        listener.onAdClose(ids, rewardInfo);
    }

    @Override
    protected void showFailed(String errorMsg) {
        listener.onShowFail(ids, errorMsg);
    }
}
