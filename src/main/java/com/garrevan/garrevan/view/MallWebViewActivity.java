/*
 * Opens one mall page, passed as the url extra, in a ProgressWebView inside the wemart
 * MallActivity. onCreate enables JavaScript, DOM storage, database and app cache, adjusts text
 * zoom, and registers a script bridge and a client. It then loads the page if the extra is
 * non-empty. MallWebViewClient keeps links on the page's own host inside the WebView and sends the
 * rest to other apps. Header back and the back key walk the WebView history first and finish the
 * activity when it is empty, while the close icon finishes at once.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.wemart.sdk.activity.MallActivity;

import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ProgressWebView;

public class MallWebViewActivity extends MallActivity implements View.OnClickListener {
    /**
     * Set in onCreate, destroyed and nulled in onDestroy.
     */
    public ProgressWebView webView;
    protected static String TAG = MallWebViewActivity.class.getSimpleName();
    private boolean isResumed = false;
    private String pageUrl;
    private String cachedUrl;
    private ImageView closeButton;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mall_webview_activity_layout);

        Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("url");
        }

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getString(R.string.tab_mall));

        a.removeAllViews();
        a.destroy();

        webView = (ProgressWebView) findViewById(R.id.progressWebView);
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        //设置点击可以打开窗口
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Private directory named database, created if absent; it serves below as the app cache
        // path.
        String dir = this.getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
        // 启用数据库
        mWebSettings.setDatabaseEnabled(true);
        // 支持DOM存储
        mWebSettings.setDomStorageEnabled(true);
        // 设置缓存 5M
        mWebSettings.setAppCacheMaxSize(1024 * 1024 * 5);
        // 设置缓存路径
        mWebSettings.setAppCachePath(dir);
        // 启用缓存
        mWebSettings.setAppCacheEnabled(true);

        // 100 percent is the baseline. Above KitKat, the font-scale branch lowers it to 95 for a
        // font_scale between 1 and 1.15, and to 90 from 1.15 up.
        mWebSettings.setTextZoom(100);

        webView.setWebChromeClient(new WebChromeClient());

        // Exposes an object built with this activity to page scripts under the name
        // WebViewJavascriptBridge.
        webView.addJavascriptInterface(new cn.wemart.sdk.b.a_2(this), "WebViewJavascriptBridge");
        webView.setWebViewClient(new MallWebViewClient());

        // 根据系统字体缩放调整网页文字大小
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                float fontScale = Settings.System.getFloat(getContentResolver(), "font_scale");
                Logger.info(TAG, "fontScale=" + fontScale);
                if (fontScale > 1 && fontScale < 1.15) {
                    mWebSettings.setTextZoom(95);
                } else if (fontScale >= 1.15) {
                    mWebSettings.setTextZoom(90);
                }
            } catch (Settings.SettingNotFoundException e) {
                Logger.d(TAG, e.getMessage());
            }
        }

        // TextUtils.isEmpty covers both a missing and an empty extra, and in either case nothing
        // is loaded.
        if (!TextUtils.isEmpty(pageUrl)) {
            webView.loadUrl(pageUrl);
        }


        ImageButton backImgBtn = (ImageButton) findViewById(R.id.back_img);
        backImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Header back walks the history first and finishes only when there is nothing left
                // to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        closeButton = (ImageView) findViewById(R.id.close_img);
        closeButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_img) {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same rule for the hardware back key; with no history, super handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewHelper.resumeWebView(webView);

        if (!AppGlobals.hasPassword()) {
            cachedUrl = null;
        }
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        webView.clearFocus();
        WebViewHelper.pauseWebView(webView);
    }

    class MallWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.e(TAG, "shouldOverrideUrlLoading url: " + url);
            // Only the mall's own host opens here, where the page has the bridge; any other
            // address goes to the browser or the app that handles it.
            if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(pageUrl).getHost())) {
                // Example: a tel: link has no host, so it differs from an http page's host and
                // goes to ACTION_VIEW; if no app handles it, the exception is only logged. Two
                // null hosts compare equal under TextUtils.equals.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Logger.e(TAG, "no app opens " + url);
                }
                return true;
            }
            // Same-host links are loaded explicitly and true is returned, so the WebView never
            // performs the navigation on its own.
            view.loadUrl(url);
            return true;// 自行处理url
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.info(TAG, "OnPageFinished url: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.e(TAG, "onPageStarted url: " + url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.e(TAG, "onReceivedError error: " + error);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Cleared before destroy because clearWebCache uses the WebView; nulling it afterwards
            // makes a repeated onDestroy skip this block.
            clearWebCache();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    private void clearWebCache() {

        webView.clearCache(true);
        webView.clearHistory();
        // From API 22, all cookies are removed and flushed directly; older releases go through
        // CookieSyncManager. Either way the shared CookieManager loses every cookie in the app,
        // not only this page's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }

    }
}
