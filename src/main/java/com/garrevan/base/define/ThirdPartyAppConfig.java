package com.garrevan.base.define;

/**
 * Identity of this app towards its cloud and the third-party services it uses.
 */
public class ThirdPartyAppConfig {

	/** Application id on the cloud (numeric, sent as appId). */
	public static String appCode = "10";

	/** Application name: the product catalog id, and the category of the app's own intents. */
	public static String appName = "garrevan";
	public static String defaultAppName = appName;

	/** Page where the app can be downloaded (shared with a device). */
	public static String pageDownloadUrl = "http://www.cloud.example/app/download";

	/** Weather service APPCODE; null turns the weather off. */
	public static String callbackUrl = null;
	/** Weather service host (scheme and host, no trailing '/'). */
	public static String weatherHost = "http://ali-weather.showapi.com";

	public static String wxAppId = "wx0000000000000000";
	public static String wxAppSecret = "";
	public static String qqAppId = "";
	public static String qqAppKey = "";
	public static String weiboAppId = "";
	public static String weiboAppSecret = "";

	/** Shows the Youzan mall instead of the web mall. */
	public static boolean debugEnabled = false;
}
