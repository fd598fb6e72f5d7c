/*
 * Carries the add-device handshake. getAddBytes encodes the request command, handle reads the
 * device's addOK reply into deviceId, deviceType and pin, and getAddOverBytes encodes the closing
 * addOver command with that deviceId. The no-argument constructor sets the command to addDevice,
 * and the other constructor fills the device fields directly.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceMessage extends BaseMessage {
    /**
     * Set only by handle and never cleared afterwards.
     */
    private boolean flagged = false; // 返回的flag为1时置位

    private String deviceId;
    private String deviceType;
    private String pin;
    private String brand;
    private String model;

    public AddDeviceMessage() {
        cmd = "addDevice";
    }

    public AddDeviceMessage(String deviceId, String deviceType, String brand, String model) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        // pin starts null and is filled from the addOK reply.
        this.pin = null;
        this.brand = brand;
        this.model = model;
    }

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        boolean result = true;

        // All four keys must be present or handle returns false; when they are present but cmd is
        // not addOK, it returns true and changes nothing.
        if (json.has("cmd") && json.has("did") && json.has("type") && json.has("pin")) {
            if ("addOK".equals(json.getString("cmd"))) {
                deviceId = json.getString("did");
                deviceType = json.getString("type");
                pin = json.getString("pin");
                if (json.has("flag") && json.getInt("flag") == 1) {
                    flagged = true;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getPin() {
        return pin;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public byte[] getAddBytes() {
        String str = AppUtils.buildJson(new String[]{"cmd"}, new Object[]{cmd});

        // Encodes with the platform default charset and returns null when buildJson gives null.
        return str != null ? str.getBytes() : null;
    }

    public byte[] getAddOverBytes() {
        String str = AppUtils.buildJson(new String[]{"cmd", "did"}, new Object[]{"addOver", deviceId});

        return str != null ? str.getBytes() : null;
    }
}
