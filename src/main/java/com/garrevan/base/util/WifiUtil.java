package com.garrevan.base.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi as the device configuration needs it: on/off, and the network it is joined to.
 */
public class WifiUtil {

	private final Context context;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;

	public WifiUtil(Context context) {
		this.context = context.getApplicationContext();
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public void init() {
		refreshWifiInfo();
	}

	/** Switches Wi-Fi on when it is off. */
	public void prepare() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public void refreshWifiInfo() {
		wifiInfo = wifiManager.getConnectionInfo();
	}

	public boolean isWifiEnabled() {
		return wifiManager != null && wifiManager.isWifiEnabled();
	}

	/** SSID of the joined network at the last refresh, without quotes; null when none. */
	public String getSSID() {
		if (wifiInfo == null || wifiInfo.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
			return null;
		}
		String ssid = wifiInfo.getSSID();
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** The phone is joined to the given network now. */
	public boolean isConnectedTo(String ssid) {
		refreshWifiInfo();
		return ssid != null && ssid.equals(getSSID());
	}
}
