package com.garrevan.bean;

/**
 * Home page and client id of the Youzan mall.
 */
public class YouZanMallHomeInfo {
	private String url;
	private String clientId;

	public String getUrl() {
		return url;
	}

	public String getClientId() {
		return clientId;
	}
}
