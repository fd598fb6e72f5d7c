package com.garrevan.base.define;

/**
 * URLs of the app's own API. All derive from one base, {@link #apiBaseUrl}; CloudWindowApp reads it
 * at start from the preferences "garrevan_env", key "apiBaseUrl".
 */
public class ServerEnvironment {

	public static final String PREFS_NAME = "garrevan_env";
	public static final String KEY_API_BASE_URL = "apiBaseUrl";

	public static String apiBaseUrl;
	public static String APP_API_URL;
	public static String INFO_API_URL;
	public static String DEVICE_API_URL;
	public static String FAMILY_API_URL;
	public static String USER_API_URL;
	public static String apiV2Url;
	public static String appApiUrl;
	/** The shop's sign-in service (its own host); a setting points it at another server. */
	public static String storeUrl = "http://store.example/index.php/openapi/rpc/service";

	static {
		setBaseUrl("http://newapi.cloud.example");
	}

	/** Points every app-API URL at the given base (scheme, host and port, no trailing '/'). */
	public static void setBaseUrl(String baseUrl) {
		apiBaseUrl = baseUrl;
		APP_API_URL = baseUrl + "/app";
		INFO_API_URL = baseUrl + "/info";
		DEVICE_API_URL = baseUrl + "/device";
		FAMILY_API_URL = baseUrl + "/family";
		USER_API_URL = baseUrl + "/user";
		apiV2Url = baseUrl + "/v2";
		appApiUrl = baseUrl + "/appapi";
	}
}
