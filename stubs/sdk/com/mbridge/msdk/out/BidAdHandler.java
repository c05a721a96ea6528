package com.mbridge.msdk.out;

import com.mbridge.msdk.mbbid.out.BidManager;

/**
 * Part of the stand-in for the Mintegral ad SDK, not a class of the SDK: what its full-screen
 * bid handlers share. A token won by a bid for the handler's unit loads an ad, any other fails; a
 * loaded ad can be shown once. Callbacks come at once on the calling thread.
 */
public abstract class BidAdHandler {
    protected final MBridgeIds ids = new MBridgeIds();
    private final String unitId;
    private volatile boolean ready;
    private volatile String requestId = "";

    protected BidAdHandler(String unitId) {
        this.unitId = unitId;
    }

    /** No video plays here, so muting changes nothing. */
    public void playVideoMute(int mute) {
    }

    public void loadFromBid(String token) {
        requestId = token;
        ready = BidManager.isIssuedFor(token, unitId);
        if (ready) {
            loaded();
        } else {
            loadFailed("no bid of unit " + unitId + " won the token " + token);
        }
    }

    public boolean isBidReady() {
        return ready;
    }

    /** Shows the ad, plays it to the end and closes it; a close may load the next ad. */
    public void showFromBid() {
        if (!ready) {
            showFailed("no ad is loaded");
            return;
        }
        ready = false;
        shown(new RewardInfo(true));
    }

    public String getRequestId() {
        return requestId;
    }

    protected abstract void loaded();

    protected abstract void loadFailed(String errorMsg);

    protected abstract void shown(RewardInfo rewardInfo);

    protected abstract void showFailed(String errorMsg);
}
