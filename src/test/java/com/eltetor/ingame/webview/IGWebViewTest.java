/*
 * Robolectric tests that drive IGWebView through the static entry points the native side calls,
 * then read back what ShadowIGWebView recorded per slot: state flags, rendered frames, handed-on
 * bitmaps and error texts. Robolectric has no web engine, so the tests call the WebViewClient
 * callbacks (onPageFinished, onReceivedError and others) by hand, and draw stands in for a device
 * drawing the page. setUp resets the shared statics and the shadow's arrays, because both outlive
 * a test. Time moves only through advance, which steps the main looper so that posted work and the
 * render scheduler run.
 */
package com.eltetor.ingame.webview;

import static android.os.Looper.getMainLooper;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_AD_CRASHED;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_AD_LOADED;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_AD_LOAD_FAILED;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_BITMAP_READY;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_WEBVIEW_LOADING;
import static com.eltetor.ingame.webview.IGWebView.STATE_FLAG_WEBVIEW_READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class IGWebViewTest {
	static final int SLOT = 5;
	static final String URL = "https://ads.example/ad.html";

	Activity activity;

	@Before
	public void setUp() {
		// The statics outlive a test; the native side starts each test knowing nothing.
		Arrays.fill(IGWebView.sWebViews, null);
		IGWebView.sTimeAnim = null;
		ShadowIGWebView.clear();
		// Frame callbacks fire 16 ms of looper time after they are posted, so each 50 ms step of
		// advance runs about three frames.
		ShadowChoreographer.setPostFrameCallbackDelay(16);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		IGWebView.globalInit(activity);
		// Runs the work that globalInit posts, so sTimeAnim is already started when a test begins.
		advance(100);
	}

	/** Moves the clock on in small steps, so the render scheduler ticks on the way. */
	static void advance(long ms) {
		// The clock moves in whole 50 ms steps, so the time is rounded up: advance(100) gives two
		// steps, and advance(120) gives three steps, or 150 ms.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static IGWebView create(int slot) {
		IGWebView.tCreateWebView(slot);
		// The view is read from sWebViews only after the looper has run, because tCreateWebView
		// alone does not leave it there before a test reads it.
		advance(100);
		return IGWebView.sWebViews[slot];
	}

	static IGWebView loadedURL(int slot) {
		IGWebView view = create(slot);
		IGWebView.tLoadURL(slot, 300, 250, URL, "cid");
		advance(100);
		// A finish reported for the same URL that was loaded is what sets AD_LOADED; a finish for
		// any other URL is ignored.
		client(view).onPageFinished(view, URL);
		return view;
	}

	static WebViewClient client(IGWebView view) {
		return shadowOf(view).getWebViewClient();
	}

	static boolean has(int slot, int flag) {
		return (ShadowIGWebView.flags[slot] & flag) != 0;
	}

	/** What a device does by itself once the page has changed: the view draws. */
	static void draw(IGWebView view) {
		// The canvas is 300x250, the size that loadedURL loads with.
		view.draw(new Canvas(Bitmap.createBitmap(300, 250, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void globalInitStartsTheSchedulerOnceAndHandsOnTheUserAgent() {
		assertTrue(IGWebView.sTimeAnim.isStarted());
		// The user agent handed to the native side must be the default one of a plain WebView on
		// this activity.
		assertEquals(new WebView(activity).getSettings().getUserAgentString(), ShadowIGWebView.userAgent);

		Object first = IGWebView.sTimeAnim;
		// A second globalInit keeps the running scheduler but takes the new timeout.
		IGWebView.globalInit(activity, 100, 5000);
		advance(100);
		assertSame(first, IGWebView.sTimeAnim);
		assertEquals(5000, IGWebView.sTimeout_ms);

		IGWebView.globalFree();
		assertNull(IGWebView.sActivity);
	}

	@Test
	public void createWebViewAddsAConfiguredViewAndReportsReady() {
		// LOADING is set first because the shadow computes (flags & ~clear) | set, so the result
		// equals READY alone only if create cleared LOADING.
		ShadowIGWebView.flags[SLOT] = STATE_FLAG_WEBVIEW_LOADING;
		IGWebView view = create(SLOT);

		assertNotNull(view.getParent());
		assertEquals(SLOT, view.mSlot);
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertEquals(STATE_FLAG_WEBVIEW_READY, ShadowIGWebView.flags[SLOT]);
	}

	@Test
	public void loadURLSizesTheBitmapsLoadsAndReportsTheFinish() {
		IGWebView view = create(SLOT);
		IGWebView.tLoadURL(SLOT, 320, 50, URL, "cid");
		advance(100);

		assertEquals(URL, shadowOf(view).getLastLoadedUrl());
		// Both the read bitmap and the write bitmap take the 320x50 size given to the load.
		assertEquals(320, view.mBitmapR.getWidth());
		assertEquals(50, view.mBitmapW.getHeight());
		assertTrue(has(SLOT, STATE_FLAG_BITMAP_READY));
		assertFalse(has(SLOT, STATE_FLAG_AD_LOADED));

		client(view).onPageFinished(view, "https://other.example/");
		assertFalse(has(SLOT, STATE_FLAG_AD_LOADED));
		client(view).onPageFinished(view, URL);
		assertTrue(has(SLOT, STATE_FLAG_AD_LOADED));
		// This is well past the timeout found in aLoadThatDoesNotFinishInTimeIsReported, so a
		// finished load never reports an error.
		advance(20000);
		assertTrue(ShadowIGWebView.errors.isEmpty());
	}

	@Test
	public void loadErrorsCountOnlyForTheURLBeingLoaded() {
		IGWebView view = create(SLOT);
		IGWebView.tLoadURL(SLOT, 300, 250, URL, "cid");
		advance(100);

		client(view).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://other.example/");
		assertFalse(has(SLOT, STATE_FLAG_AD_LOAD_FAILED));

		// Only an error for the URL being loaded fails the ad, and after that a late finish does
		// not mark it loaded.
		client(view).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", URL);
		assertTrue(has(SLOT, STATE_FLAG_AD_LOAD_FAILED));
		client(view).onPageFinished(view, URL);
		assertFalse(has(SLOT, STATE_FLAG_AD_LOADED));
	}

	@Test
	public void aCertificateErrorCancelsTheRequestAndFailsTheLoad() {
		IGWebView view = create(SLOT);
		IGWebView.tLoadURL(SLOT, 300, 250, URL, "cid");
		advance(100);
		// A one-element array, so the anonymous handler can record the call.
		boolean[] cancelled = {false};
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		};
		SslCertificate certificate = new SslCertificate("ads.example", "ads.example", new Date(), new Date());
		client(view).onReceivedSslError(view, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, URL));
		assertTrue(cancelled[0]);
		assertTrue(has(SLOT, STATE_FLAG_AD_LOAD_FAILED));
	}

	@Test
	public void aLoadThatDoesNotFinishInTimeIsReported() {
		create(SLOT);
		IGWebView.tLoadURL(SLOT, 300, 250, URL, "late-cid");
		// With the default timeout, nothing is reported at 9000 ms and one error is reported by
		// 10100 ms; the error text carries the cid as "[cid=...]".
		advance(9000);
		assertTrue(ShadowIGWebView.errors.isEmpty());

		advance(1100);
		assertEquals(1, ShadowIGWebView.errors.size());
		assertTrue(ShadowIGWebView.errors.get(0).contains("[cid=late-cid]"));
	}

	@Test
	public void loadHTMLPatchesThePageAndLoadsItUnderAFreshBaseURL() {
		IGWebView view = create(SLOT);
		IGWebView.tLoadHTML(SLOT, 300, 250, "<html><head></head><body>ad</body></html>", "cid");
		advance(100);
		// HTML is loaded with loadDataWithBaseURL, and a finish counts only when it reports this
		// base URL.
		String firstBase = shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;

		assertEquals("<html><head>" + WebViewEnv.get() + "</head><body>ad</body></html>",
				shadowOf(view).getLastLoadDataWithBaseURL().data);
		assertTrue(has(SLOT, STATE_FLAG_BITMAP_READY));
		client(view).onPageFinished(view, firstBase);
		assertTrue(has(SLOT, STATE_FLAG_AD_LOADED));

		// A second load clears AD_LOADED and takes a new base URL, so a finish reported under the
		// first base URL no longer matches.
		IGWebView.tLoadHTML(SLOT, 300, 250, "<p>ad</p>", "cid");
		advance(100);
		assertFalse(has(SLOT, STATE_FLAG_AD_LOADED));
		assertNotEquals(firstBase, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void patchHTMLGoesBeforeHeadElseBodyElseAfterADoctypeElseFirst() {
		String env = WebViewEnv.get();
		// The snippet goes right after <head>, else right after <body>; with a doctype and neither
		// tag it is appended at the end, and otherwise it is put first.
		assertEquals("<head>" + env + "</head><body></body>", IGWebView.patchHTML("<head></head><body></body>"));
		assertEquals("<body>" + env + "</body>", IGWebView.patchHTML("<body></body>"));
		assertEquals("<!DOCTYPE html><p>ad</p>" + env, IGWebView.patchHTML("<!DOCTYPE html><p>ad</p>"));
		assertEquals(env + "<p>ad</p>", IGWebView.patchHTML("<p>ad</p>"));
	}

	@Test
	public void theSchedulerRendersADrawnPageAndSwapsTheBitmaps() {
		IGWebView view = loadedURL(SLOT);
		Bitmap back = view.mBitmapW;
		advance(500);
		// A loaded page that has not drawn gives no frame, however long the scheduler runs.
		assertEquals(0, ShadowIGWebView.framesRendered[SLOT]);

		draw(view);
		advance(100);
		assertEquals(1, ShadowIGWebView.framesRendered[SLOT]);
		// After a frame is rendered, the bitmap that was being written becomes the one that is
		// read.
		assertSame(back, view.mBitmapR);

		draw(view);
		// tRenderFrame asks for a frame at once, and idle() runs the posted work without moving
		// the clock.
		IGWebView.tRenderFrame(SLOT);
		shadowOf(getMainLooper()).idle();
		assertEquals(2, ShadowIGWebView.framesRendered[SLOT]);
	}

	@Test
	public void anAutoUpdateIntervalOfZeroLeavesTheViewToTRenderFrame() {
		IGWebView view = loadedURL(SLOT);
		// An interval of 0 stops the scheduler from rendering this slot, so frames come only from
		// tRenderFrame.
		IGWebView.setAutoUpdateInterval(SLOT, 0);
		draw(view);
		advance(1000);
		assertEquals(0, ShadowIGWebView.framesRendered[SLOT]);

		IGWebView.tRenderFrame(SLOT);
		advance(100);
		assertEquals(1, ShadowIGWebView.framesRendered[SLOT]);
	}

	@Test
	public void updateBitmapHandsOnTheLastRenderedFrame() {
		IGWebView view = loadedURL(SLOT);
		draw(view);
		advance(100);

		IGWebView.updateBitmap(SLOT, true);
		assertSame(view.mBitmapR, ShadowIGWebView.lastBitmap[SLOT]);
		// The isEmpty flag given to updateBitmap reaches the native side as is.
		assertTrue(ShadowIGWebView.lastBitmapIsEmpty[SLOT]);
	}

	@Test
	public void updateBitmapBeforeAnyLoadDoesNothing() {
		create(SLOT);
		IGWebView.updateBitmap(SLOT, false);
		// Before any load there are no bitmaps, so nothing is handed on.
		assertNull(ShadowIGWebView.lastBitmap[SLOT]);
	}

	@Test
	public void unloadLoadsABlankPageClearsTheAdAndStopsTheTimeout() {
		IGWebView view = create(SLOT);
		IGWebView.tLoadURL(SLOT, 300, 250, URL, "cid");
		advance(100);
		client(view).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", URL);

		IGWebView.tUnload(SLOT);
		advance(100);
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
		// Unloading clears AD_LOAD_FAILED along with the other ad flags, but keeps READY and
		// BITMAP_READY, because the bitmaps stay.
		assertEquals(STATE_FLAG_WEBVIEW_READY | STATE_FLAG_BITMAP_READY, ShadowIGWebView.flags[SLOT]);
		// This is past the 10 s timeout, so it shows that unload also cancels the timeout check of
		// the failed load.
		advance(11000);
		assertTrue(ShadowIGWebView.errors.isEmpty());
	}

	@Test
	public void faviconRequestsGetAnEmptyImageAndOthersPass() throws Exception {
		IGWebView view = create(SLOT);
		WebResourceResponse favicon = client(view).shouldInterceptRequest(view, "https://ads.example/favicon.ico");
		assertEquals("image/png", favicon.getMimeType());
		// A read of -1 means the body is empty; a null response for other URLs lets the WebView
		// fetch them itself.
		assertEquals(-1, favicon.getData().read());
		assertNull(client(view).shouldInterceptRequest(view, URL));
	}

	@Test
	public void aLostRenderProcessIsReportedAsACrash() {
		IGWebView view = loadedURL(SLOT);
		// Returning true tells Android the app has handled the lost renderer, so Android does not
		// end the app's process; the test passes a null detail.
		assertTrue(client(view).onRenderProcessGone(view, null));
		assertTrue(has(SLOT, STATE_FLAG_AD_CRASHED));
		assertFalse(has(SLOT, STATE_FLAG_AD_LOADED));
	}
}
