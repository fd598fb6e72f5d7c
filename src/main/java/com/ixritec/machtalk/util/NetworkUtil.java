/*
 * Answers whether the device has a connected active network; isNetworkAvailable is an alias of
 * isAvailable.
 */
package com.ixritec.machtalk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks of the SDK.
 */
public class NetworkUtil {

    /**
     * 网络是否可用
     */
    public static boolean isAvailable(Context context) {
        // A null context, a missing connectivity service or no active network all count as no
        // network.
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isAvailable(context);
    }
}
