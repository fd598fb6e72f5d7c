/*
 * Stand-in for the Youzan shop SDK's browser (com.youzan.androidsdk.basic.YouzanBrowser), which Maven Central
 * does not serve: a WebView that signs the buyer in with a token's cookie, passes events a shop page sends
 * through the "YouzanJsBridge" JavaScript object (postMessage(name, jsonData)) to the subscribed events,
 * reports the state event when a page has loaded, and hands picked files to the page's file chooser.
 */
package com.youzan.androidsdk.basic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youzan.androidsdk.YouzanSDK;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.event.Event;

import java.util.ArrayList;
import java.util.List;

public class YouzanBrowser extends WebView {
    private final List<Event> events = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebViewClient pageClient;
    private ValueCallback<Uri[]> fileCallback;

    public YouzanBrowser(Context context) {
        super(context);
        setUp();
    }

    public YouzanBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public YouzanBrowser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new Bridge(), "YouzanJsBridge");
        super.setWebViewClient(new ShopClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                return true;
            }
        });
    }

    /** The app's client sees every page event; the browser keeps its own around it. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        pageClient = client;
    }

    public void subscribe(Event event) {
        events.add(event);
    }

    /** Signs the buyer in on the shop's pages: the token's cookie is set for the page loaded now or next. */
    public void sync(YouzanToken token) {
        YouzanSDK.setToken(token);
        String url = getUrl();
        if (url != null) {
            setTokenCookie(url);
            reload();
        }
    }

    @Override
    public void loadUrl(String url) {
        setTokenCookie(url);
        super.loadUrl(url);
    }

    private static void setTokenCookie(String url) {
        YouzanToken token = YouzanSDK.getToken();
        if (token != null && token.getCookieKey() != null) {
            CookieManager.getInstance().setCookie(url, token.getCookieKey() + "=" + token.getCookieValue());
        }
    }

    /** Goes one page back; false when there is none. */
    public boolean pageGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /** Hands the file picked for the page's file chooser (null data: none picked). */
    public void receiveFile(int requestCode, Intent data) {
        if (fileCallback == null) {
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        fileCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        fileCallback = null;
    }

    private void dispatch(String name, String data) {
        for (Event event : new ArrayList<>(events)) {
            if (event.subscribe().equals(name)) {
                event.call(getContext(), data);
            }
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void postMessage(final String name, final String data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(name, data);
                }
            });
        }
    }

    private class ShopClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setTokenCookie(url);
            if (pageClient != null) {
                pageClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (pageClient != null) {
                pageClient.onPageFinished(view, url);
            }
            dispatch("state", null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return pageClient != null && pageClient.shouldOverrideUrlLoading(view, url);
        }
    }
}
