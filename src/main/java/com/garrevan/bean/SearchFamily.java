package com.garrevan.bean;

/**
 * A user found by the family search.
 */
public class SearchFamily {
	private String uid;
	private String nickname;
	private String avatar;

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}
}
