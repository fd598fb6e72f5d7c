/*
 * Holds static state shared across the whole process: the application Context, device and session
 * identifiers, the logged-in and temporary User objects, auth credentials, version and locale
 * settings, and run-state flags. Callers read and write the fields directly. getLocale
 * dereferences appContext unless chineseLocale is true, so appContext must be assigned before that
 * call.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.domain.AuthInfo;
import com.garrevan.base.domain.User;

import java.util.Locale;

public class AppGlobals {
	public static Context appContext = null;
	public static String deviceId;

	/**
	 * Backing counter for both request-id methods; it starts at 0, so the first id issued is "1".
	 */
	private static int requestSequence = 0;

	// 开发/测试标识
	public static boolean isDebugMode = false;
	public static User loginUser=new User();

	public static User tempUser=new User();

	public static AuthInfo credentials = new AuthInfo();
	public static AppVersion appVersion = null;
	public static String languageCode;
	public static String channelName;
	public static boolean autoUpdate = true;
	
	public static boolean isOfflineMode = false;
	public static boolean isFirstLaunch = false;
	public static boolean isUpdating = false;

	public static boolean chineseLocale = false;
	public static boolean isPaused = false;
	public static boolean isInitialized = false;
	public static boolean isLoggedIn = false;
	public static String authToken;
	public static String sessionId = null;

	public static boolean isCacheEnabled = false;

	/**
	 * Overwrites the token and secret on the shared credentials object in place, so code holding a
	 * reference to it sees the new values.
	 */
	public static void saveCredentials(String token, String secret){
		credentials.setToken(token);
		credentials.setSecret(secret);
		CacheManager.putAll(new String[]{}, new Object[]{});
	}
	public static boolean hasPassword(){
		return !TextUtils.isEmpty(loginUser.getPassword());
	}
	/**
	 * Increments before formatting, so ids run "1", "2" and so on; currentRequestId returns the
	 * last id issued, or "0" before any call.
	 */
	public static String nextRequestId(){
		return String.valueOf(++requestSequence);
	}

	public static String currentRequestId() {
		return String.valueOf(requestSequence);
	}

	public static Locale getLocale() {
		return chineseLocale?Locale.CHINA:appContext.getResources().getConfiguration().locale;
	}
}
