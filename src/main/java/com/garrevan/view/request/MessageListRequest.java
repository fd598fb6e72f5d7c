/*
 * Requests one page of messages for this device with GET /message/list on the API v2 server and
 * sends 10013 with the JSON on success, or 10014 on failure or when offline.
 */
package com.garrevan.view.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言列表
 * 
 */
public class MessageListRequest extends ApiRequest {

	public static final String TAG12 = MessageListRequest.class.getSimpleName();
	
	public MessageListRequest(int page, int pageSize) {
		method = "GET";
		// The query is built into path at construction, reading AppGlobals.deviceId at that
		// moment; the values are inserted without encoding.
		path = "/message/list?page=" + page + "&count=" + pageSize + "&deviceId=" + AppGlobals.deviceId;
	}

	@Override
	public String getFullUrl() {
		return ServerEnvironment.apiV2Url + path;
	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		// A null response sends neither message.
		if (json != null) {
			Logger.info(TAG12, "json=" + json.toString());
			HandlerRegistry.sendMsg(10013, json);
		}
	}

	@Override
	protected void onFailure() {
		HandlerRegistry.sendMsg(10014);
	}

	@Override
	protected void onOffline() {
		HandlerRegistry.sendMsg(10014);
	}

}
