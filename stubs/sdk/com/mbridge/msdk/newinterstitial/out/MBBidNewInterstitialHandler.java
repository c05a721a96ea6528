package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

import com.mbridge.msdk.out.BidAdHandler;
import com.mbridge.msdk.out.RewardInfo;

/**
 * Stand-in for the Mintegral ad SDK's interstitial, loaded from a bid token.
 */
public class MBBidNewInterstitialHandler extends BidAdHandler {
    private NewInterstitialListener listener;

    /**
     * This ignores the context and the placement id and passes only the unit id on to
     * BidAdHandler.
     */
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    protected void loaded() {
        listener.onLoadCampaignSuccess(ids);
        listener.onResourceLoadSuccess(ids);
    }

    @Override
    protected void loadFailed(String errorMsg) {
        listener.onResourceLoadFail(ids, errorMsg);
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
