/*
 * Loads one scene with GET /scene/<id> on the API v2 server, sending 10011 with the JSON on
 * success and 10012 on failure or when offline.
 */
package com.garrevan.view.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneRequest extends ApiRequest {

	public SceneRequest(String sceneId) {
		method = "GET";
		path = "/scene/" + sceneId;
	}

	@Override
	public String getFullUrl() {
		return ServerEnvironment.apiV2Url + path;
	}

	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		if (json != null) {
			HandlerRegistry.sendMsg(10011, json);
		}
	}

	@Override
	protected void onFailure() {
		HandlerRegistry.sendMsg(10012);
	}

	@Override
	protected void onOffline() {
		HandlerRegistry.sendMsg(10012);
	}
}
