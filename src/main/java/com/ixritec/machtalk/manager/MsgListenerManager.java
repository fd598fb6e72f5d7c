/*
 * Fans incoming platform events out to registered MsgListener callbacks after updating the
 * matching Device objects in DeviceCache. dispatch handles connection events directly and parses
 * BUSINESS payloads as JSON, routing on their cmd field and taking the device id from their from
 * field. Login and miscellaneous events go through notifyLogin and notifyOther instead. Before
 * listeners run, the handlers set online and LAN flags, OTA progress and the cached status JSON,
 * which updateDeviceStatus merges key by key. Payloads from old devices reported offline are first
 * reshaped by normalizeStatus into the as, acts and fids form.
 */
package com.ixritec.machtalk.manager;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.MsgListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息监听管理.
 */
public class MsgListenerManager {
    private static final MsgListenerManager instance = new MsgListenerManager();

    public static MsgListenerManager getInstance() {
        return instance;
    }

    /**
     * Copy-on-write, so a listener can add or remove listeners during a notification; the running
     * loop iterates a snapshot and is not disturbed.
     */
    private List<MsgListener> listeners = new CopyOnWriteArrayList<MsgListener>();

    private MsgListenerManager() {

    }

    /**
     * 添加监听.
     *
     * @param listener
     */
    public void addListener(MsgListener listener) {
        // Null is ignored. The same listener added twice is stored twice and notified twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 移除某个监听.
     *
     * @param listener
     */
    public void removeListener(MsgListener listener) {
        listeners.remove(listener);
    }

    public void notifyLogin(int code,boolean success,Object msg){
        for(MsgListener listener : listeners){
            // String.valueOf turns a null msg into the text "null".
            listener.onLogin(code,success,String.valueOf(msg));
        }
    }

    public void dispatch(MsgType type, Object msg) {
        // LOGIN and OTHER have no case here and are ignored; they reach listeners only through
        // notifyLogin and notifyOther.
        switch (type) {
            case WANALLOFFLINE: {
                handleWanOffline(null);
                break;
            }
            case KICKOUT: {
                // msg must be a ClientType for KICKOUT and a did string for the LAN cases, or the
                // cast throws.
                handleKickout((EnumData.ClientType) msg);
                break;
            }
            case LANONLINE: {
                handleLanOnline((String) msg);
                break;
            }
            case LANOFFLINE: {
                handleLanOffline((String) msg);
                break;
            }
            case BUSINESS: {
                // Non-string business payloads are dropped without notifying anyone.
                if (!(msg instanceof String)) {
                    return;
                }
                String data = (String) msg;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String cmd = jsonObject.optString("cmd");
                    String from = jsonObject.optString("from");
                    // A payload with no cmd, or a cmd outside this list, is parsed and then
                    // ignored; optString yields an empty string for missing keys.
                    if ("online".equals(cmd)) {
                        handleWanOnline(from);
                    } else if ("offline".equals(cmd)) {
                        handleWanOffline(from);
                    } else if ("resp".equals(cmd)) {
                        handleQuery(from, data);
                    } else if ("post".equals(cmd)) {
                        handlePost(from, data);
                    } else if ("fault".equals(cmd)) {
                        handleFault(data);
                    } else if ("connectNotify".equals(cmd)) {
                        handleVideoServerInfo(data);
                    } else if ("otaPost".equals(cmd)) {
                        handleOtaPost(data);
                    } else if ("actsPost".equals(cmd)) {
                        handleActs(data);
                    }
                } catch (JSONException e) {
                    // Only malformed JSON is caught here; it is logged and no listener is called.
                    Logger.error("平台上报消息格式有错误:" + msg);
                    e.printStackTrace();
                }
                break;
            }

        }
    }

    private void handleKickout(EnumData.ClientType type) {
        // The main device list is emptied before listeners learn of the kick-out.
        DeviceCache.getInstance().clearDevices();
        for (MsgListener listener : listeners) {
            listener.onKickout(type);
        }
    }

    /**
     * 处理设备广域网上线.
     *
     * @param did
     */
    private void handleWanOnline(String did) {
        Device device = DeviceCache.getInstance().findDevice(did);
        // Listeners are notified even when the did is not cached.
        if (device != null) {
            device.setOnline(1);
        }
        for (MsgListener listener : listeners) {
            listener.onWanOnline(did);
        }
    }

    /**
     * 处理设备广域网下线.
     *
     * @param did
     */
    private void handleWanOffline(String did) {
        // A null did, as sent for WANALLOFFLINE, marks every device in the main list offline, and
        // listeners then receive null.
        if (did != null) {
            Device device = DeviceCache.getInstance().findDevice(did);
            if (device != null) {
                device.setOnline(0);
            }
        } else {
            for (Device device : DeviceCache.getInstance().getDevices()) {
                device.setOnline(0);
            }
        }

        for (MsgListener listener : listeners) {
            listener.onWanOffline(did);
        }
    }

    /**
     * 处理设备局域网上线.
     *
     * @param did
     */
    private void handleLanOnline(String did) {
        Device device = DeviceCache.getInstance().findDevice(did);
        if (device != null) {
            device.setLanOnline(true);
        }
        for (MsgListener listener : listeners) {
            listener.onLanOnline(did);
        }
    }

    /**
     * 处理设备局域网下线.
     *
     * @param did
     */
    private void handleLanOffline(String did) {
        Device device = DeviceCache.getInstance().findDevice(did);
        if (device != null) {
            device.setLanOnline(false);
        }
        for (MsgListener listener : listeners) {
            listener.onLanOffline(did);
        }
    }

    /**
     * 处理设备查询应答.
     *
     * @param did
     * @param data 数据.
     */
    private void handleQuery(String did, String data) {
        Device device = DeviceCache.getInstance().findDevice(did);
        if (device != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // A missing code counts as success. On success, data is replaced by the normalized
                // JSON, so listeners see the same shape that is stored as the device status. When
                // the device is unknown, the code is not 0 or parsing fails, listeners get the raw
                // text.
                String code = jsonObject.optString("code", "0");
                if ("0".equals(code)) {
                    normalizeStatus(device, jsonObject);
                    data = jsonObject.toString();
                    device.setStatus(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (MsgListener listener : listeners) {
            listener.onQuery(did, data);
        }
    }

    /**
     * 处理设备属性上报.
     *
     * @param did
     * @param data 数据.
     */
    private void handlePost(String did, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String code = jsonObject.optString("code", "0");
            // Only successful posts update the cached status, but listeners always receive the
            // original, unnormalized payload, even when it could not be parsed.
            if ("0".equals(code)) {
                updateDeviceStatus(did, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (MsgListener listener : listeners) {
            listener.onPost(did, data);
        }
    }

    /**
     * 处理设备故障上报.
     *
     * @param data
     */
    private void handleFault(String data) {
        for (MsgListener listener : listeners) {
            listener.onFault(data);
        }
    }

    private void handleVideoServerInfo(String data) {
        for (MsgListener listener : listeners) {
            listener.onVideoServerInfo(data);
        }
    }

    /**
     * 升级消息
     *
     * @param json
     */
    private void handleOtaPost(String json) {
        // A null payload is ignored entirely, with no listener calls.
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String did = jsonObject.optString("from");
                Device device = DeviceCache.getInstance().findDevice(did);
                if (device != null) {
                    StringBuilder param = new StringBuilder();
                    // Builds the progress array text from three integers, with missing ones
                    // becoming 0; type 1, status 2 and percent 50 give [1,2,50].
                    param.append("[").append(jsonObject.optInt("type")).append(",")
                            .append(jsonObject.optInt("status")).append(",")
                            .append(jsonObject.optInt("percent")).append("]");
                    try {
                        device.setOtaStatus(new JSONArray(param.toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Listeners get the raw payload whether or not the device was found.
            for (MsgListener listener : listeners) {
                listener.onOtaPost(json);
            }
        }
    }

    public enum MsgType {
        LOGIN, // 通知登录状态
        BUSINESS, // 业务消息上报
        KICKOUT, // 踢出信息
        WANALLOFFLINE, // 所有设备离线
        LANONLINE, // 某个设备局域网上线
        LANOFFLINE, // 某个设备局域网下线
        OTHER // 其他
    }

    /**
     * Only OTHER reaches listeners; for any other type the loop still runs but does nothing.
     */
    public void notifyOther(MsgType type, int what, Object msg) {
        for (MsgListener listener : listeners) {
            switch (type) {
                case OTHER:
                    listener.onOther(what, msg);
                    break;
            }
        }
    }

    /**
     * 处理特殊数据上报信息
     *
     * @param data
     */
    private void handleActs(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String from = jsonObject.optString("from");
            // Unlike handlePost, the code field is not checked, so every actsPost payload is
            // merged into the cached status.
            updateDeviceStatus(from, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (MsgListener listener : listeners) {
            listener.onActs(data);
        }
    }

    /**
     * Does nothing for an unknown did. The payload is normalized, then each key of its as object
     * overwrites the same key in the cached status's as object; if the cache has no as object,
     * that part is skipped. asc is merged the same way, but is stored whole when the cache has
     * none. Example: cached as {"1":"0","2":"5"} plus incoming as {"1":"1"} gives
     * {"1":"1","2":"5"}.
     */
    public static void updateDeviceStatus(String did, String data) throws JSONException {
        Device device = DeviceCache.getInstance().findDevice(did);
        if (device != null) {
            JSONObject jsonObject = new JSONObject(data);
            normalizeStatus(device, jsonObject);
            // 状态改变，更新缓存
            if (jsonObject.has("as")) {
                JSONObject nas = jsonObject.getJSONObject("as");
                JSONObject cas = device.getStatus().optJSONObject("as");
                if (cas != null) {
                    for (Iterator<String> iter = nas.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        // Values are written as strings read with getString.
                        cas.put(key, nas.getString(key));
                    }
                }
            }

            if (jsonObject.has("asc")) {
                JSONObject nas = jsonObject.getJSONObject("asc");
                JSONObject cas = device.getStatus().optJSONObject("asc");
                if (cas == null) {
                    device.getStatus().put("asc", nas);
                } else {
                    for (Iterator<String> iter = nas.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        cas.put(key, nas.getString(key));
                    }
                }
            }
        }
    }

    /**
     * 将旧设备离线时平台上报的数据格式化为 as / acts / fids 的统一格式
     */
    private static void normalizeStatus(Device device, JSONObject jsonObject) throws JSONException {
        // Normalization applies only when the device is flagged old, the wan field is not 1 and
        // the payload carries values; any other payload passes through unchanged.
        boolean online = jsonObject.optInt("wan", 0) == 1;

        if (device.isOld() && !online && jsonObject.has("values")) { // 设备离线，平台返回历史状态
            JSONObject as = new JSONObject();
            JSONArray values = jsonObject.getJSONArray("values");
            JSONObject config;
            // Each values entry needs dvid and value, or getString throws and normalization stops
            // with an exception; [{"dvid":"1","value":"on"}] becomes as {"1":"on"}.
            for (int i = 0; i < values.length(); i++) {
                config = (JSONObject) values.get(i);
                as.put(config.getString("dvid"), config.getString("value"));
            }

            jsonObject.remove("values");
            jsonObject.put("as", as);

            // acts
            if (jsonObject.has("acts")) {
                // Renames actsid to did and leftTime to left inside acts; a missing source key
                // yields an empty string.
                JSONObject acts = jsonObject.getJSONObject("acts");
                acts.put("did", acts.optString("actsid"));
                acts.put("left", acts.optString("leftTime"));
                acts.remove("actsid");
                acts.remove("leftTime");
            }

            // fids
            String fids = jsonObject.optString("fids");
            if (!TextUtils.isEmpty(fids)) {
                // The comma list is wrapped in brackets and parsed as a JSON array, so "3,5"
                // becomes [3,5].
                String[] temps = fids.split(",");
                StringBuilder param = new StringBuilder();
                param.append("[");
                for (int i = 0; i < temps.length; i++) {
                    param.append(temps[i]);
                    if (i < temps.length - 1) {
                        param.append(",");
                    }
                }
                param.append("]");
                jsonObject.put("fids", new JSONArray(param.toString()));
            }
        }
    }
}
