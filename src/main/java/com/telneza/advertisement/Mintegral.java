/*
 * Wraps the MBridge SDK to serve banner, interstitial and rewarded video ads to a Unity game
 * through one shared instance. Each format follows the same bidding path: a BidManager bids, its
 * success callback yields a token, the format's handler or view loads from that token, and the
 * load listener reports to the static OnAdvertisementListener as a type and a result string. Bid
 * failures, and banner and interstitial load failures, schedule a retry on a one-shot Timer whose
 * delay grows by half each time up to a cap. A loaded banner schedules its own refresh. The bid
 * tokens, retry delays and context are shared by all these paths, and all three formats are built
 * only once SDK init reports success.
 */
package com.telneza.advertisement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mbridge.msdk.MBridgeConstans;
import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.BannerSize;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBBidRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.SDKInitStatusListener;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Mintegral extends Activity {
    public static final String Tag = "MintegralSDK";
    /**
     * Gates log; while it is false, every log call prints nothing.
     */
    private static final boolean IS_DEBUG = false;

    private static final String AppId = "YOUR_APP_ID";
    private static final String AppKey = "YOUR_APP_KEY";

    private static final String interstitialplacementId = "1174100";
    private static final String InterstitialUnitId = "2887816";
    private static final String rewardedplacementId = "1174104";
    private static final String RewardedUnitId = "2887820";
    private static final String bannerplacementId = "1174110";
    private static final String BannerUnitId = "2887828";


    /**
     * Latest bid token per format; an empty string means no usable token, and each stays null
     * until the SDK init success callback sets it to empty.
     */
    private static String mBannerBidToken;

    /**
     * Each BidManager is built once with its listener and then reused, so later loads only call
     * bid() again.
     */
    BidManager mBidManagerBanner;
    BidManager mBidManagerInterstitial;

    BidManager mBidManagerRewarded;


    private static String mRewardedBidToken;
    private static String mInterstitialBidToken;
    /**
     * The single banner view; the lifecycle methods below forward pause, resume and destroy to it
     * when it exists.
     */
    private MBBannerView mbBannerView;
    public static boolean initStatus = false;
    /**
     * Banner size in pixels, truncated from the floats given to init; used for the view, its
     * layout params and the banner bid request.
     */
    int width;
    int height;
    /**
     * Eager singleton built with new when the class loads; getInstance and the builder-style
     * setters return it.
     */
    private static final Mintegral mMintegral = new Mintegral();
    boolean Mute;
    boolean isIpad = true;
    boolean preloadInterstitial;
    /**
     * Seconds between banner refreshes once a banner has loaded; init overwrites this default of
     * 45.
     */
    int refreshtime = 45;
    static OnAdvertisementListener myOnAdvertisementListener;

    private static final String REWARDED = "Rewarded";
    private static final String BANNER = "Banner";
    private static final String INTER = "Interstitial";

    Context context;
    MBBidNewInterstitialHandler mbBidNewInterstitialHandler;
    MBBidRewardVideoHandler mbBidRewardVideoHandler;

    @Override
    protected void onPause() {
        super.onPause();
        if (mbBannerView != null)
            mbBannerView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mbBannerView != null)
            mbBannerView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mbBannerView != null) {
            this.mbBannerView.release();
        }
    }


    /**
     * The listener set with setOnAdvertisementListener stays. Callbacks call it without a null
     * check, so set it before any ad event can arrive.
     */
    public static Mintegral getInstance() {
        return mMintegral;
    }


    private static void clearListener() {
        myOnAdvertisementListener = null;
    }

    /**
     * Receives events as a format name (Banner, Interstitial or Rewarded) and a result such as
     * Success, Fail, BidFail, Opening, Complete or Hide.
     */
    public interface OnAdvertisementListener {
        void OnAdvertisementLoad(String type, String result);

        void OnAdvertisementShow(String type, String result);
    }

    /**
     * Stores every option before starting the SDK, so the success callback sees the current
     * values.
     */
    public Mintegral init(Activity activity, boolean preloadInterstitial, boolean mute, boolean isTablet, int refreshTime, float w, float h, PluginCallback callback) {
        this.Mute = mute;
        isIpad = isTablet;
        log(isTablet ? "true" : "false");
        this.width = (int) w;
        this.height = (int) h;
        context = activity.getApplicationContext();
        this.preloadInterstitial = preloadInterstitial;
        this.refreshtime = refreshTime;
        final MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        Map<String, String> sdkInitMap = sdk.getMBConfigurationMap(AppId, AppKey);
        sdk.init(sdkInitMap, context, new SDKInitStatusListener() {
            @Override
            public void onInitSuccess() {
                mBannerBidToken = "";
                mRewardedBidToken = "";
                mInterstitialBidToken = "";
                // The three formats are set up only after the SDK reports success. InitBanner uses
                // width and height, which must already be assigned above.
                InitInterstitial(context);
                InitRewarded(context);
                InitBanner(context);
                initStatus = true;
                MBridgeConstans.DEBUG = true;
                log("onInitSuccess");
            }

            @Override
            public void onInitFail(String errorMsg) {
                log("errorMsg: " + errorMsg);
                initStatus = false;
            }
        });
        // The result reflects initStatus when this line runs, and initStatus is set only inside
        // the callback, so a null here does not by itself mean init failed.
        return initStatus ? mMintegral : null;
    }

    ////////////////Banner/////////////////////////////////////////////////////////
    float _delayRetryInter = 1;
    /**
     * Retry delays in seconds, one per format, each starting at 1 and multiplied by 1.5 after
     * failures.
     */
    float _delayRetryRewarded = 1;
    float _delayRetryBanner = 1;


    /**
     * Starts a banner bid, building the manager and its listener only on the first call. A failed
     * bid reports BidFail and lengthens the delay before retrying: 1 becomes 1.5, then 2.25, and
     * so on, multiplied only while under 60, so it tops out at about 86.5 seconds (57.67 times
     * 1.5).
     */
    public void InitBannerBidManager(Context context) {
        if (mBidManagerBanner != null) {
            mBidManagerBanner.bid();
            return;
        }
        // banner bidRequestParams 参数
        BannerBidRequestParams bannerBidRequestParams = new BannerBidRequestParams(bannerplacementId, BannerUnitId, width, height);
        mBidManagerBanner = new BidManager(bannerBidRequestParams);
        mBidManagerBanner.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("bid Banner failed : " + msg);
                myOnAdvertisementListener.OnAdvertisementLoad(BANNER, "BidFail");

                // The bid failure and the view's load failure share this delay, so either kind of
                // failure lengthens the next wait.
                if (_delayRetryBanner < 60.0f) {
                    _delayRetryBanner *= 1.5f;
                }
                DelayLoadBanner(_delayRetryBanner);
            }

            @Override
            public void onSuccessed(BidResponsed requestParams) {
                mBannerBidToken = requestParams.getBidToken();
                // An empty token loads nothing and schedules nothing; a later ShowBanner(true)
                // sees the empty token and bids again.
                if (!mBannerBidToken.equals("")) {
                    // requestParams.getBidToken() 此值作为加载广告的入参ad token
                    mbBannerView.loadFromBid(mBannerBidToken);
                    log("show banner success");
                }
            }
        });
        mBidManagerBanner.bid();
    }

    /**
     * Replaces any earlier banner view, sizes it to width by height, and places it in a
     * full-screen RelativeLayout added to Unity's current activity. The listener reports a click
     * as Opening and a close as Complete. Each load result decides the next bid: failure retries
     * after a growing delay, and success resets the delay and schedules a refresh.
     */
    public void InitBanner(Context context) {
        if (this.mbBannerView != null)
            this.mbBannerView.release();
        this.mbBannerView = new MBBannerView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.width, this.height);
        mbBannerView.setLayoutParams(layoutParams);
        //Set the Banner ad
        int viewId = 5;
        mbBannerView.init(new BannerSize(viewId, this.width, this.height), bannerplacementId, BannerUnitId);
        mbBannerView.setAllowShowCloseBtn(true);
        Activity activity = UnityPlayer.currentActivity;
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        // pins the banner to the bottom centre
        relativeLayout.setGravity(Gravity.BOTTOM);
        relativeLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        try {
            // addContentView must run on the UI thread; runOnUiThread runs it at once when already
            // on that thread and posts it otherwise.
            activity.runOnUiThread(() -> {
                activity.addContentView(relativeLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            });
        } catch (Exception ex) {
            log(ex.getMessage());
        }

        relativeLayout.addView(mbBannerView);

        mbBannerView.setBannerAdListener(new BannerAdListener() {
            @Override
            public void onLoadFailed(MBridgeIds ids, String msg) {
                log("OnLoadBannerFailed");
                myOnAdvertisementListener.OnAdvertisementLoad(BANNER, "Fail");
                if (_delayRetryBanner < 60.0f) {
                    _delayRetryBanner *= 1.5f;
                }
                DelayLoadBanner(_delayRetryBanner);
            }

            @Override
            public void onLoadSuccessed(MBridgeIds ids) {
                log("OnLoadBannerSuccessed");
                // After the reset, the next failure starts its backoff from 1.5 again, while
                // DelayLoadBanner(0) waits refreshtime seconds.
                _delayRetryBanner = 1f;
                DelayLoadBanner(0);
            }

            @Override
            public void onLogImpression(MBridgeIds ids) {
                log("OnLogBannerImpression");
            }

            @Override
            public void onClick(MBridgeIds ids) {
                myOnAdvertisementListener.OnAdvertisementShow(BANNER, "Opening");
                log("OnBannerClick");
            }

            @Override
            public void onLeaveApp(MBridgeIds ids) {
                log("OnBannerLeaveApp");
            }

            @Override
            public void showFullScreen(MBridgeIds ids) {
                log("BannerShowFullScreen");
            }

            @Override
            public void closeFullScreen(MBridgeIds ids) {
                log("BannerCloseFullScreen");
            }

            @Override
            public void onCloseBanner(MBridgeIds ids) {
                myOnAdvertisementListener.OnAdvertisementShow(BANNER, "Complete");
                log("onCloseBanner");
            }
        });
    }

    /**
     * Schedules one banner bid after a delay in whole seconds, where 0 means the refresh interval.
     * A fractional delay is truncated, so 2.25 waits 2000 ms and 1.5 waits 1000 ms, while 0 with
     * refreshtime 45 waits 45000 ms.
     */
    public void DelayLoadBanner(float leftTime) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               // Each call makes its own Timer, and cancelling it inside the task
                               // ends that timer's thread after this single run; the bid below
                               // therefore starts on the Timer thread, not the UI thread.
                               timer.cancel();
                               // The token is cleared before each refresh bid. Until the new bid
                               // succeeds, ShowBanner(true) also starts another bid.
                               mBannerBidToken = "";
                               InitBannerBidManager(context);
                           }
                       },
                (leftTime == 0 ? refreshtime : (long) leftTime) * 1000
        );
    }

    /**
     * Needs SDK init to have succeeded first, because mBannerBidToken is null before onInitSuccess
     * and the equals check below would throw.
     */
    public void ShowBanner(boolean show) {
        log("client call show banner " + (show ? "true" : "false"));
        if (show) {
            // An existing view is made visible. Without the view or a token a bid is also started,
            // and the view shows the ad once that load succeeds.
            if (this.mbBannerView != null)
                UnityPlayer.currentActivity.runOnUiThread(() -> mbBannerView.setVisibility(View.VISIBLE));
            // With a view but an empty token, this both shows the current view and starts a fresh
            // bid.
            if (this.mbBannerView == null || mBannerBidToken.equals(""))
                InitBannerBidManager(context);
        } else {
            // Hiding without a view does nothing and sends no Hide event.
            if (this.mbBannerView == null) return;
            UnityPlayer.currentActivity.runOnUiThread(() -> mbBannerView.setVisibility(View.INVISIBLE));
            myOnAdvertisementListener.OnAdvertisementShow(BANNER, "Hide");
        }
    }

    //////////////////Interstitial////////////////////////////////////////////
    public void InitInterstitialBidManager(Context context) {
        if (mBidManagerInterstitial != null) {
            mBidManagerInterstitial.bid();
            return;
        }
        mBidManagerInterstitial = new BidManager(interstitialplacementId, InterstitialUnitId);

        mBidManagerInterstitial.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("bid Interstitial failed : " + msg);
                myOnAdvertisementListener.OnAdvertisementLoad(INTER, "BidFail");
                DelayLoadInterstitial();
            }

            @Override
            public void onSuccessed(BidResponsed requestParams) {
                mInterstitialBidToken = requestParams.getBidToken();
                if (!mInterstitialBidToken.equals("")) {
                    // requestParams.getBidToken() 此值作为加载广告的入参ad token
                    mbBidNewInterstitialHandler.loadFromBid(mInterstitialBidToken);
                }
            }
        });
        mBidManagerInterstitial.bid();

    }

    /**
     * Creates the interstitial handler and its listener, sets mute and starts the first load.
     * Closing an ad or failing to show one starts the next load at once, while a resource load
     * failure waits through DelayLoadInterstitial.
     */
    public void InitInterstitial(Context context) {
        // 初始化Intersitial广告
        mbBidNewInterstitialHandler = new MBBidNewInterstitialHandler(context, interstitialplacementId, InterstitialUnitId);
        // 1. 设置广告加载的监听
        mbBidNewInterstitialHandler.setInterstitialVideoListener(new NewInterstitialListener() {
            @Override
            public void onLoadCampaignSuccess(MBridgeIds mBridgeIds) {
                log("onInterstitialLoadCampaignSuccess");
            }

            @Override
            public void onResourceLoadSuccess(MBridgeIds mBridgeIds) {
                log("onInterstitialResourceLoadSuccess" + mbBidNewInterstitialHandler.getRequestId());
                myOnAdvertisementListener.OnAdvertisementLoad(INTER, "Success");
                // Success resets the backoff, so the next failure waits 1 s again.
                _delayRetryInter = 1f;
            }

            @Override
            public void onResourceLoadFail(MBridgeIds mBridgeIds, String s) {
                log("onInterstitialResourceLoadFail");
                myOnAdvertisementListener.OnAdvertisementLoad(INTER, "Fail");
                DelayLoadInterstitial();
            }

            @Override
            public void onAdShow(MBridgeIds mBridgeIds) {
                log("onInterstitialShow");
                myOnAdvertisementListener.OnAdvertisementShow(INTER, "Opening");
            }

            @Override
            public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                log("onInterstitialClose");
                myOnAdvertisementListener.OnAdvertisementShow(INTER, "Complete");
                LoadInterstitial();
            }

            @Override
            public void onShowFail(MBridgeIds mBridgeIds, String s) {
                log("onInterstitialShowFail");
                myOnAdvertisementListener.OnAdvertisementShow(INTER, "Fail");
                LoadInterstitial();
            }

            @Override
            public void onAdClicked(MBridgeIds mBridgeIds) {
                log("onInterstitialClicked");
            }

            @Override
            public void onVideoComplete(MBridgeIds mBridgeIds) {
                log("onInterstitialComplete");
            }

            @Override
            public void onAdCloseWithNIReward(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                log("onInterstitialCloseWithNIReward");
            }

            @Override
            public void onEndcardShow(MBridgeIds mBridgeIds) {
                log("onInterstitialEndcardShow");
            }
        });
        int play = 0;
        if (Mute) play = 1;
        //1 : mute  0:no mute
        mbBidNewInterstitialHandler.playVideoMute(play);
        LoadInterstitial();
    }

    /**
     * Clears the old token and bids for a new ad; before InitInterstitial has built the handler it
     * does nothing.
     */
    public void LoadInterstitial() {
        mInterstitialBidToken = "";
        if (mbBidNewInterstitialHandler != null)
            InitInterstitialBidManager(context);
    }

    /**
     * Waits the current delay, then grows it and loads. The first retry waits 1000 ms and sets the
     * delay to 1.5, and the next waits 1500 ms. Growth stops once the value reaches 20 or more, so
     * the longest wait is about 25.6 s (1.5 to the seventh is 17.09, times 1.5 is 25.63).
     */
    public void DelayLoadInterstitial() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               timer.cancel();
                               if (_delayRetryInter < 20.0f) {
                                   _delayRetryInter *= 1.5f;
                               }
                               LoadInterstitial();
                           }
                       },
                (long) (_delayRetryInter * 1000)
        );
    }

    /**
     * Shows a ready interstitial and returns true, otherwise returns false. A missing handler is
     * built from the activity's base context, which also replaces the shared context, and its
     * first load starts so a later call can succeed. An existing handler that is not ready starts
     * no new load here.
     */
    public boolean ShowInterstitial(Activity activity) {
        if (mbBidNewInterstitialHandler != null) {
            //check ,only the ad is isReady can invoke show()
            if (mbBidNewInterstitialHandler.isBidReady()) {
                mbBidNewInterstitialHandler.showFromBid();
                return true;
            }
        } else
            InitInterstitial(context = activity.getBaseContext());
        return false;
    }

    /**
     * Reports readiness without starting a load; false while the handler is missing.
     */
    public boolean IsInterstitialLoaded() {
        if (mbBidNewInterstitialHandler != null)
            return mbBidNewInterstitialHandler.isBidReady();
        return false;
    }
    //////////////////Rewarded Ad//////////////////////////////////////////////////////
    public void InitRewardedBidManager(Context context) {
        if (mBidManagerRewarded != null) {
            mBidManagerRewarded.bid();
            return;
        }
        mBidManagerRewarded = new BidManager(rewardedplacementId, RewardedUnitId);

        mBidManagerRewarded.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                log("bid Rewarded failed : " + msg);

                myOnAdvertisementListener.OnAdvertisementLoad(REWARDED, "BidFail");
                DelayLoadRewarded();
            }

            @Override
            public void onSuccessed(BidResponsed requestParams) {
                mRewardedBidToken = requestParams.getBidToken();
                // requestParams.getBidToken() 此值作为加载广告的入参ad token

                mbBidRewardVideoHandler.loadFromBid(mRewardedBidToken);
            }
        });
        mBidManagerRewarded.bid();
    }

    /**
     * Creates the rewarded handler, passes this instance to MintegralRewardVideoListener as its
     * listener, sets mute and starts the first load.
     */
    public void InitRewarded(Context context) {
        // 初始化激励视频广告
        mbBidRewardVideoHandler = new MBBidRewardVideoHandler(context, rewardedplacementId, RewardedUnitId);
        // 1. 设置广告加载的监听
        mbBidRewardVideoHandler.setRewardVideoListener(new MintegralRewardVideoListener(this));
        int play = 0;
        if (Mute) play = 1;
        //1 : mute  0:no mute
        mbBidRewardVideoHandler.playVideoMute(play);
        LoadRewarded();
    }

    /**
     * Clears the old token and bids for a new rewarded ad; before InitRewarded has built the
     * handler it does nothing.
     */
    public void LoadRewarded() {
        mRewardedBidToken = "";
        if (mbBidRewardVideoHandler != null)
            InitRewardedBidManager(context);
    }

    /**
     * Same backoff as DelayLoadInterstitial with its own delay field: waits of 1 s, 1.5 s, 2.25 s
     * and so on, up to about 25.6 s.
     */
    public void DelayLoadRewarded() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               timer.cancel();
                               if (_delayRetryRewarded < 20.0f) {
                                   _delayRetryRewarded *= 1.5f;
                               }
                               LoadRewarded();
                           }
                       },
                (long) (_delayRetryRewarded * 1000)
        );
    }

    /**
     * Mirrors ShowInterstitial: returns true only when a bid ad is ready. A missing handler is
     * built from the activity's base context, replacing the shared context, and its first load
     * starts.
     */
    public boolean ShowRewarded(Activity activity) {
        if (mbBidRewardVideoHandler != null) {
            //check ,only the ad is isReady can invoke show()
            if (mbBidRewardVideoHandler.isBidReady()) {
                mbBidRewardVideoHandler.showFromBid();
                return true;
            }
        } else
            InitRewarded(context = activity.getBaseContext());
        return false;
    }

    public boolean IsRewardAdLoaded() {
        if (mbBidRewardVideoHandler != null)
            return mbBidRewardVideoHandler.isBidReady();
        return false;
    }

    /**
     * Replaces the static listener that every callback uses and returns the shared instance for
     * chaining.
     */
    public Mintegral setOnAdvertisementListener(OnAdvertisementListener listener) {
        myOnAdvertisementListener = listener;
        return mMintegral;
    }

    /**
     * Writes to logcat under Tag only when IS_DEBUG is true.
     */
    static void log(String text) {
        if (IS_DEBUG)
            Log.d(Tag, text);
    }
}
