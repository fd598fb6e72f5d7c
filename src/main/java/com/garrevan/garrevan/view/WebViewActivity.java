/*
 * Shows a web page named by intent extras in a ProgressWebView and lets that page drive device
 * menus through a JavaScript bridge registered as menuJs. processLogic reads the title, url and
 * deviceId, enables JavaScript, DOM storage and databases, normalizes the url and loads it.
 * PageClient then records main-frame failures, so onPageFinished can show or hide an exception
 * layout whose click reloads currentUrl. The loadFailed, currentUrl and backPending fields are
 * shared by these callbacks and the back handling. The screen finishes itself when a stored
 * message reports its device unbound or reset.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.ProgressWebView;
import com.garrevan.view.container.MenuController;
import com.garrevan.garrevan.service.DeviceManager2;

public class WebViewActivity extends BaseActivity {
    ProgressWebView webView;
    TextView title;
    View topBar;
    /**
     * url is the normalized start page; deviceId ties the page to a device for the menu calls and
     * the removal check. Either is null when its extra is absent.
     */
    private String url, deviceId;
    private String title6;
    private View exceptionLayout;
    private ImageView failImage;
    /**
     * Set by onReceivedError for a main-frame failure and consumed by the next onPageFinished.
     */
    private boolean loadFailed = false;
    /**
     * The page that a click on the exception layout reloads; it starts as the start url and
     * becomes the url of the last failed page.
     */
    private String currentUrl = null;
    /**
     * True while a back navigation started by back or onBackPressed is in progress, so
     * onPageFinished does not step back a second time on a failed page; it is reset after every
     * finished page.
     */
    private boolean backPending = false;
    private static final String TAG = WebViewActivity.class.getSimpleName();

    @Override
    protected void dispatchMessage(Message msg) {
        // msg.obj is a message id string; the activity finishes only when that stored message
        // belongs to this deviceId and its official id is unbind or reset. Every other message is
        // ignored.
        switch (msg.what) {
            case 9017:
                if (msg.obj instanceof String) {
                    Msg pushMsg = MsgUtil.findMsgById((String) msg.obj);
                    if (deviceId != null && pushMsg != null
                            && deviceId.equals(pushMsg.getDeviceId())
                            && ("unbind".equals(pushMsg.getOfficialId()) || "reset"
                            .equals(pushMsg.getOfficialId()))) {
                        Logger.info(TAG,
                                "device has been deleted,finish");
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    protected void findViewById() {
        webView = (ProgressWebView) findViewById(R.id.progressWebView);
        title = (TextView) findViewById(R.id.title);
        topBar = findViewById(R.id.top);
        exceptionLayout = findViewById(R.id.exception_layout);
        failImage = (ImageView) findViewById(R.id.fail_img);
    }

    @Override
    protected void processLogic() throws Exception {
        failImage.setImageResource(R.drawable.icon_face_data);
        Intent intent = getIntent();
        if (intent != null) {
            title6 = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
            deviceId = intent.getStringExtra("deviceId");
            // needTitle defaults to true, so the top bar is hidden only when the extra is
            // explicitly false.
            if (!intent.getBooleanExtra("needTitle", true)) {
                topBar.setVisibility(View.GONE);
            }
        }
        if (!TextUtils.isEmpty(title6)) {
            title.setText(title6);
        }
        // Registered before the first loadUrl, so the interface is already present on the first
        // page.
        webView.addJavascriptInterface(new MenuJsBridge(), "menuJs");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Below KitKat the database location is set explicitly; from KitKat on, remote debugging
        // of page content is turned on only when the app is built debuggable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath("/data/data/" + getPackageName()
                    + "/databases/");
        } else if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            ProgressWebView.setWebContentsDebuggingEnabled(true);
        }
        if (!TextUtils.isEmpty(url)) {
            Logger.info(TAG, "url=" + url);
            if (url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://")) {
                // intact
            } else {
                url = "http://" + url;
            }
            webView.loadUrl(url);
        }
        currentUrl = url;
        // Retrying clears loadFailed first, so the next onPageFinished hides the exception layout
        // unless the reload fails again.
        exceptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailed = false;
                webView.loadUrl(currentUrl);
            }
        });
    }

    @Override
    protected void setListener() {
        webView.setWebViewClient(new PageClient());
    }

    /**
     * Web history is walked first, and the activity closes only when there is none; backPending
     * marks the navigation as user-driven for onPageFinished.
     */
    @Override
    public void back(View view) {
        if (webView.canGoBack()) {
            backPending = true;
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Applies the same back rule as back(View), for the system back button.
        if (webView.canGoBack()) {
            backPending = true;
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key with history is consumed here and navigates within the page; without history
        // the base class handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is resumed here and paused in onStop through WebViewHelper, in step with the
        // activity lifecycle.
        WebViewHelper.resume(webView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.clearFocus();
        WebViewHelper.pause(webView);
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After a successful load the exception layout is hidden if it is shown. After a
            // failed load the flag is reset, the failed url is kept for retry, the exception
            // layout is shown and, unless a user back is in progress, the WebView steps back one
            // history entry.
            if (!loadFailed) {
                if (exceptionLayout.getVisibility() == View.VISIBLE) {
                    exceptionLayout.setVisibility(View.GONE);
                }
            } else {
                loadFailed = false;
                currentUrl = url;
                exceptionLayout.setVisibility(View.VISIBLE);
                if (webView.canGoBack() && !backPending) {
                    webView.goBack();
                }
            }
            backPending = false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // Every certificate error cancels the request instead of proceeding, so pages with
            // invalid certificates do not load.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources such as images or scripts are ignored; only a main-frame
            // error marks the load as failed.
            if (!request.isForMainFrame()) {
                return;
            }
            loadFailed = true;
            Logger.d(TAG,"=====onReceivedError");
        }
    }

    /**
     * Page JavaScript calls these methods as menuJs.<name>; WebView runs them on a background
     * thread, not the UI thread.
     */
    private class MenuJsBridge {
        /*
         * 功能描述：本function是用于通知h5项目根据设备数据加载菜单。
         */
        @JavascriptInterface
        public boolean loadMenu(String productkey, String iconpath, String title) {
            Logger.info(TAG, "cloud menu:loadMenu");
            // Passes the page's arguments and the WebView to MenuController; this method returns
            // false in every case.
            MenuController.getInstance().loadMenu(productkey, webView, iconpath,
                    title);
            return false;
        }

        /**
         * 功能描述：本方法用于设备控制时，将控制结果通知给私有云网页。
         */
        @JavascriptInterface
        public void transmitMenuCmd(String outdata) {
            Logger.info(TAG, "cloud menu:transmitMenuCmd");
            // Forwards the page's output data with this screen's deviceId, which is null if the
            // extra was missing.
            MenuController.getInstance().updateMenu(outdata, deviceId);
        }

        /**
         * 功能描述：本方法用于监听选择不同的菜单，由h5项目通知控制层继续后续的动作。
         */
        @JavascriptInterface
        public void execMenuCmd(String menuname, String cmd, String usesavedpm, String menuno) {
            Logger.d(TAG, "cloud menu:execMenuCmd");
            // With no known device for deviceId the call is dropped silently. Otherwise the chosen
            // menu is saved under the device and model ids and the loaded flag is reset.
            BaseDevice _device = DeviceManager2.getInstance().findDeviceById(deviceId);
            if (_device == null) {
                return;
            }
            MenuController.getInstance().saveMenu(_device.getDeviceId(), _device.getModelId(), menuname, menuno);
            MenuController.getInstance().setMenuLoaded(false);
        }

        /**
         * 功能描述：关闭菜单网页。
         */
        @JavascriptInterface
        public void closeMenuWeb() {
            // exit acts on the activity, so it is posted to the UI thread from the bridge thread;
            // the menu loaded flag is cleared after exiting.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exit();
                    MenuController.getInstance().setMenuLoaded(false);
                }
            });
        }
    }
}
