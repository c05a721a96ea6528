package com.mbridge.msdk.out;

/**
 * Stand-in for the Mintegral ad SDK's reward of a closed ad, which the close callbacks receive.
 */
public class RewardInfo {
}
