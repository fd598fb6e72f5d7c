/*
 * Applies an OTA progress report. handle reads type, status and percent, each 0 when absent,
 * stores them on the source device in DeviceCache as a [type,status,percent] array, and broadcasts
 * this message with code 9009.
 */
package com.ixritec.machtalk.manager.message.channel;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.BroadcastHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProgressMessage extends BaseMessage {
    private int type;
    private int status;
    private int percent;

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        // 解析数据
        from = json.optString("from");
        status = json.optInt("status");
        percent = json.optInt("percent");
        type = json.optInt("type");

        // 刷新设备列表中的OTA状态
        Device device = DeviceCache.getInstance().findDevice(from);
        if (device != null) {
            // For type 1, status 2 and percent 50 this builds "[1,2,50]", the layout whose index 1
            // UpdateMessage checks.
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(type).append(",").append(status).append(",").append(percent).append("]");
            device.setOtaStatus(new JSONArray(sb.toString()));
        }

        // 发送广播
        BroadcastHandler.broadcastWithObject(9009, this);

        // Always returns true; the broadcast goes out even when the device is not cached.
        return true;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    @Override
    public String getFrom() {
        return from;
    }
}
