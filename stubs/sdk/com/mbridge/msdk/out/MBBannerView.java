package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.mbridge.msdk.mbbid.out.BidManager;

/**
 * Stand-in for the Mintegral ad SDK's banner: a plain coloured view in place of the ad. A token
 * won by a bid for its unit loads, any other fails; a tap on it is a click, and its close button,
 * there when allowed, closes it. Callbacks come at once on the calling thread.
 */
public class MBBannerView extends FrameLayout {
    private final MBridgeIds ids = new MBridgeIds();
    private final Button closeButton;
    private String unitId;
    private volatile BannerAdListener listener;

    public MBBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setOnClickListener(v -> {
            BannerAdListener l = listener;
            if (l != null) {
                l.onClick(ids);
            }
        });
        closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(v -> {
            BannerAdListener l = listener;
            if (l != null) {
                l.onCloseBanner(ids);
            }
        });
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.unitId = unitId;
    }

    public void setAllowShowCloseBtn(boolean allow) {
        removeView(closeButton);
        if (allow) {
            addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String token) {
        BannerAdListener l = listener;
        if (l == null) {
            return; // released
        }
        if (BidManager.isIssuedFor(token, unitId)) {
            l.onLoadSuccessed(ids);
        } else {
            l.onLoadFailed(ids, "no bid of unit " + unitId + " won the token " + token);
        }
    }

    /** Nothing refreshes by itself here, so there is nothing to pause or resume. */
    public void onPause() {
    }

    public void onResume() {
    }

    /** A released banner loads no more and calls back no more. */
    public void release() {
        listener = null;
    }
}
