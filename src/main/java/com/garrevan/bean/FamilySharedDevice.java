package com.garrevan.bean;

/**
 * A device a family member shares with the user.
 */
public class FamilySharedDevice {
	private String deviceId;
	private String deviceName;
	private String modelId;
	private long shareTime;

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getModelId() {
		return modelId;
	}

	public long getShareTime() {
		return shareTime;
	}
}
