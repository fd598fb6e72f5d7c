/*
 * Models one device as the app sees it: identity and version fields, cloud and LAN online flags,
 * and a JSON status object. That object's "as" map holds string attributes keyed by the numeric
 * codes in Connection. The online setters, updateStatus, applyPostCommand, putAttribute and
 * updatePinInfo all write into this shared map. updateStatus replaces the whole object, then adds
 * back the attributes computed on the app side: unread count, alias flag, locale, Bluetooth state
 * and pin values. The three pin values are kept in private fields so getStatus and updateStatus
 * can write them again after the status is swapped.
 */
package com.garrevan.base.domain;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Build;
import android.text.TextUtils;

import com.garrevan.base.cache.VersionCache;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseDevice {
    protected static final String TAG = BaseDevice.class.getSimpleName();

    protected String deviceId;
    protected String name;
    protected String modelId;
    protected String firmware;
    protected String product;
    protected String model;
    protected String resVersion;
    protected boolean online;
    protected String pin;
    protected String lanPin;
    protected boolean lanOnline;
    protected String msgId;
    protected int order;
    protected String bindTime;
    protected JSONArray otaStatus;

    protected boolean needReQuery;

    // internal data
    protected JSONObject status;
    private long lastUpdateTime;
    protected boolean firstShow = true;
    protected boolean isDefault = false;
    /**
     * Defaults to "0". hasCustomPid and isPidEnabled treat "0" and "1" as special values and call
     * equals on pid, so it must not be null when they run.
     */
    protected String pid = "0";
    /**
     * Starts true and is cleared by updateStatus or setQueryFailed.
     */
    protected boolean queryFailed = true;
    protected boolean host = false;
    protected boolean changed = false;
    protected boolean pending = false;

    // keeps original data in attributes record
    private String cloudPin;
    private String lanPinCode;
    private String flagValue;

    private boolean dirty;
    private boolean locked = false;

    public BaseDevice() {
        try {
            // The status starts with an "as" map of seven numeric keys, each set to "0". This way
            // putAttribute and the online setters find "as" before any query result arrives.
            status = new JSONObject("{\"as\":{\"1001\":\"0\",\"1000\":\"0\",\"1002\":\"0\",\"1003\":\"0\",\"1007\":\"0\",\"3006\":\"0\",\"1009\":\"0\"}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isDefaultDevice() {
        return isDefault;
    }

    public void setDefaultDevice(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getPackageFileName() {
        // Example: firmware "f1", product "p", model "m" and resVersion "3" give "f1_p_m_3.zip". A
        // null field appears as the text "null".
        return firmware + "_" + product + "_" + model + "_" + resVersion + ".zip";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResVersion() {
        return resVersion;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        // CODE_ONLINE (1002) becomes "1" when either link is up. CODE_LAN_ONLINE (1003) becomes
        // "1" only when the LAN is up and the cloud is not. Both use the new cloud value and the
        // stored LAN value, and the field is assigned last. Example: online true with lanOnline
        // true gives 1002 "1" and 1003 "0".
        putAttribute(String.valueOf(Connection.CODE_ONLINE), (online || isLanOnline()) ? "1" : "0");
        if (isLanOnline()) {
            putAttribute(String.valueOf(Connection.CODE_LAN_ONLINE), online ? "0" : "1");
        } else {
            putAttribute(String.valueOf(Connection.CODE_LAN_ONLINE), "0");
        }
        this.online = online;
    }

    public String getLanPin() {
        return lanPin;
    }

    public String getDoubledLanPin() {
        // Example: lanPin "1234" yields "12341234".
        return lanPin + lanPin;
    }

    public void setLanPin(String lanPin) {
        this.lanPin = lanPin;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDeviceId() {
        return deviceId;
    }


    public boolean isLanOnline() {
        return lanOnline;
    }

    public void setLanOnline(boolean lanOnline) {
        // Writes the new LAN flag under CODE_DEVICE_LOCK (1001). It then derives 1002 and 1003 the
        // same way setOnline does, using the stored cloud flag. lanOnline is assigned after these
        // writes, so isLanOnline still returns the old value while they run.
        putAttribute(String.valueOf(Connection.CODE_DEVICE_LOCK), lanOnline ? "1" : "0");
        putAttribute(String.valueOf(Connection.CODE_ONLINE), (isOnline() || lanOnline) ? "1" : "0");
        if (isOnline()) {
            putAttribute(String.valueOf(Connection.CODE_LAN_ONLINE), "0");
        } else {
            putAttribute(String.valueOf(Connection.CODE_LAN_ONLINE), lanOnline ? "1" : "0");
        }
        this.lanOnline = lanOnline;
    }

    public boolean isFirstShow() {
        return firstShow;
    }

    public void setFirstShow(boolean firstShow) {
        this.firstShow = firstShow;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getModelKey() {
        // Same as getPackageFileName without the resource version and extension, for example
        // "f1_p_m".
        return firmware + "_" + product + "_" + model;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public JSONArray getOtaStatus() {
        return otaStatus;
    }

    public void setOtaStatus(JSONArray otaStatus) {
        this.otaStatus = otaStatus;
    }

    public boolean hasCustomPid() {
        // Example: "0" and "1" give false, "25" gives true.
        return !pid.equals("0") && !pid.equals("1");
    }

    public boolean isPidEnabled() {
        return pid.equals("1");
    }

    public boolean isQueryFailed() {
        return queryFailed;
    }

    public void setQueryFailed(boolean queryFailed) {
        this.queryFailed = queryFailed;
    }

    public JSONObject getStatus() {
        // Rewrites the three pin attributes from the stored values before returning, so callers
        // see them even if putAttribute or applyPostCommand overwrote those keys. The returned
        // object is the status field itself, so changes made to it change the device.
        updatePinInfo(cloudPin, lanPinCode, flagValue);
        return status;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public String toString() {
        return "BaseDevice{" +
                "id='" + deviceId + '\'' +
                ", name='" + name + '\'' +
                ", modelId='" + modelId + '\'' +
                ", firm='" + firmware + '\'' +
                ", product='" + product + '\'' +
                ", model='" + model + '\'' +
                ", resVer='" + resVersion + '\'' +
                ", online=" + online +
                ", pin='" + pin + '\'' +
                ", lanPin='" + lanPin + '\'' +
                ", lanOnline=" + lanOnline +
                ", isFirstShow=" + firstShow +
                ", msgId='" + msgId + '\'' +
                ", status=" + status +
                ", order=" + order +
                ", bindTime='" + bindTime + '\'' +
                ", isDefault=" + isDefault +
                ", pid='" + pid + '\'' +
                ", otaStatus=" + otaStatus +
                ", queryFailed=" + queryFailed +
                ", needReQuery=" + needReQuery +
                ", host=" + host +
                '}';
    }

    public boolean isNeedReQuery() {
        return needReQuery;
    }

    public void setNeedReQuery(boolean needReQuery) {
        this.needReQuery = needReQuery;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    /**
     * true when the status lists fids and the first one is not "-1"
     */
    public boolean hasFids() {
        boolean result = false;
        // Example: "fids" of [] or ["-1", 2] gives false, [3] gives true, and no "fids" key gives
        // false. The key must hold an array, because optJSONArray returns null for any other
        // value.
        if (status.has("fids")) {
            JSONArray jsonArray = status.optJSONArray("fids");
            if (jsonArray.length() == 0 || jsonArray.opt(0).toString().equals("-1")) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }


    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void updateStatus(JSONObject status) throws JSONException {
        // The passed object becomes the status itself, and queryFailed is cleared before "as" is
        // read. An input without "as" therefore still replaces the status, then throws
        // JSONException before any app-side attribute is added.
        this.status = status;
        queryFailed = false;
        JSONObject attrObj = this.status.getJSONObject("as");
        attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK), isLanOnline() ? "1" : "0");

        String tmpId = null;
        if (AppGlobals.loginUser != null) tmpId = AppGlobals.loginUser.getUid();
        // Unread message count for this device. The user id passed is null when nobody is logged
        // in.
        int unread = DBUtil.getInstance().countUnreadMsg(deviceId, "typeDevice", tmpId);
        // 消息未读数
        attrObj.put(String.valueOf(Connection.CODE_DEVICE_TYPE), String.valueOf(unread));
        // online via cloud or LAN
        attrObj.put(String.valueOf(Connection.CODE_ONLINE), (isOnline() || isLanOnline()) ? "1" : "0");
        // online via LAN only
        attrObj.put(String.valueOf(Connection.CODE_LAN_ONLINE), (!isOnline() && isLanOnline()) ? "1" : "0");
        // whether the device record has an alias
        VersionCache cache = VersionCache.getInstance();
        DeviceRecord deviceRecord = cache.getVersion(deviceId);
        String remarkFlag = "0";
        if (deviceRecord != null && !TextUtils.isEmpty(deviceRecord.getAlias())) {
            remarkFlag = "1";
        }
        // Key 1009 (CODE_DEVICE_LOCK + 8) is "1" only when the cached DeviceRecord exists and has
        // a non-empty alias.
        attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 8), remarkFlag);
        // 当前语言  1010
        attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 9), AppGlobals.getLocale().toString());
        // 蓝牙开关
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager manager = (BluetoothManager) AppGlobals.appContext.getSystemService(AppGlobals.appContext.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null && adapter.isEnabled()) {
                attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 10), "1");
            } else {
                attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 10), "0");
            }
        } else {
            attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 10), "0");
        }
        Logger.log("report", "Init i guess dvid");
        // CODE_DEVICE_LOCK + 4 is 1005, the same key as CODE_PIN in updatePinInfo, so both paths
        // write the cloud pin to one attribute. Null pins become "", and a null flag becomes "0"
        // under key 1006.
        attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 4), cloudPin == null ? "" : cloudPin);
        attrObj.put(String.valueOf(Connection.CODE_LAN_PIN), lanPinCode == null ? "" : lanPinCode);
        attrObj.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 5), flagValue == null ? "0" : flagValue);
    }

    /**
     * apply post command attributes to device's status
     */
    public void applyPostCommand(JSONObject command) throws JSONException {
        // apply incremental status change
        if ("post".equals(command.optString("cmd"))) {
            if (command.has("as")) {
                JSONObject attr = command.getJSONObject("as");
                JSONObject statusAttr = status.getJSONObject("as");
                Iterator<String> it = attr.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = attr.getString(key);
                    statusAttr.put(key, value);
                }
            }
            if (command.has("asc")) {
                JSONObject attr = command.getJSONObject("asc");
                JSONObject statusAttr = status.optJSONObject("asc");
                // When the status has no "asc" yet, the command's own "asc" object is stored, so
                // later merges write into that same object.
                if (statusAttr == null) {
                    status.put("asc", attr);
                } else {
                    Iterator<String> it = attr.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = attr.getString(key);
                        statusAttr.put(key, value);
                    }
                }
            }
        }
    }

    public void putAttribute(String key, String value) {
        if (status != null) {
            try {
                JSONObject statusAttr = status.getJSONObject("as");
                if (statusAttr != null) {
                    // Only keys made of digits are written: "1002" is stored, while "fids" is
                    // dropped without notice. A status without "as" throws inside getJSONObject,
                    // and the exception is only printed.
                    if (CommonUtils.isDigitsOnly(key)) {
                        statusAttr.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updatePinInfo(String cloudPin, String lanPinCode, String flagValue) {
        // Stored so getStatus can write these values again. Only JSONException is caught here, so
        // status must not be null.
        this.cloudPin = cloudPin;
        this.lanPinCode = lanPinCode;
        this.flagValue = flagValue;
        try {
            JSONObject statusAttr = status.getJSONObject("as");
            if (statusAttr != null) {
                statusAttr.put(String.valueOf(Connection.CODE_PIN), cloudPin == null ? "" : cloudPin);
                statusAttr.put(String.valueOf(Connection.CODE_LAN_PIN), lanPinCode == null ? "" : lanPinCode);
                statusAttr.put(String.valueOf(Connection.CODE_DEVICE_LOCK + 5), flagValue == null ? "0" : flagValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getPermission(String permKey) {
        if (status != null) {
            JSONObject statusAsc = status.optJSONObject("asc");
            if (statusAsc != null) {
                try {
                    // Returns -1 when status or "asc" is absent, or when the key is missing or
                    // cannot be read as an int.
                    int perm = statusAsc.getInt(permKey);
                    return perm;
                } catch (JSONException e) {
                    Logger.d(TAG, "dvid " + permKey + " 未设置权限");
                }
            }
        }
        return -1;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
