package com.garrevan.bean;

/**
 * One step of a device's adding guide.
 */
public class DeviceGuideInfo {
	private int index;
	private String desc;
	private String image;

	public int getIndex() {
		return index;
	}

	public String getDesc() {
		return desc;
	}

	public String getImage() {
		return image;
	}
}
