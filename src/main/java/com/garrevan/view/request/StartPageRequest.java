/*
 * Fetches start page resources from a caller-supplied URL and sends 10018 with the returned file
 * name on success, or 10019 with the error message on failure or when offline.
 */
package com.garrevan.view.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页资源
 * 
 */
public class StartPageRequest extends ApiRequest {

	public static final String TAG14 = StartPageRequest.class.getSimpleName();

	public StartPageRequest(String url) {
		method = "GET";
		path = url;
	}

	@Override
	public String getFullUrl() {
		// path holds the caller's whole URL, so the constructor argument must be absolute.
		return path;
	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		// A response without a file name only logs, so neither 10018 nor 10019 is sent.
		if (!json.has("fileName")) {
			Logger.error(TAG14, "请求启动页未返回文件名称");
		} else {
			HandlerRegistry.sendMsg(10018,
					json.getString("fileName"));
		}
	}

	@Override
	protected void onFailure() {
		HandlerRegistry.sendMsg(10019, message);
	}

	@Override
	protected void onOffline() {
		HandlerRegistry.sendMsg(10019, message);
	}

}
