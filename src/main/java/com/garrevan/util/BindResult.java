package com.garrevan.util;

/**
 * What a device answers once it has taken the Wi-Fi settings: who it is and how to bind it.
 */
public class BindResult {

    private final String deviceId;
    private final String deviceType;
    private final String pin;
    private final String mac;

    BindResult(String deviceId, String deviceType, String pin, String mac) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.pin = pin;
        this.mac = mac;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getPin() {
        return pin;
    }

    public String getMac() {
        return mac;
    }
}
