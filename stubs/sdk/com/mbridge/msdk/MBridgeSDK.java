package com.mbridge.msdk;

import android.content.Context;

import com.mbridge.msdk.out.SDKInitStatusListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Mintegral ad SDK's entry point. Init succeeds when both the app id and the
 * app key are given, and calls back at once on the calling thread.
 */
public class MBridgeSDK {
    private static final String APP_ID = "appId";
    private static final String APP_KEY = "appKey";

    private volatile boolean initialized;

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put(APP_ID, appId);
        map.put(APP_KEY, appKey);
        return map;
    }

    public void init(Map<String, String> map, Context context, SDKInitStatusListener listener) {
        String appId = map.get(APP_ID);
        String appKey = map.get(APP_KEY);
        if (appId == null || appId.isEmpty()) {
            listener.onInitFail("the app id is empty");
        } else if (appKey == null || appKey.isEmpty()) {
            listener.onInitFail("the app key is empty");
        } else {
            initialized = true;
            listener.onInitSuccess();
        }
    }

    /** Whether init has succeeded; bids fail until it has. */
    public boolean isInitialized() {
        return initialized;
    }
}
