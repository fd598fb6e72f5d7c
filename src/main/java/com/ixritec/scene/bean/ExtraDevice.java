package com.ixritec.scene.bean;

/**
 * A device of the user that fits a recommended scene's condition or action; actual 1 = chosen.
 */
public class ExtraDevice {

    private String deviceId;

    private String deviceName;

    private int actual;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getActual() {
        return actual;
    }

    public void setActual(int actual) {
        this.actual = actual;
    }
}
