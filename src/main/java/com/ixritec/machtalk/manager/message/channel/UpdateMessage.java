/*
 * Holds a firmware upgrade notice received from a device and builds the upgrade command sent back
 * to it. handle resolves the source device and rejects it when DeviceCache has no entry or its OTA
 * status carries 2 or 6 at index 1. Otherwise it copies the version, cancel, info and timestamp
 * fields, and getJson later addresses the upgrade to the same source with the new version. The
 * class keeps its own from and time fields, and the overridden getFrom, setFrom, getTime and
 * setTime use these rather than the inherited ones.
 */
package com.ixritec.machtalk.manager.message.channel;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件升级通知消息
 */
public class UpdateMessage extends BaseMessage implements Serializable {
    private static final long serialVersionUID = -1L;
    public static final String TAG = UpdateMessage.class.getSimpleName();
    private int otaType;
    private String from;
    private String name;  // 来源设备的名字
    private String version = null;
    private String newVersion = null;
    private int cancel = 1;
    private String info = null;
    private long time;
    private int style;

    /**
     * style is 9015 when lan is true but stays 0 when lan is false, unlike the no-argument
     * constructor, which sets 9016.
     */
    public UpdateMessage(boolean lan) {
        if (lan) {
            style = 9015;
        }
    }

    public UpdateMessage() {
        style = 9016;
    }

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        boolean done = false;

        // 依次从from、did、sid中取来源
        from = json.optString("from");
        // optString yields "" for a missing key, so each fallback runs when the earlier key is
        // absent or empty; a notice carrying only sid uses the sid.
        if (TextUtils.isEmpty(from))
            from = json.optString("did");
        if (TextUtils.isEmpty(from))
            from = json.optString("sid");
        if (from == null) {
            Logger.d(TAG, "升级通知消息缺少来源信息.");
            return false;
        }

        Device device = DeviceCache.getInstance().findDevice(from);
        JSONArray otaStatus = device != null ? device.getOtaStatus() : null;
        // otaStatus is the [type,status,percent] array written by UpdateProgressMessage, so index
        // 1 is the status; optInt gives 0 when it is absent, so a device with no status passes.
        if (device == null || (otaStatus != null && (otaStatus.optInt(1) == 2 || otaStatus.optInt(1) == 6))) {
            Logger.d(TAG, "无效的设备或者设备正在升级中");
            return false;
        } else {
            name = device.getName();
        }

        otaType = json.optInt("otaType");
        version = json.optString("ver");
        // optInt returns 0 when cancel is absent, replacing the default of 1.
        cancel = json.optInt("cancel");
        newVersion = json.optString("newVer");
        info = json.optString("info");

        String time = json.optString("ts");
        if (!TextUtils.isEmpty(time) && !"null".equals(time)) {
            // The literal text "null" is skipped as well as an empty string; any other non-numeric
            // ts makes parseLong throw NumberFormatException out of handle.
            this.time = Long.parseLong(json.getString("ts"));
        }

        done = true;

        return done;
    }

    @Override
    public String getJson() {
        String str = AppUtils.buildJson(new String[]{"cmd", "to", "type", "mid", "ver"},
                new Object[]{"upgrade", from, otaType, mid, newVersion});

        return str;
    }

    public int getStyle() {
        return style;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getOtaType() {
        return otaType;
    }

    public String getVersion() {
        return version;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public int getCancel() {
        return cancel;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setFrom(String from) {
        this.from = from;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setOtaType(int otaType) {
        this.otaType = otaType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCancel(int cancel) {
        this.cancel = cancel;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    public String getTimeStr() {
        // ts is taken as seconds: a time of 60 becomes 60000 ms, formatted in the default time
        // zone.
        Date d = new Date(time * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(d);
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public void timeout() {
        // to do nothing
    }
}
