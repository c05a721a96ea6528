/*
 * Hosts up to sixteen offscreen web views that render ad creatives into bitmaps and report their
 * progress to native code through the static native methods. Native callers use the static t*
 * entry points, which post work to the main looper, so creation, loading, unloading and rendering
 * for a slot run on the UI thread in the order they were posted. Each view paints into a working
 * bitmap and swaps it with the rendered one. A shared TimeAnimator visits slots round-robin and
 * renders at most one view per animation tick. Page and error callbacks compare the reported URL
 * with the view's last requested content ID so that stale events are ignored, and a per-view timer
 * reports loads that never finish.
 */
package com.eltetor.ingame.webview;

import android.animation.TimeAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("all")
public class IGWebView extends WebView {

	static final String TAG = "Eltetor/IGWV";

	/**
	 * Slots run from 0 to 15; every slot-indexed method reads sWebViews without a bounds check, so
	 * a slot must be in range and already created.
	 */
	static final int MAX_WEBVIEWS = 16;

	static {
		// Runs at class initialisation, so the native methods are bound before any static or
		// instance code here calls them.
		System.loadLibrary("eltetor-sdk-ingame-webview");
	}

	static native void reportError(String text);
	static native void setUserAgent(String ua);
	static native void changeState(int webViewID, int clearFlag, int setFlag, boolean notify);
	static native void mainThreadInit();

	public IGWebView(Context context)
	{
		super(context);
	}

	public IGWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IGWebView(Context context, AttributeSet attrs, int def)
	{
		super(context, attrs, def);
	}

	/*
	Shared state of all web views; rendering is scheduled by a TimeAnimator on the UI thread
	*/

	static int sTimeout_ms = 10000;
	/**
	 * Read by each view's field initialiser at construction, so views built before globalInit
	 * start with 0 and the scheduler skips them until setAutoUpdateInterval is called.
	 */
	static int sDefaultAutoUpdateInterval_ms;
	static TimeAnimator sTimeAnim;
	static IGWebView[] sWebViews = new IGWebView[MAX_WEBVIEWS];
	/**
	 * Cursor of the round-robin scan, advanced for every slot inspected, whether or not that slot
	 * renders.
	 */
	static int sLastUpdatedWebViewID = 0;

	static Activity sActivity;

	Bitmap mBitmapR; // rendered frame
	Bitmap mBitmapW; // working bitmap

	Canvas mCanvasR;
	Canvas mCanvasW;

	/**
	 * Index of this view in sWebViews, passed to every native callback so native code can tell the
	 * views apart.
	 */
	int mSlot;

    static final private class TimeoutRunnable implements Runnable {
        private final String methodName;
        private final String creativeID;

        public TimeoutRunnable(String methodName, String creativeID) {
            super();
            this.methodName = methodName;
            this.creativeID = creativeID;
        }

        public void run() {
            // The message is built when the timer fires, so it shows the timeout value current at
            // that moment.
            Exception e = new TimeoutException("WebView." + this.methodName + " timed out after " + sTimeout_ms + "ms");
            Log.e(TAG, "failed to intercept request:");
            reportError("[IGWV exception] [cid=" + this.creativeID + "] failed to intercept request: "
                    + Log.getStackTraceString(e));
        }
    }
    static final private class TimeoutHandler {
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * Starts true, so cancelling before any timeout has been started does nothing.
         */
        private boolean isCanceled = true;
        public void startTimeout(Runnable r) {
            // Only one timeout per view can be pending: starting a new load drops the timer of the
            // previous one.
            cancelTimeout();

            mHandler.postDelayed(r, sTimeout_ms);
            isCanceled = false;
        }
        public void cancelTimeout() {
            if (!isCanceled) {
                isCanceled = true;
                // Clears everything queued on this instance's own Handler, which only ever holds
                // its timeout runnable.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

	static class RenderScheduler implements TimeAnimator.TimeListener {
		@Override
		public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
			final long NOW = SystemClock.uptimeMillis();
			// Checks each of the 16 slots at most once per tick. With the cursor at 15, the scan
			// starts at slot 0 and ends back at 15.
			for (int i = 0; i < MAX_WEBVIEWS; ++i) {
				// find a view to render
				IGWebView webView = sWebViews[(sLastUpdatedWebViewID = (sLastUpdatedWebViewID + 1) % MAX_WEBVIEWS)];
				if (webView == null) {
					continue;
				}
				final int autoUpdateInterval_ms = webView.autoUpdateInterval_ms.get();
				// An interval of zero or less turns off scheduled rendering for this view;
				// tRenderFrame can still render it.
				if (autoUpdateInterval_ms <= 0) {
					continue;
				}
				// Because loads reset lastUpdateTime_ms to 0, the first update after a load passes
				// this check at once.
				if (NOW - webView.lastUpdateTime_ms < autoUpdateInterval_ms) {
					continue;
				}
				// don't rerender unless the page has really updated (avoid rerendering of empty frames)
				if(!webView.mViewUpdatedPostLoad) {
					continue;
				}
				if (webView.xRenderFrame()) {
					// Stops after the first view that reports a rendered frame, so a tick costs at
					// most one render and the next tick resumes after that slot.
					break;
				}
			}
		}
	}

	static void initRenderScheduler() {
		// Idempotent, so repeated globalInit calls keep a single animator.
		if (sTimeAnim != null) {
			return;
		}
		sTimeAnim = new TimeAnimator();
		sTimeAnim.setTimeListener(new RenderScheduler());
		// Makes the animator effectively never end, so the listener keeps receiving a callback on
		// every animation frame of the UI thread.
		sTimeAnim.setDuration(Long.MAX_VALUE);
		sTimeAnim.start();
	}

	public static void globalInit(final Activity activity, int defaultAutoUpdateInterval_ms, int request_Timeout_ms) {
		sActivity = activity;
		sDefaultAutoUpdateInterval_ms = defaultAutoUpdateInterval_ms;
		sTimeout_ms = request_Timeout_ms;

		// Scheduler creation and the user-agent probe need the UI thread, so they are posted
		// rather than run on the caller's thread.
		postToUIThread(new Runnable() {
			@Override
			public void run() {
				initRenderScheduler();
				try {
					// A throwaway WebView is created only to read the platform's default
					// user-agent string, then destroyed.
					WebView probe = new WebView(sActivity);
					String useragent = probe.getSettings().getUserAgentString();
					probe.destroy();
					setUserAgent(useragent);
				} catch (Exception ex) {
					setUserAgent(""); // could not get a useragent
				}
			}
		});
	}

	public static void globalInit(final Activity activity) {
		// Defaults: auto-update every 250 ms, and a 10000 ms load timeout.
		globalInit(activity, 250, 10000);
	}

	public static void globalFree() {
		// Only drops the activity reference; the animator and existing views remain, and later
		// createWebView calls need globalInit again.
		sActivity = null;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves every touch unconsumed by the ad view.
		return false;
	}

	@Override
    public boolean performClick () {
		return false;
	}

	static byte[] readStream(InputStream source) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		while (true) {
			try {
				// Reads 4096-byte chunks until read returns -1; on an IOException, all data read
				// so far is discarded and an empty array is returned.
				n = source.read(buffer);
			} catch (IOException io) {
				Log.e(TAG, "failed to read input stream to array:");
				io.printStackTrace();
				return new byte[0];
			}
			if (n < 0) {
				break;
			}
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String detectCharset(String contentType) {
		String charset = null;
		// Takes the last parameter whose prefix matches CHARSET= in any letter case. For
		// "text/html; charset=utf-8" it returns "utf-8"; with no such parameter it returns null.
		String[] values = contentType.split(";");
		for (String value : values) {
			value = value.trim();
			if (value.toUpperCase().startsWith("CHARSET=")) {
				charset = value.substring("CHARSET=".length());
			}
		}
		return charset;
	}

	static long sHTMLReqAlloc = 0;
	AtomicInteger autoUpdateInterval_ms = new AtomicInteger(sDefaultAutoUpdateInterval_ms);
	long lastUpdateTime_ms = 0;

	TimeoutHandler timeoutHandler = new TimeoutHandler();

	static String patchHTML(String html) {
		scopeEnter("patchHTML");
		try {
			String htmlPatch = WebViewEnv.get();
			String out;
			// replace() inserts the patch before every occurrence. An unchanged length shows that
			// no match was found, so the next insertion point is tried.
			out = html.replace("</head", htmlPatch + "</head");
			/* no </head found, try </body */
			if (out.length() == html.length()) {
				out = html.replace("</body", htmlPatch + "</body");
			}
			/* if no </body> then simply append around */
			if (out.length() == html.length()) {
				// Documents with a DOCTYPE keep it first by getting the patch appended; otherwise
				// the patch is prepended.
				if (html.contains("DOCTYPE")) {
					out = html + htmlPatch;
				} else {
					out = htmlPatch + html;
				}
			}
			return out;
		} finally {
			scopeExit();
		}
	}


	static void postToUIThread(Runnable r)
	{
		// Posts to the main looper and returns at once, so callers never wait for the runnable.
		new Handler(Looper.getMainLooper()).post(r);
	}

	static void createWebView(int slot, long requestStartTime) {
		// Taken when the posted runnable starts, so subtracting requestStartTime gives the time
		// spent waiting in the UI queue.
		long requestEndTime = System.currentTimeMillis();

		scopeEnter("ctor");
		IGWebView view;
		try {
			view = new IGWebView(sActivity);
			view.mSlot = slot;
		} finally {
			scopeExit();
		}
		long ctorEndTime = System.currentTimeMillis();

		scopeEnter("init");
		try {
			view.init();
		} finally {
			scopeExit();
		}
		long initEndTime = System.currentTimeMillis();

		// The view is attached at a placeholder 300x250 size; resize() sets the real layout size
		// when content is loaded.
		sActivity.addContentView(view, new FrameLayout.LayoutParams(300, 250));

		long addContentViewEndTime = System.currentTimeMillis();
		CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

		// Stored before the state change, so t* runnables posted after tCreateWebView, which run
		// later on the same queue, find the view.
		sWebViews[slot] = view;
		// Passes LOADING as the clear flag and READY as the set flag, without notification.
		changeState(slot, STATE_FLAG_WEBVIEW_LOADING, STATE_FLAG_WEBVIEW_READY, false);
		Log.d(TAG, String.format("OpenWebView wait time: %d ms, createWebView took %d ms", requestEndTime - requestStartTime, addContentViewEndTime - requestEndTime));

		// profiling output
		Log.d(TAG, String.format("OpenWebView metrics (ms): ctor=%d init=%d acv=%d",
			ctorEndTime - requestEndTime,
			initEndTime - ctorEndTime,
			addContentViewEndTime - initEndTime
		));
	}

	static native void scopeEnter(String scopeName);
	static native void scopeExit();


	public static void tCreateWebView(final int slot) {
		// Captured on the caller's thread, before posting, so the logged wait time includes the
		// queue delay.
		final long createWebViewRequestStartTime = System.currentTimeMillis();
		postToUIThread(new Runnable() {
			@Override
			public void run() {
				// Called first on the UI thread, before any view exists, each time a view is
				// created.
				mainThreadInit();
				scopeEnter("createWebView(IGWV/Java)");
				try {
					createWebView(slot, createWebViewRequestStartTime);
				} finally {
					scopeExit();
				}
			}
			});
	}

	/* some rendering facilities must be synchronized on the ui thread */

	native static void onUpdateBitmap(int slot, Bitmap b, boolean isEmpty);
	/**
	 * The two entry points below are called from native code by slot.
	 */
	native static void onInvalidate(int slot);
	native static void onRenderFrame(int slot);

	/* hands the last rendered frame to native code */
	public static void updateBitmap(int slot, boolean isEmpty) {
		// The slot must hold a view; a null entry throws here.
		IGWebView view = sWebViews[slot];
		Bitmap bitmap = view.mBitmapR;
		if (bitmap == null) {
			// not resized yet, ignore
			return;
		}
		// Painting in xRenderFrame locks on the same bitmap object, so native code never receives
		// a bitmap while it is being drawn into, even across buffer swaps.
		synchronized (bitmap) {
			onUpdateBitmap(slot, bitmap, isEmpty);
		}
	}

	static final int NUM_LAST_FRAME_RENDER_TIMES = 7;
	int totalFramesRendered = 0;
	/**
	 * Ring buffer of recent frame durations used by the slow-render check in xRenderFrame.
	 */
	final int[] lastFrameRenderTime_ms = new int[NUM_LAST_FRAME_RENDER_TIMES];

	/**
	 * Set once a load has failed, crashed, been unloaded or killed, so a later page-finished event
	 * can no longer report the ad as loaded.
	 */
	boolean mDoNotFinish = false;
	boolean mRender = true;
	boolean mViewUpdated = false;
	boolean mLoaded = false;
	/**
	 * Set only by draws that happen after mLoaded, and cleared by each render, so the scheduler
	 * does not render frames drawn while loading.
	 */
	boolean mViewUpdatedPostLoad = false;
	String mCreativeID = "<unset>";
	String mLastUsedContentID;

    final static int STATE_FLAG_WEBVIEW_LOADING = 1;
	final static int STATE_FLAG_WEBVIEW_READY = 2;
	final static int STATE_FLAG_BITMAP_READY = 4;
	final static int STATE_FLAG_AD_LOADED = 16;
	/**
	 * Covers the bits from 8 through 1024, including every STATE_FLAG_AD_* value, so it is used to
	 * wipe ad state before setting a new one.
	 */
	final static int STATE_MASK_AD = 2040;
	final static int STATE_FLAG_AD_CHANGE_DETECTED = 128;
	final static int STATE_FLAG_AD_LOAD_FAILED = 256;
	final static int STATE_FLAG_AD_CRASHED = 512;
	final static int STATE_FLAG_AD_KILLED = 1024;

	void onPageFinished(String url) {
		// The equality check means a finish from an earlier load, or from a subresource with
		// another URL, neither stops the timer nor marks the ad loaded.
		Log.d(TAG, "onPageFinished:" + (mDoNotFinish ? "dnf:" : "") + url);
		if (url.equals(mLastUsedContentID)) {
			// The timer is stopped even after an error, so a failed load that still finishes is
			// not also reported as a timeout.
			timeoutHandler.cancelTimeout();
		}
		if (!mDoNotFinish) {
			// only usable for last finished content
			if (url.equals(mLastUsedContentID)) {
				onLoaded();
			}
		}
	}

	void onLoaded() {
		// Clears all ad bits and sets AD_LOADED, so a prior failure or change flag is replaced.
		changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_LOADED, false);
		mLoaded = true;
		// Forces a draw, which now counts as post-load because mLoaded is already true.
		invalidate();
	}

	void onLoadError(String url) {
		// Errors for subresources or for earlier loads arrive with other URLs and are ignored; the
		// load timer keeps running.
		if (!url.equals(mLastUsedContentID)) {
			// unrelated error
			return;
		}
		// failed to load
		mDoNotFinish = true;
		changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_LOAD_FAILED, false);
	}

	void onAdCrash() {
		mDoNotFinish = true;
		changeState(mSlot, STATE_MASK_AD, STATE_FLAG_AD_CRASHED, false);
	}

	public void init() {

		int padding = 0;

		// disable scrollbars
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setClickable(false);
		setFocusable(false);
		setBackgroundColor(android.graphics.Color.TRANSPARENT);
		setPadding(padding, padding, padding, padding);
		
		WebSettings settings = getSettings();
		
		settings.setUseWideViewPort(false);
		settings.setDisplayZoomControls(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		// set access to false, even though we should only load remote and local data, since this exposes file:// domain otherwise
		settings.setAllowFileAccess(false);
		settings.setDomStorageEnabled(true);

		setWebChromeClient(new WebChromeClient(){
			@Override
			public Bitmap getDefaultVideoPoster() {
				// A freshly created ARGB_8888 bitmap is fully transparent, so videos without a
				// poster show nothing instead of the platform's default image.
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d(TAG, "(WebView Console) " + consoleMessage.message() + " -- From line "
						+ consoleMessage.lineNumber() + " of "
						+ consoleMessage.sourceId() );
				// Returning true marks the message as handled after it has been logged.
				return true;
			}
		});

		final IGWebView me = this;
		setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
				me.onPageFinished(url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d(TAG, "onReceivedError(old) url=" + failingUrl);
				me.onLoadError(failingUrl);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				String url = request.getUrl().toString();
				Log.d(TAG, "onReceivedError(new) url=" + url);
				me.onLoadError(url);
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				Log.d(TAG, "onReceivedHttpError url=" + request.getUrl().toString());
				me.onLoadError(request.getUrl().toString());
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				String url = error.getUrl();
				Log.d(TAG, "onReceivedSslError url=" + url);
				// Cancelling rejects the certificate, so the load stops rather than proceeding.
				handler.cancel();
				me.onLoadError(url);
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
				me.onAdCrash();
				// Returning true tells WebView that the app handled the lost renderer, so the app
				// process is not terminated; the ad is marked crashed instead.
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				scopeEnter("shouldInterceptRequest");
				try {
					if (url != null) {
						WebResourceResponse urlResponse = shouldInterceptImpl(url);
						if (urlResponse != null) {
							return urlResponse;
						}
					}
					// Falling through to the default lets WebView fetch the resource itself.
					return super.shouldInterceptRequest(view, url);
				} finally {
					scopeExit();
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest req) {
				scopeEnter("shouldInterceptRequest");
				try {
					WebResourceResponse urlResponse = shouldInterceptImpl(req.getUrl().toString());
					if (urlResponse != null) {
						return urlResponse;
					}
					return super.shouldInterceptRequest(view, req);
				} finally {
					scopeExit();
				}
			}

			// Returning null lets the request proceed normally; only favicon requests are answered
			// locally, with an empty body.
			WebResourceResponse shouldInterceptImpl(String urlstr) {
				if (urlstr.startsWith("data:")) {
					return null;
				}
				if (urlstr.endsWith("/favicon.ico")) {
					return new WebResourceResponse("image/png", null, new ByteArrayInputStream(new byte[0]));
				}
				return null;
			}
		});
		
		// Fixed 100% scale, matching the disabled zoom and wide-viewport settings.
		setInitialScale(100);
	}
	
	void resize(int width, int height) {
		setLayoutParams(new FrameLayout.LayoutParams(width, height));
		// Both buffers are reallocated together only when the size changes, so the swap in
		// xRenderFrame always exchanges bitmaps of equal size.
		if (mBitmapR == null || mBitmapR.getWidth() !=  width || mBitmapR.getHeight() !=  height) {
			mBitmapR = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvasR = new Canvas(mBitmapR);
			mBitmapW = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvasW = new Canvas(mBitmapW);
		}
		// Sets BITMAP_READY on every call, including when the size is unchanged.
		changeState(mSlot, 0, STATE_FLAG_BITMAP_READY, false);
	}

	// input: url, width, height
	void xLoadURL(int width, int height, String url, String cid) {
		// Must run on the UI thread through tLoadURL; the slot must already hold a view.
		long startTs = System.nanoTime();
		resize(width, height);
		long resizeTs = System.nanoTime();

		mCreativeID = cid;
		// This URL is matched against page-finished and error callbacks, so only events for it
		// change the ad state.
		mLastUsedContentID = url;
		// initiate load
		mDoNotFinish = false;
		mLoaded = false;
		mRender = true;
		lastUpdateTime_ms = 0;
		// Clears every ad bit before the new load starts.
		changeState(mSlot, STATE_MASK_AD, 0, false);

		timeoutHandler.startTimeout(new TimeoutRunnable("loadUrl", cid));
		loadUrl(url);
		long endTs = System.nanoTime();
		Log.i(TAG, String.format("LoadURL (main) took %.2f ms (resize=%.2f ms)", (endTs - startTs) / 1e6, (resizeTs - startTs) / 1e6 ));
	}

	public static void tLoadURL(final int slot, final int width, final int height, final String url, final String cid) {
		postToUIThread(new Runnable() {
			@Override
			public void run() {
				scopeEnter("loadURL(IGWV/Java)");
				try {
					sWebViews[slot].xLoadURL(width, height, url, cid);
				} finally {
					scopeExit();
				}
			}
			});
	}

	// input: html, width, height
	void xLoadHTML(int width, int height, String html, String cid) {
		// Reached through tLoadHTML on the UI thread, after tCreateWebView for the same slot.
		long startTs = System.nanoTime();
		String htmlf = patchHTML(html);
		long patchTs = System.nanoTime();
		resize(width, height);
		long resizeTs = System.nanoTime();

		mCreativeID = cid;
		// The counter is shared by all views and post-incremented (the first load uses 0), so each
		// HTML load gets its own base URL and callbacks from earlier loads do not match.
		mLastUsedContentID = "https://ingame.adsdk.example/#" + sHTMLReqAlloc++;

		// initiate load
		mDoNotFinish = false;
		mLoaded = false;
		mRender = true;
		lastUpdateTime_ms = 0;
		changeState(mSlot, STATE_MASK_AD, 0, false);
		timeoutHandler.startTimeout(new TimeoutRunnable("loadDataWithBaseURL", cid));

		loadDataWithBaseURL(mLastUsedContentID, htmlf, "text/html", "utf-8", null);
		long endTs = System.nanoTime();
		Log.i(TAG, String.format("LoadHTML (main) took %.2f ms (patchHTML=%.2f ms, resize=%.2f ms)", (endTs - startTs) / 1e6, (patchTs - startTs) / 1e6, (resizeTs - patchTs) / 1e6 ));
	}

	public static void tLoadHTML(final int slot, final int width, final int height, final String html, final String cid) {
		postToUIThread(new Runnable() {
			@Override
			public void run() {
				scopeEnter("loadHTML(IGWV/Java)");
				try {
					sWebViews[slot].xLoadHTML(width, height, html, cid);
				} finally {
					scopeExit();
				}
			}
			});
	}

	/**
	 * Sets mDoNotFinish first, so the about:blank finish, which matches the new content ID, does
	 * not report a load.
	 */
	void xUnload() {
		mCreativeID = "<unloaded>";
		mLastUsedContentID = "about:blank";
		// initiate load
		mDoNotFinish = true;
		// mRender = false makes xRenderFrame return early, so no frames are produced until the
		// next load.
		mLoaded = true;
		mRender = false;
		changeState(mSlot, STATE_MASK_AD, 0, false);
		loadUrl(mLastUsedContentID);

		timeoutHandler.cancelTimeout();
	}

	public static void tUnload(final int slot) {
		postToUIThread(new Runnable() {
			@Override
			public void run() {
				scopeEnter("unload(IGWV/Java)");
				try {
					sWebViews[slot].xUnload();
				} finally {
					scopeExit();
				}
			}
			});
	}
	
	/**
	 * WebView's own onDraw is not called here, so nothing is painted on screen; drawing happens
	 * only offscreen in xRenderFrame.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		mViewUpdated = true;
		// ignore spurious change detection
		if (mLoaded) {
			mViewUpdatedPostLoad = true;
		}
		// Each draw request is reported to native code, even when xRenderFrame will skip it.
		onInvalidate(mSlot);
	}

	/* returns whether a frame was rendered */
	boolean xRenderFrame() {
		// Returns false without rendering when rendering is off, nothing has been drawn since the
		// last frame, or resize has not run yet.
		if (!mRender) {
			return false;
		}
		if (!mViewUpdated || mBitmapW == null) {
			return false;
		}
		scopeEnter("renderFrame(IGWV/Java)");
		try {
			// Passes CHANGE_DETECTED as the clear flag and nothing to set, with notification
			// enabled.
			changeState(mSlot, STATE_FLAG_AD_CHANGE_DETECTED, 0, true);

			// Recorded before painting, so the scheduler measures intervals from frame start.
			long startFrameTs = lastUpdateTime_ms = SystemClock.uptimeMillis();
			mViewUpdated = false;
			mViewUpdatedPostLoad = false;

			scopeEnter("PaintToCanvas");
			try {
				synchronized (mBitmapW) {
					mCanvasW.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					// undo the WebView's scroll offset
					mCanvasW.save();
					// Shifting by the scroll offset puts the visible area at the bitmap origin.
					mCanvasW.translate(-getScrollX(), -getScrollY());
					super.onDraw(mCanvasW);
					mCanvasW.restore();
				}
			} finally {
				scopeExit();
			}

			// render front/back swap
			Bitmap tmpb = mBitmapW;
			// After the swap, mBitmapR holds the frame just painted and the previous frame becomes
			// the next working buffer.
			mBitmapW = mBitmapR;
			mBitmapR = tmpb;
			Canvas tmpc = mCanvasW;
			mCanvasW = mCanvasR;
			mCanvasR = tmpc;

			onRenderFrame(mSlot);

			int numFramesRendered = totalFramesRendered++;
			// Frames 0 through 7 are never timed. Frame 8 writes index 1, frame 9 writes index 2,
			// and the index wraps every 7 frames.
			if (numFramesRendered > NUM_LAST_FRAME_RENDER_TIMES) {
				// here to allow for JIT and startup work
				int frameElapsedTimeMs = (int) (SystemClock.uptimeMillis() - startFrameTs);
				lastFrameRenderTime_ms[numFramesRendered % NUM_LAST_FRAME_RENDER_TIMES] = frameElapsedTimeMs;
				/*
				Check if the last X frames have taken 33 ms each on average to render.
				This will kill the view if the sum reaches the threshold
				*/
				int totalFrameTime_ms = 0;
				// Unwritten entries count as 0, so right after warm-up a single frame of 231 ms
				// already reaches the 33 x 7 threshold.
				for (int i = 0; i < NUM_LAST_FRAME_RENDER_TIMES; ++i) {
					totalFrameTime_ms += lastFrameRenderTime_ms[i];
				}
				if (totalFrameTime_ms >= 33 * NUM_LAST_FRAME_RENDER_TIMES) {
					Log.e(TAG, String.format(
							"killing current ad (cid=%s) on slot %d since it's taking too long to render (last %d frame sum): %d (actual) >= %d (threshold)", 
							mCreativeID, mSlot, 
							NUM_LAST_FRAME_RENDER_TIMES,
							totalFrameTime_ms, 
							33 * NUM_LAST_FRAME_RENDER_TIMES));
					// Along with the zeroed buffer, this stops all rendering until the next load
					// resets mRender.
					mRender = false;
					mDoNotFinish = true;
					for (int i = 0; i < NUM_LAST_FRAME_RENDER_TIMES; ++i) {
						lastFrameRenderTime_ms[i] = 0;
					}
					// abort loading
					loadUrl("about:blank");
					// The load is abandoned, so its pending timeout is cancelled.
					timeoutHandler.cancelTimeout();
					changeState(mSlot, 0, STATE_FLAG_AD_KILLED, false);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in xRenderFrame:");
			e.printStackTrace();
			reportError("[IGWV exception] [cid=" + mCreativeID + "] " + Log.getStackTraceString(e));
		} finally {
			scopeExit();
		}
		// True is returned even when painting threw or the ad was killed, so the scheduler still
		// ends its scan for this tick.
		return true;
	}

	public static void tRenderFrame(final int slot) {
		postToUIThread(new Runnable() {
			@Override
			public void run() {
				// Skips the scheduler's interval and post-load checks, but xRenderFrame still
				// applies its own.
				sWebViews[slot].xRenderFrame();
			}
			});
	}

	public static void setAutoUpdateInterval(int slot, int auto_update_interval_ms) {
		// Written from the caller's thread and read on the UI thread by the scheduler, hence the
		// atomic; 0 or less disables scheduled rendering.
		sWebViews[slot].autoUpdateInterval_ms.set(auto_update_interval_ms);
	}
}
