/*
 * Collects attribute reports as a JSON array of items with aid, value and ts, with gid and
 * deviceId held separately.
 */
package com.ixritec.machtalk.bean.export;

import com.ixritec.machtalk.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据上报
 */
public class DeviceAttrPostParam {

    private String gid;
    private String deviceId;
    private JSONArray data = new JSONArray();

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Appends one item and returns this for chaining. A null timestamp stamps the current millis,
     * and on an error the item is dropped and the message logged.
     */
    public DeviceAttrPostParam setDeviceAttr(int aid, String value, Long timestamp) {
        try {
            JSONObject item = new JSONObject();
            item.put("aid", aid);
            item.put("value", value);
            if (timestamp == null) {
                item.put("ts", System.currentTimeMillis());
            } else {
                item.put("ts", timestamp.longValue());
            }
            data.put(item);
        } catch (Exception e) {
            Logger.d("DeviceAttrPostParam", "setDeviceAttr error:" + e.getMessage());
        }
        return this;
    }

    /**
     * Returns the live array, so items added later show up in it.
     */
    public JSONArray getData() {
        return data;
    }
}
