/*
 * Each helper wraps one Baidu LocationClient built on the application context, so holding a helper
 * does not keep an activity alive. A page registers its listener, calls start, and later calls
 * stop and unregister.
 */
package com.garrevan.base;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;

/**
 * The phone's location, over the Baidu location client.
 */
public class LocationHelper {

	private final LocationClient client;

	public LocationHelper(Context context) {
		client = new LocationClient(context.getApplicationContext());
	}

	public void register(BDAbstractLocationListener listener) {
		client.registerLocationListener(listener);
	}

	public void registerListener(BDAbstractLocationListener listener) {
		register(listener);
	}

	public void unregister(BDAbstractLocationListener listener) {
		client.unRegisterLocationListener(listener);
	}

	public void start() {
		client.start();
	}

	public void stop() {
		client.stop();
	}
}
