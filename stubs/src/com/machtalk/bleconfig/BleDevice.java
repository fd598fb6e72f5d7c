/*
 * Stand-in for the BLE device configuration library (com.machtalk.bleconfig), which Maven Central does not
 * serve: a device found by a scan, with the name it advertises, its MAC, model and device id, and the Wi-Fi
 * settings it was last given (BleScanner.startConfig).
 */
package com.machtalk.bleconfig;

public class BleDevice {
    private final String deviceName;
    private final String mac;
    private final String modelId;
    private final String deviceId;
    private volatile String ssid;
    private volatile String password;

    public BleDevice(String deviceName, String mac, String modelId, String deviceId) {
        this.deviceName = deviceName;
        this.mac = mac;
        this.modelId = modelId;
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    public String getModelId() {
        return modelId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    void setWifi(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    /** The Wi-Fi name the device was given, null before. */
    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
