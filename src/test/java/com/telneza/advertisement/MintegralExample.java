/*
 * Runs the plug-in once the way a game's scripts would, printing each event and each returned
 * value, so its console output shows the order of callbacks. It initializes with a listener that
 * prints, asks about and shows the interstitial and rewarded ads, then shows the banner twice and
 * hides it.
 */
package com.telneza.advertisement;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the ad plug-in: plays the game scripts' part, on Robolectric, and prints every
 * event and every value returned. Run: mvn -B test -Dtest=MintegralExample
 */
@RunWith(RobolectricTestRunner.class)
public class MintegralExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Unity static is set to the activity, as the game's player would set it.
        UnityPlayer.currentActivity = activity;

        System.out.println("init");
        Mintegral ads = Mintegral.getInstance().setOnAdvertisementListener(new Mintegral.OnAdvertisementListener() {
            @Override
            public void OnAdvertisementLoad(String type, String result) {
                System.out.println("  event: " + type + " Load " + result);
            }

            @Override
            public void OnAdvertisementShow(String type, String result) {
                System.out.println("  event: " + type + " Show " + result);
            }
        }).init(activity, true, true, false, 45, 320, 50, new PluginCallback() {
        });
        // The null check keeps the output readable if init gives nothing back.
        System.out.println("  returned " + (ads == null ? "null" : "the instance"));

        System.out.println("IsInterstitialLoaded: " + ads.IsInterstitialLoaded());
        System.out.println("ShowInterstitial");
        System.out.println("  returned " + ads.ShowInterstitial(activity));
        System.out.println("IsRewardAdLoaded: " + ads.IsRewardAdLoaded());
        System.out.println("ShowRewarded");
        System.out.println("  returned " + ads.ShowRewarded(activity));

        for (boolean show : new boolean[] {true, true, false}) {
            System.out.println("ShowBanner(" + show + ")");
            ads.ShowBanner(show);
            // The banner changes are posted to the main looper, so it is idled before the next
            // print, which keeps each event under its own call.
            shadowOf(getMainLooper()).idle();
        }
    }
}
