/*
 * Serializable value object for one pushed message. Each field is a plain string or flag set and
 * read through its accessors, so a whole message can go into an Intent or Bundle and be read back
 * on another page.
 */
package com.garrevan.base.domain;

import java.io.Serializable;

/**
 * A pushed message as the message list stores it. isRead is "1" for read, "0" for unread.
 */
public class Msg implements Serializable {
	/**
	 * Fixed at 1 so a message serialized earlier still reads back after compatible changes to the
	 * class; changing it makes such stored copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String description;
	private String content;
	private String deviceId;
	private String recvTime;
	/**
	 * Held as text rather than a boolean, so compare it with equals, not ==; null means the state
	 * was never set.
	 */
	private String isRead;
	private String type;
	private String level;
	private String officialId;
	private String user;
	private String image;
	private boolean offline;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(String recvTime) {
		this.recvTime = recvTime;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getOfficialId() {
		return officialId;
	}

	public void setOfficialId(String officialId) {
		this.officialId = officialId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}
}
