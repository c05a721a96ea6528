package com.mbridge.msdk.mbbid.out;

import com.mbridge.msdk.out.MBridgeSDKFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Mintegral ad SDK's bidding for one ad unit. A bid fails until the SDK's init
 * has succeeded; after it, each bid wins a fresh token for the unit. Callbacks come at once on the
 * calling thread.
 */
public class BidManager {
    private static final Map<String, String> UNIT_OF_TOKEN = new ConcurrentHashMap<>();

    private final String unitId;
    private BidListennning listener;

    public BidManager(String placementId, String unitId) {
        this.unitId = unitId;
    }

    public BidManager(BannerBidRequestParams params) {
        this.unitId = params.unitId;
    }

    public void setBidListener(BidListennning listener) {
        this.listener = listener;
    }

    public void bid() {
        if (!MBridgeSDKFactory.getMBridgeSDK().isInitialized()) {
            listener.onFailed("the SDK is not initialized");
            return;
        }
        String token = unitId + "-" + UUID.randomUUID();
        UNIT_OF_TOKEN.put(token, unitId);
        listener.onSuccessed(new BidResponsed(token));
    }

    /** Whether the token was won by a bid for that unit; the ad views load only such tokens. */
    public static boolean isIssuedFor(String token, String unitId) {
        return token != null && unitId.equals(UNIT_OF_TOKEN.get(token));
    }
}
