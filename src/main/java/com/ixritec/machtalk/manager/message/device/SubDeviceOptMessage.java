/*
 * Sends control commands to a device or a gateway sub-device and applies the data it reports back.
 * The constructor resolves the target in DeviceCache, and setDvidsText and setValuesText (or the
 * array setters) supply the data point ids and values that getJson encodes. onSuccess, reached
 * through the base handle, normalizes a report and broadcasts it with code 2061. The cached
 * device's isOld and LAN state choose the wire format in both directions.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubDeviceOptMessage extends BaseMessage {
    private static final String tag = SubDeviceOptMessage.class.getSimpleName();
    private String[] dvids = null;
    private String[] values = null;
    private String dvidsText = null;
    private String valuesText = null;
    private String deviceId = null; // 被操作设备自身的ID
    private Device device;

    public SubDeviceOptMessage(String deviceId) {
        mid = AppSession.nextSequence() + ((int) (Math.random() * 100));
        cmd = "opt";

        // When the id is not cached, to, sid and deviceId stay null.
        this.device = DeviceCache.getInstance().findDevice(deviceId);

        if (device != null) {
            if (device.isSubDevice()) { // 操作子设备
                // A sub-device is reached through its parent: to is the parent id and sid is the
                // sub-device's own did.
                to = device.getPid();
                sid = device.getDid();
            } else { // 操作主设备
                to = device.getDid();
            }

            this.deviceId = device.getDid();
        }
    }

    @Override
    protected void onSuccess(JSONObject json) throws JSONException {
        // 取上报数据的来源设备
        deviceId = json.optString("from");

        // sid, when present, wins over from, so a gateway's report is credited to the sub-device.
        if (json.has("sid")) {
            deviceId = json.getString("sid");
        }

        Device device = DeviceCache.getInstance().findDevice(deviceId);

        if (device != null) {
            // Rewrites the passed json in place: values
            // [{"dvid":"1","value":"on"},{"dvid":"2","value":"3"}] becomes as {"1":"on","2":"3"};
            // WAN messages and newer devices are left as they are.
            if (device.isOld() && !this.isWan) { // 旧设备的values字段转换为as
                if (json.has("values")) {
                    JSONObject _as = new JSONObject();
                    JSONArray array = json.getJSONArray("values");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = (JSONObject) array.get(i);

                        String dvid = obj.getString("dvid");
                        String value = obj.getString("value");

                        _as.put(dvid, value);
                    }

                    json.remove("values");
                    json.put("as", _as);
                }
            }

            // Checked after the conversion, so an old device's values array passes this check.
            if (!json.has("as") && !json.has("asc")) { // 上报数据识别
                onFail();
                Logger.d(tag, "设备上报数据格式错误");
                return;
            }

            // Runs after the format check, so a malformed WAN report still reaches onFail even
            // when the device is online on the LAN.
            if (device.isLanOnline() && isWan) {
                Logger.i(tag, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
                return;
            }

            BroadcastHandler.broadcastWithObject(2061, json.toString());
        }
    }

    @Override
    protected void onFail() {
        Device device = DeviceCache.getInstance().findDevice(deviceId);
        if (device == null) { // 获取不到设备信息,为无效设备
            return;
        }
    }

    @Override
    public void timeout() {
        Device device = DeviceCache.getInstance().findDevice(deviceId);
        if (device == null) { // 获取不到设备信息,为无效设备
            return;
        }
    }

    @Override
    public String getJson() {
        String str = null;

        // Returns null unless both arrays are set and have equal length; for old devices online on
        // the LAN, only the first pair is sent, as flat dvid and value fields.
        if (dvids != null && values != null && dvids.length == values.length) {
            if (device != null && device.isOld() && device.isLanOnline()) {
                str = AppUtils.buildJson(new String[]{"to", "cmd", "mid", "dvid", "value"},
                        new Object[]{to, cmd, mid, dvids[0], values[0]});
            } else {
                try {
                    JSONObject as = new JSONObject();

                    // dvids ["1","2"] with values ["on","3"] give as {"1":"on","2":"3"}; a
                    // JSONException while filling it is printed and leaves the result null.
                    for (int i = 0; i < dvids.length; i++) {
                        as.put(dvids[i], values[i]);
                    }

                    str = AppUtils.buildJson(new String[]{"to", "sid", "cmd", "mid", "as"},
                            new Object[]{to, sid, cmd, mid, as});
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return str;
    }

    public void setDvids(String[] dvids) {
        this.dvids = dvids;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public String getDvidsText() {
        return dvidsText;
    }

    public void setDvidsText(String dvidsText) {
        this.dvidsText = dvidsText;

        if (dvidsText != null) {
            // String.split drops trailing empty strings, so "1,2," gives ["1","2"].
            this.dvids = dvidsText.split(",");
        }
    }

    public String getValuesText() {
        return valuesText;
    }

    public void setValuesText(String valuesText) {
        this.valuesText = valuesText;

        // Reads dvids as they are set at this moment, so setDvidsText must be called first for the
        // single-dvid rule to apply.
        if (valuesText != null) {
            // Split on commas, so "on,3" gives ["on","3"]. The count must match dvids, or getJson
            // returns null. The value of a single dvid is kept whole (it may hold commas, as a
            // JSON value does).
            this.values = dvids != null && dvids.length == 1 ? new String[]{valuesText} : valuesText.split(",");
        }
    }

    public String getDeviceId() {
        return deviceId;
    }
}
