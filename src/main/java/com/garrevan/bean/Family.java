/*
 * Holds one family member as plain string fields with getters and setters; each field stays null
 * until its setter runs, and no value is checked or converted.
 */
package com.garrevan.bean;

/**
 * A member of the user's family (reply of the family list).
 */
public class Family {
	private String uid;
	private String nickname;
	private String avatar;
	private String relationName;
	/**
	 * Kept as text only; this class gives no meaning to its values.
	 */
	private String status;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getRelationName() {
		return relationName;
	}

	public void setRelationName(String relationName) {
		this.relationName = relationName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
