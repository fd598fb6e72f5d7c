/*
 * Wraps the SDK menu manager. loadMenu starts an asynchronous menu request; when it finishes, a
 * JavaScript success or failure callback is run in the WebView passed to the latest loadMenu call.
 * menuLoaded is reset at the start of each load and set to true only after a successful result
 * reaches the UI thread. The other public methods pass their arguments directly to the menu
 * manager.
 */
package com.garrevan.view.container;

import android.webkit.WebView;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.view.util.ViewGlobal;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.Guide;
import com.ixritec.machtalk.http.HttpCallback;

import org.json.JSONObject;

public class MenuController {
    
    private static final String TAG = MenuController.class.getSimpleName();

    public static final int REQUEST_CODE = 1076 + 1;
    
    /**
     * Read through isMenuLoaded. It stays false after a failed load until setMenuLoaded or a later
     * successful load changes it.
     */
    private boolean menuLoaded = false;
    private WebView webView;
    
    /**
     * The shared instance returned by getInstance, created when the class loads.
     */
    private static MenuController instance = new MenuController();
    
    public MenuController() {
    }

    public Guide getMenuItem(String type) {
        return MachtalkSDK.getMenuManager().fetchDevice(type);
    }
    
    public static MenuController getInstance() {
        return instance;
    }
    
    /**
     * Each call overwrites the webView field, so a callback from an earlier request reports to the
     * most recently given WebView.
     */
    public void loadMenu(String serviceId, WebView webView, String modelId, String deviceId) {
        menuLoaded = false;      
        this.webView = webView;
        
        // 根据加载结果回调页面中的appLoadMenuSuccessCallback()或appLoadMenuFailCallback()
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(Object t) {
                // The result is cast to Integer, but its value is never used; any delivered
                // success counts as loaded.
                handleSuccess((Integer) t);
            }
            public void handleSuccess(Integer errno) {
                notifyMenuLoaded(true);
            }

            @Override
            public void onFailed(String errno) {
                notifyMenuLoaded(false);
            }
        };
        
        MachtalkSDK.getMenuManager().sendRequest(serviceId, modelId, deviceId, callback);
    }

    public void updateMenu(String controlTable, String feedbackTable) {
        MachtalkSDK.getMenuManager().sendCommand(controlTable, feedbackTable);
    }

    public void saveMenu(String serviceId, String modelId, String deviceId,
            String controlTable) {
        MachtalkSDK.getMenuManager().sendCommandRaw(serviceId, modelId, deviceId, controlTable);
    }

    public String executeMenu(Guide item, JSONObject json) {
        return MachtalkSDK.getMenuManager().buildPayload(item, json);
    }

    /**
     * Does nothing unless a WebView is set and the app context is a RootActivity. The page update
     * is posted to the UI thread because WebView.loadUrl must run there.
     */
    private void notifyMenuLoaded(final boolean success) {
        if (webView != null) {
            if (AppGlobals.appContext instanceof RootActivity) {
                final RootActivity activity = (RootActivity) AppGlobals.appContext;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again inside the Runnable because webView or
                        // ViewGlobal.appContext can change before it runs.
                        if (ViewGlobal.appContext != null && webView != null) {
                            if (success) {
                                menuLoaded = true;
                                webView.loadUrl("javascript: appLoadMenuSuccessCallback()");
                            } else {
                                webView.loadUrl("javascript: appLoadMenuFailCallback()");
                            }
                        }
                    }
                });
            }
        }
    }
    
    public boolean isMenuLoaded() {
        return menuLoaded;
    }

    public void setMenuLoaded(boolean menuLoaded) {
        this.menuLoaded = menuLoaded;
    }
}
