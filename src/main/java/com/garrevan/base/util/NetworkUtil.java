/*
 * Static checks over the system services, each made through the application context;
 * isNetworkConnected and isConnected give the same answer as isNetworkAvailable.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * State of the phone's network.
 */
public class NetworkUtil {

	/** A network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as not connected rather than failing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	/** Wi-Fi is switched on. */
	public static boolean isWifiEnabled(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Enabled Wi-Fi need not mean connected; use isNetworkAvailable for that.
		return wm != null && wm.isWifiEnabled();
	}
}
