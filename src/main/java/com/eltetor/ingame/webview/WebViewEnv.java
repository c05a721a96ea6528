package com.eltetor.ingame.webview;

/**
 * The snippet that IGWebView.patchHTML puts into every HTML ad. The page is shown in an
 * off-screen view of a fixed size with a transparent background, so it gets no zoom, no margins
 * and no background of its own.
 */
final class WebViewEnv {

	private WebViewEnv() {
	}

	static String get() {
		return "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">"
				+ "<style>html,body{margin:0;padding:0;background:transparent;}</style>";
	}
}
