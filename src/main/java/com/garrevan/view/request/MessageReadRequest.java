/*
 * Marks a message as read or unread with PUT /message/read/<id> and body {"read": readFlag} on the
 * API v2 server. Success only logs the response, while failure and offline send 10015, so
 * listeners hear only about errors.
 */
package com.garrevan.view.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言已读
 * 
 */
public class MessageReadRequest extends ApiRequest {

	public static final String TAG13 = MessageReadRequest.class.getSimpleName();
	
	private String readFlag;
	
	public MessageReadRequest(String messageId, String readFlag) {
		method = "PUT";
		this.readFlag = readFlag;
		path = "/message/read/"+messageId;
	}

	@Override
	public String getFullUrl() {
		return ServerEnvironment.apiV2Url + path;
	}

	@Override
	public String getBody() {
		return CommonUtils.buildJsonString(
				new String[]{"read"}, 
				new Object[]{readFlag});
	}
	
	@Override
	protected void onSuccess(JSONObject json) throws JSONException {
		if (json != null) {
			Logger.info(TAG13, "json=" + json.toString());
		}
	}

	@Override
	protected void onFailure() {
		HandlerRegistry.sendMsg(10015);
	}
	
	@Override
	protected void onOffline() {
		HandlerRegistry.sendMsg(10015);
	}

}
