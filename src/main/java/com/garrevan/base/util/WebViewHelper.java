package com.garrevan.base.util;

import android.webkit.WebView;

import com.garrevan.base.domain.BaseDevice;

/**
 * Life cycle of the app's web views, and the device state handed to a device's web page.
 */
public class WebViewHelper {

	/** Resumes the page and the (process-wide) web view timers. */
	public static void resumeWebView(WebView webView) {
		if (webView != null) {
			webView.resumeTimers();
			webView.onResume();
		}
	}

	/** Pauses the page and the (process-wide) web view timers. */
	public static void pauseWebView(WebView webView) {
		if (webView != null) {
			webView.onPause();
			webView.pauseTimers();
		}
	}

	public static void resume(WebView webView) {
		resumeWebView(webView);
	}

	public static void pause(WebView webView) {
		pauseWebView(webView);
	}

	/** Lets a web view run again after another page paused the web view timers. */
	public static void resetWebView(WebView webView) {
		webView.resumeTimers();
	}

	/**
	 * Hands the device's state to its page: offline() when the device is reachable neither through
	 * the cloud nor on the LAN, else post(status) with its last status.
	 */
	public static void syncDeviceStatus(BaseDevice device, WebView webView) {
		if (device == null || webView == null) {
			return;
		}
		if (!device.isOnline() && !device.isLanOnline()) {
			webView.loadUrl("javascript:offline()");
		} else if (device.getStatus() != null) {
			String status = device.getStatus().toString().replace("\\", "\\\\").replace("'", "\\'");
			webView.loadUrl("javascript:post('" + status + "')");
		}
	}
}
