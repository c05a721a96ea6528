/*
 * Drives the Mintegral plug-in before any init: BidManager fails every bid while MBridgeSDK is not
 * initialized, so showing an interstitial creates its handler but only reports failed bids, and
 * the plug-in keeps retrying them on a timer. The events list is recorded with
 * MintegralTest.recorder.
 */
package com.telneza.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The plug-in as the game's scripts may drive it before init; a JVM of its own, where init never ran. */
@RunWith(RobolectricTestRunner.class)
public class MintegralBeforeInitTest {
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;
    Mintegral ads;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ads = Mintegral.getInstance().setOnAdvertisementListener(MintegralTest.recorder(events));
    }

    @Test
    public void aShowBeforeInitMakesTheHandlerAndRetriesTheFailedBid() throws InterruptedException {
        // A show with nothing loaded returns false, but it still creates the handler and starts a
        // bid, which fails at once.
        assertFalse(ads.ShowInterstitial(activity));
        assertNotNull(ads.mbBidNewInterstitialHandler);
        assertFalse(ads.IsInterstitialLoaded());
        assertEquals(Arrays.asList("Interstitial Load BidFail"), events);

        List<String> retried = Arrays.asList("Interstitial Load BidFail", "Interstitial Load BidFail");
        // The retry comes later from a timer thread, so the test polls; the exact match shows that
        // no success was reported in between.
        MintegralTest.await(() -> events.size() >= retried.size());
        assertEquals(retried, events);
    }

    @Test
    public void hidingTheBannerBeforeItExistsDoesNothing() {
        ads.ShowBanner(false);
        // The other test's bid retries may still report here; the banner reports nothing.
        assertTrue(events.stream().noneMatch(event -> event.startsWith("Banner")));
    }
}
