package com.garrevan.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.garrevan.AppConfig;
import com.garrevan.garrevan.adapter.MachtalkEventListener;
import com.ixritec.machtalk.MachtalkSDK;

/**
 * The Application: points the app API at its configured server, starts the cloud SDK in every
 * process, registers the app's SDK event listener and keeps the app-wide state the screens read.
 */
public class CloudWindowApp extends Application {

	private static final String TAG = CloudWindowApp.class.getSimpleName();

	/** The app is in front; cleared when its last page goes to the background. */
	public static boolean isForeground = false;
	/** Query the status of all devices again when a page comes to the front. */
	public static boolean needDevStatusQuery = false;
	/** A page of the app exists (a pushed message is then seen at once). */
	public static boolean isRunning = false;
	/** The cloud SDK has finished its start. */
	public static boolean isReady = false;
	public static boolean pushStarted = false;
	public static boolean splashShown = false;

	/** Location of the phone, shared by the pages (home weather, device binding). */
	public LocationHelper locationClient;
	public LocationHelper locationHelper;
	/** State of the mall info request: 1 failed, 2 web mall, 3 Youzan mall. */
	public int mallInfoStatus = 0;

	private int activityCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		AppGlobals.appContext = this;
		ServerEnvironment.setBaseUrl(getSharedPreferences(ServerEnvironment.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(ServerEnvironment.KEY_API_BASE_URL, ServerEnvironment.apiBaseUrl));
		MachtalkSDK.init(this, ThirdPartyAppConfig.appCode, String.valueOf(AppConfig.VERSION_CODE), new MachtalkSDK.IInitCallback() {
			@Override
			public void onFailed(String error) {
				Logger.error(TAG, "SDK init failed: " + error);
			}

			@Override
			public void onSuccess() {
				isReady = true;
			}
		});
		MachtalkSDK.getMessageManager().addListener(new MachtalkEventListener());
		locationClient = new LocationHelper(this);
		locationHelper = locationClient;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				isRunning = ++activityCount > 0;
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				isRunning = --activityCount > 0;
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}
}
