package com.eltetor.ingame.webview;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad SDK's native library eltetor-sdk-ingame-webview: a Robolectric shadow that
 * receives IGWebView's native calls and keeps what the native side would know of them. Registered
 * in robolectric.properties.
 */
@Implements(IGWebView.class)
public class ShadowIGWebView extends ShadowWebView {
	public static final int[] flags = new int[IGWebView.MAX_WEBVIEWS];
	public static final int[] framesRendered = new int[IGWebView.MAX_WEBVIEWS];
	public static final Bitmap[] lastBitmap = new Bitmap[IGWebView.MAX_WEBVIEWS];
	public static final boolean[] lastBitmapIsEmpty = new boolean[IGWebView.MAX_WEBVIEWS];
	public static final List<String> errors = new CopyOnWriteArrayList<>();
	public static String userAgent;

	/** Forgets all that was received, as a freshly loaded library would know nothing. */
	public static void clear() {
		for (int slot = 0; slot < IGWebView.MAX_WEBVIEWS; ++slot) {
			flags[slot] = 0;
			framesRendered[slot] = 0;
			lastBitmap[slot] = null;
			lastBitmapIsEmpty[slot] = false;
		}
		errors.clear();
		userAgent = null;
	}

	@Implementation
	protected static void reportError(String text) {
		errors.add(text);
	}

	@Implementation
	protected static void setUserAgent(String ua) {
		userAgent = ua;
	}

	@Implementation
	protected static void changeState(int webViewID, int clearFlag, int setFlag, boolean notify) {
		flags[webViewID] = (flags[webViewID] & ~clearFlag) | setFlag;
	}

	@Implementation
	protected static void mainThreadInit() {
	}

	@Implementation
	protected static void scopeEnter(String scopeName) {
	}

	@Implementation
	protected static void scopeExit() {
	}

	@Implementation
	protected static void onUpdateBitmap(int slot, Bitmap b, boolean isEmpty) {
		lastBitmap[slot] = b;
		lastBitmapIsEmpty[slot] = isEmpty;
	}

	@Implementation
	protected static void onInvalidate(int slot) {
	}

	@Implementation
	protected static void onRenderFrame(int slot) {
		framesRendered[slot]++;
	}
}
