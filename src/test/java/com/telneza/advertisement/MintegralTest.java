/*
 * Tests the Mintegral plug-in after a successful init. Each test builds a new activity, and init
 * lays out the three ad formats and loads the interstitial and the rewarded ad. The events list
 * records each listener callback in order. Work that the plug-in posts to the main looper is run
 * by idling it, and work on timer threads, such as load retries and banner refreshes, is waited
 * for with await. banner() and bannerToken() reach into the view tree and a private static field
 * to observe the banner.
 */
package com.telneza.advertisement;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plug-in as the game's scripts drive it once init has succeeded. */
@RunWith(RobolectricTestRunner.class)
public class MintegralTest {
    /**
     * A one-second refresh lets a banner refresh fall inside await's five seconds.
     */
    static final int REFRESH_S = 1;

    /** Each event as "type action result"; the ad SDK's retries call back from timer threads. */
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;
    Mintegral ads;

    static Mintegral.OnAdvertisementListener recorder(List<String> events) {
        return new Mintegral.OnAdvertisementListener() {
            @Override
            public void OnAdvertisementLoad(String type, String result) {
                events.add(type + " Load " + result);
            }

            @Override
            public void OnAdvertisementShow(String type, String result) {
                events.add(type + " Show " + result);
            }
        };
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ads = Mintegral.getInstance().setOnAdvertisementListener(recorder(events))
                .init(activity, true, true, false, REFRESH_S, 320, 50, new PluginCallback() {
                });
        // Runs the work posted during init, such as adding the banner to the content view.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits up to five seconds for the condition, for the plug-in retries and refreshes on timers. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 100 tries at 50 ms each give at most 5 s; on timeout it returns quietly, and the assert
        // after it reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
    }

    MBBannerView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plug-in's banner holder is the last child added to the content view, and the banner
        // is its first child.
        ViewGroup holder = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (MBBannerView) holder.getChildAt(0);
    }

    static String bannerToken() {
        try {
            Field token = Mintegral.class.getDeclaredField("mBannerBidToken");
            token.setAccessible(true);
            // The field is static, so it is read with a null instance.
            return (String) token.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void initSetsUpTheThreeFormatsAndLoadsInterstitialAndRewarded() {
        assertSame(Mintegral.getInstance(), ads);
        assertEquals(Arrays.asList("Interstitial Load Success", "Rewarded Load Success"), events);
        assertTrue(ads.IsInterstitialLoaded());
        assertTrue(ads.IsRewardAdLoaded());
        assertEquals(View.VISIBLE, banner().getVisibility());
    }

    @Test
    public void aShownInterstitialReportsOpeningAndCompleteAndLoadsTheNext() {
        events.clear();
        // The handler's show calls its listener in order on this thread, so the opening, complete
        // and next-load events are all in place at once.
        assertTrue(ads.ShowInterstitial(activity));
        assertEquals(Arrays.asList("Interstitial Show Opening", "Interstitial Show Complete",
                "Interstitial Load Success"), events);
        assertTrue(ads.IsInterstitialLoaded());
    }

    @Test
    public void aFailedInterstitialLoadIsRetriedAfterADelay() throws InterruptedException {
        events.clear();
        // BidManager never issued this token, so the load fails, and the plug-in's delayed retry
        // then bids again and succeeds.
        ads.mbBidNewInterstitialHandler.loadFromBid("a token that no bid won");
        assertFalse(ads.IsInterstitialLoaded());
        List<String> retried = Arrays.asList("Interstitial Load Fail", "Interstitial Load Success");
        await(() -> events.equals(retried));
        assertEquals(retried, events);
        assertTrue(ads.IsInterstitialLoaded());
    }

    @Test
    public void aRewardedVideoReportsTheRewardOnlyWhenWatchedToTheEndAndLoadsTheNext() {
        events.clear();
        assertTrue(ads.ShowRewarded(activity));
        assertEquals(Arrays.asList("Rewarded Show Opening", "Rewarded Show Complete", "Rewarded Show Reward",
                "Rewarded Load Success"), events);
        assertTrue(ads.IsRewardAdLoaded());

        events.clear();
        // Closing a rewarded video that was not watched to the end reports no reward, only the
        // load of the next one.
        new MintegralRewardVideoListener(ads).onAdClose(new MBridgeIds(), new RewardInfo(false));
        assertEquals(Arrays.asList("Rewarded Load Success"), events);
    }

    @Test
    public void aHiddenBannerIsShownAgainWhileItsBidRunsAndThenRefreshes() throws InterruptedException {
        events.clear();
        MBBannerView banner = banner();
        ads.ShowBanner(false);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // Hiding makes the banner INVISIBLE rather than GONE and reports a Hide event.
        assertEquals(Arrays.asList("Banner Show Hide"), events);

        ads.ShowBanner(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        String token = bannerToken();
        // Showing it again starts a bid, which sets a non-empty token.
        assertNotEquals("", token);

        // The refresh replaces the token, and there can be an empty token between bids, so both
        // are checked.
        await(() -> !bannerToken().equals(token) && !bannerToken().isEmpty());
        assertNotEquals(token, bannerToken());
    }

    @Test
    public void aBannerTapReportsOpeningAndItsCloseComplete() {
        events.clear();
        MBBannerView banner = banner();
        banner.performClick();
        // A click on the banner gives Opening, and a click on its first child gives Complete.
        banner.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Banner Show Opening", "Banner Show Complete"), events);
    }

    @Test
    public void getInstanceKeepsTheListenerThatTheSetterSet() {
        events.clear();
        // getInstance gives the same instance, so the listener that setUp set still receives the
        // events.
        Mintegral.getInstance().ShowBanner(false);
        assertEquals(Arrays.asList("Banner Show Hide"), events);
    }
}
