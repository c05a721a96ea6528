package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK's reward of a closed ad, which the close callbacks receive.
 */
public class RewardInfo {
    private final boolean completeView;

    public RewardInfo(boolean completeView) {
        this.completeView = completeView;
    }

    /** Whether the ad was watched to the end, which earns the reward. */
    public boolean isCompleteView() {
        return completeView;
    }
}
