/*
 * Stand-in for the BLE device configuration library (com.machtalk.bleconfig), which Maven Central does not
 * serve: a device found by a scan, with the name it advertises, its MAC, model and device id.
 */
package com.machtalk.bleconfig;

public class BleDevice {
    private final String deviceName;
    private final String mac;
    private final String modelId;
    private final String deviceId;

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
}
