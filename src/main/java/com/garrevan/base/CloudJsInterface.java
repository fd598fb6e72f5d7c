package com.garrevan.base;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.garrevan.base.core.HandlerRegistry;
import com.ixritec.machtalk.MachtalkSDK;

/**
 * The "cloud" JavaScript object of a device's web page: the page controls its device through it and
 * opens the device's other pages. Page requests go to the device page as HandlerRegistry messages.
 */
public class CloudJsInterface {

	private final String deviceId;
	private final Activity activity;

	public CloudJsInterface(String deviceId, Activity activity) {
		this.deviceId = deviceId;
		this.activity = activity;
	}

	/** Sets a data point of the device. */
	@JavascriptInterface
	public void operate(final String dvid, final String value) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MachtalkSDK.getMessageManager().operateDevice(deviceId, dvid, value);
			}
		});
	}

	/** Asks the device for its status; it arrives through the page's post(). */
	@JavascriptInterface
	public void query() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MachtalkSDK.getMessageManager().queryDeviceStatus(deviceId);
			}
		});
	}

	@JavascriptInterface
	public void shareDevice() {
		HandlerRegistry.sendMsg(2032, deviceId);
	}

	@JavascriptInterface
	public void shareApp() {
		HandlerRegistry.sendMsg(2034);
	}

	@JavascriptInterface
	public void rename() {
		HandlerRegistry.sendMsg(2035);
	}

	@JavascriptInterface
	public void delete() {
		HandlerRegistry.sendMsg(2036);
	}

	@JavascriptInterface
	public void messages() {
		HandlerRegistry.sendMsg(2033, deviceId);
	}

	@JavascriptInterface
	public void rebind() {
		HandlerRegistry.sendMsg(2037);
	}

	@JavascriptInterface
	public void about(String attr) {
		HandlerRegistry.sendMsg(2039, attr);
	}

	@JavascriptInterface
	public void users() {
		HandlerRegistry.sendMsg(2055);
	}

	@JavascriptInterface
	public void toast(String text) {
		HandlerRegistry.sendMsg(2089, text);
	}

	@JavascriptInterface
	public void exit() {
		HandlerRegistry.sendMsg(2060);
	}
}
