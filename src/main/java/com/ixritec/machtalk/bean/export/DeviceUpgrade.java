package com.ixritec.machtalk.bean.export;

/**
 * An upgrade request for a device.
 */
public class DeviceUpgrade {

    private String deviceId;

    private int otaType;

    public String getDeviceId() {
        return deviceId;
    }

    public int getOtaType() {
        return otaType;
    }
}
