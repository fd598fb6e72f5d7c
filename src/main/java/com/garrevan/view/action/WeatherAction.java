/*
 * Loads weather data into the page's device, either from a cache in ViewGlobal that is at most one
 * hour old or by a GET request made on a background thread. Both paths set the inherited value
 * field, to "1" on success or to a localized failure string, and then run the callback Condition
 * through DeviceViewHelper.runCondition. The remote path looks up the client IP, builds the query
 * URL with buildUrl, and stores a successful result back into ViewGlobal with the current time.
 * clear sets flag so that a worker not yet past its IP lookup returns without requesting.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.request.GenericRequest;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpExecutor;
import com.garrevan.base.util.Logger;
import com.garrevan.view.R;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ViewGlobal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAction extends BaseAction {
	
	private static final String TAG = WeatherAction.class.getSimpleName();
	
	/**
	 * Page info taken from the container; when it is null, perform does nothing and no callback
	 * runs.
	 */
	private BaseDevice device;
	
	/**
	 * Condition run after every outcome; setCallback must be called before perform, or null is
	 * what runCondition receives.
	 */
	private Condition callback;
	
	/**
	 * Set by clear and read by the worker thread, which returns without touching value, the cache
	 * or the callback once it sees true.
	 */
	private boolean flag = false;
	
	private Context mContext;

	@Override
	public boolean perform(final XmlViewContainer container, Context context, Object... params) {
		device = container.getPageInfo();
		if (device != null) {
			mContext = context;
			JSONObject weatherJson = ViewGlobal.getInstance().getWeatherInfo();
			// Stays 0 if the getter throws, so currentTime - time exceeds the interval and a fresh
			// request is made.
			long time = 0;
			try {
				time = ViewGlobal.getInstance().getWeatherReqTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
			long currentTime = System.currentTimeMillis();
			// cached weather is reused for one hour
			long interval = 60 * 60 * 1000l;
			// With the cache stored at time t, it is reused while now - t <= 3,600,000 ms; at t +
			// 3,600,001 the else branch requests again.
			if (weatherJson != null
					&& (currentTime - time) <= interval) {
				value = "1";
				Logger.info(TAG, "天气不需要更新，使用缓存中天气信息");
				try {
					DeviceViewHelper.updateWeather(container.getPageInfo(), weatherJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DeviceViewHelper.runCondition(container, callback, new Object[] {});
			} else {
				// The request runs off the calling thread, so perform has already returned false
				// when the result arrives and the callback fires later from this worker.
				new Thread() {

					@Override
					public void run() {
						if (flag) {
							return;
						}
						// The IP lookup is tried up to three times and stops at the first non-null
						// result.
						String location = CommonUtils.getClientIp();
						if (location == null) {
							location = CommonUtils.getClientIp();
							if (location == null) {
								location = CommonUtils.getClientIp();
							}
						}
						// Checked again because clear may have been called during the IP lookup.
						if (flag) {
							return;
						}
						if (location != null) {
							JSONObject weatherDataJson = reqWeather(location);
							if (weatherDataJson != null) {
								value = "1";
								try {
									DeviceViewHelper.updateWeather(container.getPageInfo(), weatherDataJson);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								DeviceViewHelper.runCondition(container, callback, new Object[] {});
								// The cache is written only on success and stamped with the
								// completion time; a failure leaves any older cached data in
								// place.
								ViewGlobal.getInstance().setWeatherInfo(
										weatherDataJson, System.currentTimeMillis());
							} else {
								value = mContext.getString(R.string.req_weather_fail);
								DeviceViewHelper.runCondition(container, callback, new Object[] {});
							}
						} else {
							value = mContext.getString(R.string.req_weather_fail);
							DeviceViewHelper.runCondition(container, callback, new Object[] {});
						}
					}
					
				}.start();
			}
		}
		// Returns false on every path, cached or asynchronous.
		return false;
	}
	
	/**
	 * 根据IP地址请求天气信息
	 */
	private JSONObject reqWeather(String ip) {
		// Returns the response body object only when the result code is "0" and the body key
		// exists; it returns null when the app code is not configured, when the code is anything
		// else, or when URL encoding fails. The authorization header is built from
		// ThirdPartyAppConfig.callbackUrl.
		JSONObject weatherDataJson = null;
		if (ThirdPartyAppConfig.callbackUrl == null) {
			Logger.error(TAG,"阿里天气APPCODE未配置，天气无法使用！");
			return null;
		} else {
			Map<String,String> headers = new HashMap<String, String>();
			headers.put("Authorization", "APPCODE " + ThirdPartyAppConfig.callbackUrl);
			Map<String, String> queries = new HashMap<String, String>();
			// An empty key makes buildUrl append the IP bare, with no "key=" before it.
			queries.put("", ip);
			queries.put("need3HourForcast", "0");
			queries.put("needAlarm", "0");
			queries.put("needHourData", "0");
			queries.put("needIndex", "0");
			queries.put("needMoreDay", "0");
			String urlSend;
			try {
				urlSend = buildUrl(ThirdPartyAppConfig.weatherHost,"/ip-to-weather", queries);
				GenericRequest request = new GenericRequest(urlSend, "GET");
				request.setShouldParse(false);
				HttpExecutor.execute(request, headers);
				JSONObject result = request.getData();
				// optString yields "" for a missing code, so a response without one takes the
				// error branch.
				if (result != null && result.optString("showapi_res_code").equals("0")) {
					if (result.has("showapi_res_body")) {
						weatherDataJson = result.optJSONObject("showapi_res_body");
					}
				} else {
					Logger.error(TAG, "天气接口异常");
				}
				Logger.info(TAG,result == null ? "" : result.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return weatherDataJson;
		}
	}
	
	/**
	 * 拼接Url
	 */
	private static String buildUrl(String host, String path, Map<String, String> queries) throws UnsupportedEncodingException {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(host);
		if (!TextUtils.isEmpty(path)) {
			sbUrl.append(path);
		}
		if (null != queries) {
			StringBuilder sbQuery = new StringBuilder();
			for (Map.Entry<String, String> query : queries.entrySet()) {
				if (0 < sbQuery.length()) {
					sbQuery.append("&");
				}
				if (TextUtils.isEmpty(query.getKey()) && !TextUtils.isEmpty(query.getValue())) {
					sbQuery.append(query.getValue());
				}
				if (!TextUtils.isEmpty(query.getKey())) {
					sbQuery.append(query.getKey());
					if (!TextUtils.isEmpty(query.getValue())) {
						sbQuery.append("=");
						sbQuery.append(URLEncoder.encode(query.getValue(), "utf-8"));
					}
				}
			}
			// '?' is added only when at least one entry produced query text.
			if (0 < sbQuery.length()) {
				sbUrl.append("?").append(sbQuery);
			}
		}

		return sbUrl.toString();
	}

	public Condition getCallback() {
		return callback;
	}

	public void setCallback(Condition callback) {
		this.callback = callback;
	}

	@Override
	public void clear() {
		// Only raises the flag; a thread already inside reqWeather still runs to the end.
		flag = true;
	}
	
	
}
