/*
 * Relays Mintegral rewarded-video SDK callbacks to the shared Mintegral module. Every callback
 * logs, and load and show outcomes go to the module's advertisement listener as "Rewarded" plus a
 * status string. Load and show failures hand off to the module's delayed reload, while a close
 * reloads at once.
 */
package com.telneza.advertisement;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;

class MintegralRewardVideoListener implements RewardVideoListener {
   /**
    * Module whose log, listener, bid handler and retry field every callback uses.
    */
   final Mintegral mintegral;
   MintegralRewardVideoListener(Mintegral MintegralModule){
       mintegral = MintegralModule;
   }
    @Override
    public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
        // Also logs the request id from the module's bid handler, so that handler must already be
        // set when this fires.
        mintegral.log("onRewardedVideoLoadSuccess"+mintegral.mbBidRewardVideoHandler.getRequestId());
    }

    @Override
    public void onLoadSuccess(MBridgeIds mBridgeIds) {
        mintegral.log("onRewardedLoadSuccess");
        mintegral.myOnAdvertisementListener.OnAdvertisementLoad("Rewarded","Success");
        // Only a successful load sets _delayRetryRewarded back to 1.
        mintegral._delayRetryRewarded = 1;
    }

    @Override
    public void onVideoLoadFail(MBridgeIds mBridgeIds, String s) {
        mintegral.log("onRewardedVideoLoadFail");
        mintegral.myOnAdvertisementListener.OnAdvertisementLoad("Rewarded","Fail");
        // Unlike a successful load, this leaves _delayRetryRewarded unchanged.
        mintegral.DelayLoadRewarded();
    }

    @Override
    public void onAdShow(MBridgeIds mBridgeIds) {
        mintegral.log("onRewardedShow");
        mintegral.myOnAdvertisementListener.OnAdvertisementShow("Rewarded","Opening");
    }




    @Override
    public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
        mintegral.log("onRewardedClose");
        if (rewardInfo.isCompleteView())
            mintegral.myOnAdvertisementListener.OnAdvertisementShow("Rewarded","Reward");
        // Closing reports "Reward" only for a video watched to the end, and at once loads the next
        // ad, so one is ready for the following show.
        mintegral.LoadRewarded();
    }

    @Override
    public void onShowFail(MBridgeIds mBridgeIds, String s) {
        mintegral.log("onRewardedShowFail");
        mintegral.myOnAdvertisementListener.OnAdvertisementShow("Rewarded","Fail");
        // A failed show is handled like a failed load: a delayed reload rather than an immediate
        // one.
        mintegral.DelayLoadRewarded();
    }

    @Override
    public void onVideoAdClicked(MBridgeIds mBridgeIds) {
        mintegral.log("onRewardedClicked");
    }

    @Override
    public void onVideoComplete(MBridgeIds mBridgeIds) {
        mintegral.log("onRewardedComplete");
        // Sent when playback ends, separate from the "Reward" sent at close, so a finished video
        // reports both.
        mintegral.myOnAdvertisementListener.OnAdvertisementShow("Rewarded","Complete");
    }

    @Override
    public void onEndcardShow(MBridgeIds mBridgeIds) {
        mintegral.log("onRewardedEndcardShow");
    }
}
