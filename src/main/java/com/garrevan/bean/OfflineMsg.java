package com.garrevan.bean;

import com.google.gson.JsonArray;

/**
 * A message pushed while the user was offline; it is handed on to the message receiver as JSON, with the fields the receiver reads.
 */
public class OfflineMsg {
	private String cmd;
	private String from;
	private String sid;
	private String did;
	private String uid;
	private String fuid;
	private String nick;
	private String deviceName;
	private String sceneName;
	private String msg;
	private String ts;
	private String type;
	private String intro;
	private String param;
	private String title;
	private JsonArray aid;
	private JsonArray fids;

	public String getCmd() {
		return cmd;
	}
}
