/*
 * WebView that feeds page-load progress into a child progress bar through its own WebChromeClient,
 * hiding the bar at 100 and showing it otherwise.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * 加载网页时显示进度条的WebView：进度到100时隐藏。
 */
public class ProgressWebView extends WebView {
	/**
	 * This is the platform android.widget.ProgressBar, because the single-type import takes
	 * precedence over the same-named class in this package.
	 */
	private ProgressBar progressView;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Calling setWebChromeClient elsewhere replaces this client and stops the progress
		// updates.
		setWebChromeClient(new ProgressClient());
	}

	public ProgressWebView(Context context, AttributeSet attrs, ProgressBar progressView) {
		this(context, attrs);
		setProgressView(progressView);
	}

	public void setProgressView(ProgressBar progressView) {
		if (this.progressView != null) {
			// The previous bar is removed so that switching bars does not leave the old one
			// attached.
			removeView(this.progressView);
		}
		this.progressView = progressView;
		if (progressView != null) {
			addView(progressView);
		}
	}

	private class ProgressClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (progressView != null) {
				if (newProgress >= 100) {
					progressView.setVisibility(View.GONE);
				} else {
					progressView.setVisibility(View.VISIBLE);
					progressView.setProgress(newProgress);
				}
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
