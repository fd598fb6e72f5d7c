package com.garrevan.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Youzan login token.
 */
public class YouZanTokenInfo {
	private String access_token;
	private String cookie_key;
	private String cookie_value;

	/** The token in the form the Youzan SDK reads. */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("access_token", access_token);
		json.put("cookie_key", cookie_key);
		json.put("cookie_value", cookie_value);
		return json;
	}
}
