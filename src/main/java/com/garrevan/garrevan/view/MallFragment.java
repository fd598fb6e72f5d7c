/*
 * Hosts the mall web page in a tab fragment and keeps its header in step with whether the home
 * page is showing. onViewInitialized picks the home URL based on whether a password is stored,
 * sets up the WebView and loads that URL through loadHomeUrl. loadHomeUrl resets session cookies
 * and adds either signed user headers or a logout header. Login and logout messages reload home by
 * the same path, while reload and reset messages reload the current page or return to home. Link
 * taps are not followed in place: MallWebClient hands them to the in-app browser page and sets
 * urlOverridden, which blocks reload messages until the fragment resumes or a load error arrives.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.ixritec.machtalk.util.AppSession;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("JavascriptInterface")
public class MallFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = MallFragment.class.getSimpleName();

    private WebView webView;

    private TextView titleView;

    private ImageView backImage;

    private ImageView refreshButton;

    private View topBar;

    /**
     * URL of the page the WebView last finished loading; set by loadHomeUrl and then by
     * onPageFinished, and compared with homeUrl to decide the header state and whether back
     * navigation is allowed.
     */
    private String currentUrl;

    /**
     * Home URL, with the login name appended when signed in; every loadHomeUrl call replaces it,
     * so after a login or logout message it points at the new home.
     */
    private String homeUrl;
    private RotateAnimation rotateAnimation;

    /**
     * True once a link tap has been handed to the in-app browser; while set, reload messages are
     * ignored. It is cleared in onResume and onReceivedError.
     */
    private boolean urlOverridden;

    private WebSettings webSettings;
    /**
     * Header tint read from R.color.c5 in initViews and applied to the title and the refresh icon.
     */
    private int titleColor;

    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            refreshButton.startAnimation(rotateAnimation);
        }
    };
    private boolean pendingRefresh = false;

    /**
     * Assigned in onViewInitialized; loadHomeUrl returns without loading while it is still null.
     */
    private CookieManager cookieManager;

    private Handler handler;

    /**
     * Hook checked before every message; an override returning false drops all of them, including
     * login and logout.
     */
    protected boolean canHandleMessages() {
        return true;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (!canHandleMessages()) {
            return;
        }
        // Routes by message code: 1001 goes to logout, 1007 to login, 9004 to reload, 9019 to
        // reset, and anything else to the empty onOtherMessage hook.
        switch (msg.what) {
            case 1001:
                onLogoutMessage(msg);
                break;
            case 1007:
                onLoginMessage(msg);
                break;
            case 9004:
                onReloadMessage(msg);
                break;
            case 9019:
                onResetMessage(msg);
                break;
            default:
                onOtherMessage(msg);
                break;
        }
    }


    protected void onOtherMessage(Message msg) {
    }

    /**
     * Reloads the current page with a plain loadUrl, so without the signed headers; skipped while
     * a tapped link is open in the in-app browser or before the WebView exists.
     */
    protected void onReloadMessage(Message msg) {
        if (!urlOverridden && webView != null) {
            webView.loadUrl(currentUrl);
        }
    }

    protected void onResetMessage(Message msg) {
        // Acts only away from home: it drops the back history, loads the home URL plainly and puts
        // the header into its home state at once instead of waiting for onPageFinished.
        if (!currentUrl.equals(homeUrl)) {
            webView.clearHistory();
            webView.loadUrl(homeUrl);
            titleView.setVisibility(View.VISIBLE);
            backImage.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        }
    }

    protected void onLoginMessage(Message msg) {
        Logger.info(LOG_TAG, "开始登录商城.");

        // Messages that arrive before onViewInitialized has set homeUrl, or after the fragment has
        // detached, are ignored.
        if (getActivity() == null || webView == null || homeUrl == null) {
            return;
        }

        // The signed-in home URL joins the base, the logged-in path and the login name; passing
        // false adds the ts, uid and key headers, so AppSession.user must be set.
        loadHomeUrl(ServerEnvironment.apiBaseUrl + getResources().getString(R.string.url_mall_logined) + AppSession.user.getLoginName(), false);
    }

    protected void onLogoutMessage(Message msg) {
        Logger.info(LOG_TAG, "开始退出商城.");

        if (getActivity() == null || webView == null || homeUrl == null) {
            return;
        }

        // Loads the signed-out home URL with the logout header instead of the user headers;
        // homeUrl becomes this URL.
        loadHomeUrl(ServerEnvironment.apiBaseUrl + getResources().getString(R.string.url_mall), true);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_mall, null);
    }

    @Override
    protected void initViews(View view) {
        webView = (WebView) view.findViewById(R.id.mall_web);
        titleView = (TextView) view.findViewById(R.id.title);
        backImage = (ImageView) view.findViewById(R.id.back_img);
        refreshButton = (ImageView) view.findViewById(R.id.btn_fun1);
        topBar = view.findViewById(R.id.top);

        titleColor = getResources().getColor(R.color.c5);
    }

    @Override
    protected void initData() {
        // The listener sits on the WebView, so it only sees back presses while the WebView has
        // focus.
        webView.setOnKeyListener(new BackKeyListener());
        backImage.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onViewInitialized() {
        ImmersionBar.setTitleBar(activity, topBar);
        titleView.setText(R.string.tab_mall);
        refreshButton.setImageResource(R.drawable.refresh_img);

        // Refresh is shown and back hidden until the first page finishes; onPageFinished then sets
        // both from whether that page is home.
        refreshButton.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);

        topBar.setBackgroundResource(R.color.white);
        refreshButton.setColorFilter(titleColor);
        titleView.setTextColor(titleColor);

        // Whether a password is stored chooses between the signed-in and signed-out home URL.
        if (AppGlobals.hasPassword()) {
            homeUrl = ServerEnvironment.apiBaseUrl + getResources().getString(R.string.url_mall_logined) + AppSession.user.getLoginName();
        } else {
            homeUrl = ServerEnvironment.apiBaseUrl + getResources().getString(R.string.url_mall);
        }

        currentUrl = homeUrl;

        webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // 根据系统字体缩放调整网页文字大小
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                float fontScale = android.provider.Settings.System.getFloat(getActivity().getContentResolver(), "font_scale");
                Logger.info(LOG_TAG, "fontScale=" + fontScale);
                // Only above KitKat: a font_scale of 1.1 gives 95 percent, 1.15 or more gives 90
                // percent, and 1.0 or less keeps the default zoom. A missing setting is logged and
                // leaves the zoom alone.
                if (fontScale > 1 && fontScale < 1.15) {
                    webSettings.setTextZoom(95);
                } else if (fontScale >= 1.15) {
                    webSettings.setTextZoom(90);
                }
            } catch (Settings.SettingNotFoundException e) {
                Logger.d(LOG_TAG, e.getMessage());
            }


        }
        webSettings.setJavaScriptEnabled(true);
        // Page scripts can call toAppLogin on the object named myInterfaceName to open the app
        // login page.
        webView.addJavascriptInterface(new AppLoginBridge(), "myInterfaceName");

        webView.setWebViewClient(new MallWebClient());

        // createInstance has to run before loadHomeUrl calls CookieSyncManager.getInstance, which
        // on older platforms throws if no instance exists yet.
        CookieSyncManager.createInstance(getActivity());
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        Logger.info(LOG_TAG, "load currentUrl: " + currentUrl);
        // Must come after the cookieManager assignment, because loadHomeUrl returns early while it
        // is null.
        loadHomeUrl(currentUrl, false);

        // The refresh animation is built only here, and the refresh click depends on it.
        initRotateAnimation();
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        // Dark status bar text on a white bar, matching the white header set in onViewInitialized.
        immersionBar.statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.white)
                .init();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Refresh replays the current URL with a plain loadUrl, so no user headers are sent and
        // cookies are not reset.
        if (id == R.id.btn_fun1) {
            refreshButton.startAnimation(rotateAnimation);
            webView.loadUrl(currentUrl);
        } else if (id == R.id.back_img) {
            // Header back only moves when away from home and history exists; otherwise the tap
            // does nothing.
            if (!currentUrl.equals(homeUrl) && webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    private void initRotateAnimation() {
        // One full turn from 0 to 360 degrees about the icon's center over 1000 ms, played once
        // and not held at the end.
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setFillAfter(false);
        rotateAnimation.setRepeatCount(0);
    }

    /**
     * 加载首页
     *
     * @param url    指定url
     * @param logout 是否正在登出
     */
    private void loadHomeUrl(String url, boolean logout) {
        // Calls made before onViewInitialized, or with a null URL, do nothing.
        if (cookieManager == null || webView == null || url == null) {
            return;
        }
        // Session cookies are removed and synced before each home load; persistent cookies are
        // left in place.
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();
        // Both URLs are reset so that onPageFinished treats the new page as home.
        homeUrl = url;
        currentUrl = homeUrl;

        // Sent as extra HTTP headers with this one request: logout=1 when signing out; otherwise
        // ts as the current time in milliseconds, the user's uid, and key as a digest of the API
        // key followed by that same ts, which ties key to ts.
        Map<String, String> map = new HashMap<>();
        if (logout) {
            map.put("logout", "1");
        } else {
            String ts = String.valueOf(new Date().getTime());
            map.put("ts", ts);
            map.put("uid", AppSession.user.getUid());
            map.put("key", CommonUtils.digestHex((AppSession.user.getAPIkey() + ts), 32));
        }

        webView.loadUrl(url, map);
    }

    /**
     * 返回键监听
     */
    class BackKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Consumes only the ACTION_DOWN of back, and only when history exists and the page is
            // not home; every other key, and back on home, returns false so the activity handles
            // it.
            boolean result = false;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                        if (!homeUrl.equals(currentUrl)) {
                            // Turns off the cache for the page being returned to; nothing here
                            // restores the mode, so later loads in this WebView also skip the
                            // cache.
                            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                            webView.goBack();
                            result = true;
                        }
                    }
                    break;
            }
            return result;
        }
    }

    class MallWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            openInAppWeb(url);
            urlOverridden = true;
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A load error clears the flag so reload messages reach the WebView again.
            urlOverridden = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.info(LOG_TAG, "OnPageFinished url: " + url);
            if (webSettings != null) {
                webSettings.setBlockNetworkImage(false);
            }
            // When the finished URL equals homeUrl exactly, the header shows the title and hides
            // back and refresh; otherwise it does the reverse. A home URL that redirects elsewhere
            // therefore ends up with the back header.
            currentUrl = url;

            if (homeUrl.equals(currentUrl)) {
                titleView.setVisibility(View.VISIBLE);
                backImage.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.GONE);
                backImage.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }

    private class AppLoginBridge {
        /**
         * The annotation is what makes this method callable from page scripts on API 17 and later.
         */
        @JavascriptInterface
        public void toAppLogin() {

            Intent intent = PageIntents.createIntent("app_login");
            startActivity(intent);
        }
    }

    /**
     * 开启内部浏览器
     *
     * @param url 要跳转的商城地址
     */
    private void openInAppWeb(String url) {
        // The browser page receives the tapped URL and the type mall as extras.
        Intent intent = PageIntents.createIntent("app_web");
        intent.putExtra("url", url);
        intent.putExtra("type", "mall");
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the in-app browser clears the link flag so reload messages work again.
        urlOverridden = false;
        WebViewHelper.resumeWebView(webView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Cache, history and cookies are cleared before the WebView is destroyed. The cookie
            // calls act on the process-wide CookieManager, so other WebViews lose their cookies
            // too.
            clearWebCache();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
    }


    @Override
    public void onPause() {
        super.onPause();
        webView.clearFocus();
        WebViewHelper.pauseWebView(webView);
    }

    private void clearWebCache() {
        webView.clearCache(true);
        webView.clearHistory();
        // API 22 and later remove all cookies and flush to storage; older releases use
        // CookieSyncManager, started and synced around the removal.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }
}
