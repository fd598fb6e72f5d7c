/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * holds the shop's client id and the signed-in buyer's token; logging out drops the token and the
 * shop's cookies.
 */
package com.youzan.androidsdk;

import android.content.Context;
import android.webkit.CookieManager;

import com.youzan.androidsdk.basic.YouzanBasicSDKAdapter;

public class YouzanSDK {
    private static String clientId;
    private static YouzanBasicSDKAdapter adapter;
    private static YouzanToken token;

    public static synchronized void init(Context context, String clientId, YouzanBasicSDKAdapter adapter) {
        YouzanSDK.clientId = clientId;
        YouzanSDK.adapter = adapter;
    }

    public static synchronized void userLogout(Context context) {
        token = null;
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /** The browser hands the token it is synced with. */
    public static synchronized void setToken(YouzanToken newToken) {
        token = newToken;
    }

    public static synchronized YouzanToken getToken() {
        return token;
    }
}
