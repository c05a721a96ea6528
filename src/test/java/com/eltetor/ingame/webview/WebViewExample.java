package com.eltetor.ingame.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start of the in-game web view: plays the native ad SDK's part, on Robolectric, and prints
 * what the native side receives at each step. Run: mvn -B test -Dtest=WebViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample {
	static final int HTML_SLOT = 0;
	static final int URL_SLOT = 1;

	@Test
	public void run() {
		ShadowChoreographer.setPostFrameCallbackDelay(16);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		IGWebView.globalInit(activity);
		step("globalInit");
		System.out.println("  user agent: " + ShadowIGWebView.userAgent);

		IGWebView.tCreateWebView(HTML_SLOT);
		IGWebView.tCreateWebView(URL_SLOT);
		step("tCreateWebView(" + HTML_SLOT + "), tCreateWebView(" + URL_SLOT + ")");

		IGWebView.tLoadHTML(HTML_SLOT, 320, 50, "<html><head></head><body>An HTML ad</body></html>", "html-ad");
		IGWebView.tLoadURL(URL_SLOT, 300, 250, "https://ads.example/ad.html", "url-ad");
		step("tLoadHTML(" + HTML_SLOT + ", 320x50), tLoadURL(" + URL_SLOT + ", 300x250)");

		// The WebView engine's part, which Robolectric lacks: each page finishes and draws itself.
		for (int slot : new int[] {HTML_SLOT, URL_SLOT}) {
			IGWebView view = IGWebView.sWebViews[slot];
			ShadowWebView engine = shadowOf(view);
			String url = slot == HTML_SLOT ? engine.getLastLoadDataWithBaseURL().baseUrl : engine.getLastLoadedUrl();
			engine.getWebViewClient().onPageFinished(view, url);
			view.draw(new Canvas(Bitmap.createBitmap(view.mBitmapR.getWidth(), view.mBitmapR.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		step("the pages finished and drew, and the render scheduler ran");

		IGWebView.updateBitmap(HTML_SLOT, false);
		step("updateBitmap(" + HTML_SLOT + ")");

		IGWebView.tUnload(URL_SLOT);
		step("tUnload(" + URL_SLOT + ")");
	}

	/** Lets the UI thread run for a while, then prints what the native side knows of each slot. */
	static void step(String what) {
		IGWebViewTest.advance(500);
		System.out.println(what);
		for (int slot : new int[] {HTML_SLOT, URL_SLOT}) {
			Bitmap bitmap = ShadowIGWebView.lastBitmap[slot];
			System.out.println("  slot " + slot + ": flags " + flagNames(ShadowIGWebView.flags[slot])
					+ ", frames rendered " + ShadowIGWebView.framesRendered[slot]
					+ ", bitmap " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()));
		}
	}

	static String flagNames(int flags) {
		String[] names = {"LOADING", "READY", "BITMAP_READY", "8", "AD_LOADED", "32", "64", "AD_CHANGE_DETECTED",
				"AD_LOAD_FAILED", "AD_CRASHED", "AD_KILLED"};
		StringBuilder out = new StringBuilder("[");
		for (int bit = 0; bit < names.length; ++bit) {
			if ((flags & (1 << bit)) != 0) {
				out.append(out.length() > 1 ? " " : "").append(names[bit]);
			}
		}
		return out.append("]").toString();
	}
}
