/*
 * Wraps the app's private SharedPreferences file "cloudwindow" behind static accessors.
 * loadUserCache or loadDeviceCache must run first, because they assign prefs. Until then putAll
 * and remove log and return false, and every getter returns its default. loadUserCache fills the
 * global login user from prefs and the database, and loadDeviceCache fills the global credentials.
 */
package com.garrevan.base.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.ixritec.machtalk.util.export.Constant;

public class CacheManager {
	/**
	 * Null until one of the load methods runs; every static accessor reads through it.
	 */
	private static SharedPreferences prefs = null;
	private static String TAG = CacheManager.class.getSimpleName();

	public static void loadUserCache() {

		prefs = AppGlobals.appContext.getSharedPreferences(
				"cloudwindow", Context.MODE_PRIVATE);
		String username = prefs.getString("username", null);
		String uid = prefs.getString("userId", null);
		// The stored user id is preferred as the database key, falling back to the username. If
		// neither is stored, loadUser receives a null key value.
		DBUtil.KeyType keyType = DBUtil.KeyType.UID;
		String keyValue = uid;
		if (uid == null)
		{
			keyType = DBUtil.KeyType.USER_NAME;
			keyValue = username;
		}
		if (username != null) {
			AppGlobals.loginUser.setLoginName(username);
		}

		// The user load clears the debug flag and the device load sets it, so whichever ran last
		// decides its value.
		AppGlobals.isDebugMode = false;
		DBUtil.getInstance().loadUser(AppGlobals.loginUser, keyType, keyValue);
		String third_username = prefs.getString("third_username", null);
		String third_password = prefs.getString("third_password", null);
		// A temp user is set only when both values are stored; otherwise it is cleared, so an
		// earlier one does not carry over.
		if (third_username != null && third_password != null) {
			AppGlobals.tempUser = new User(third_username, third_password);
		} else {
			AppGlobals.tempUser = null;
		}
		// Type 1 is used when no type was stored.
		int type = prefs.getInt("userType", 1);
		AppGlobals.loginUser.setType(Constant.USER_LOGIN_TYPE.valueOf(type));
	}
	
	public static void loadDeviceCache(String sn, String password) {

		prefs = AppGlobals.appContext.getSharedPreferences(
				"cloudwindow", Context.MODE_PRIVATE);
		String deviceTid = prefs.getString("DEVICE_ID", null);
		String key = prefs.getString("DEVICE_PIN", null);
		AppGlobals.isDebugMode = true;
		// The stored id and pin go into account and token, while the arguments sn and password go
		// into nonce and secret.
		AppGlobals.credentials.setAccount(deviceTid);
		AppGlobals.credentials.setToken(key);
		AppGlobals.credentials.setNonce(sn);
		AppGlobals.credentials.setSecret(password);
	}

	/**
	 * Keys and values are paired by index, and a length mismatch writes nothing and returns false.
	 * Values of other types, such as Double or null, are skipped while the call still returns
	 * true. commit writes synchronously.
	 */
	public static boolean putAll(String[] keys, Object[] values) {
		if (prefs != null) {
			if (keys.length == values.length) {
				SharedPreferences.Editor edit = prefs.edit();
				for (int i = 0; i < keys.length; i++) {
					if (values[i] instanceof String) {
						edit.putString(keys[i], (String) values[i]);
					} else if (values[i] instanceof Boolean) {
						edit.putBoolean(keys[i], (Boolean) values[i]);
					} else if (values[i] instanceof Integer) {
						edit.putInt(keys[i], (Integer) values[i]);
					} else if (values[i] instanceof Long) {
						edit.putLong(keys[i], (Long) values[i]);
					} else if (values[i] instanceof Float) {
						edit.putFloat(keys[i], (Float) values[i]);
					}
				}
				edit.commit();
				return true;
			}
		} else {
			StringBuilder builder = new StringBuilder();
			for (String key : keys) {
				builder.append(key).append(",");
			}
			Logger.d(TAG, "CacheManager未初始化，无法添加key:" + builder.toString());
		}
		return false;
	}

	public static String getString(String key, String defaultVal) {
		return (prefs != null) ? prefs.getString(key, defaultVal) : defaultVal;
	}

	public static boolean getBoolean(String key, boolean defaultVal) {
		return (prefs != null) ? prefs.getBoolean(key, defaultVal)
				: defaultVal;
	}
	
	public static int getInt(String key) {
		// A missing key or an unloaded cache gives 0.
		return getInt(key,0);
	}

	public static int getInt(String key,int defaultInt) {
		return (prefs != null) ? prefs.getInt(key, defaultInt) : defaultInt;
	}

	public static long getLong(String key) {
		return (prefs != null) ? prefs.getLong(key, 0) : 0;
	}
	
	public static boolean remove(String key) {
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove(key);
			edit.commit();
			return true;
		} else {
			Logger.d(TAG, "CacheManager未初始化，无法删除key:" + key);
		}
		return false;
	}
}
