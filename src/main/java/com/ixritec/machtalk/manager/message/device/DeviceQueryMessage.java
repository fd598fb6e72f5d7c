/*
 * Sends a "query" command for one cached device and turns the reply into app-wide broadcasts. The
 * constructor finds the device by id and stores its id in to, or, for a sub-device, stores the
 * parent id in to and its own id in sid. onSuccess finds the device again from those fields,
 * rewrites an old-style reply into the current layout, and then broadcasts either a failure event
 * or the reply JSON. onFail and timeout flag the device's query as failed and broadcast their own
 * event codes.
 */
package com.ixritec.machtalk.manager.message.device;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceQueryMessage extends BaseMessage {

    private static final String logTag = DeviceQueryMessage.class.getSimpleName();

    /**
     * Set once in the constructor and stays null when the id is not cached; in that case the
     * addressing fields are not assigned here and timeout has no device to flag.
     */
    private Device device = null;

    public DeviceQueryMessage(String did) {

        super();
        cmd = "query";
        needResend = true;

        device = DeviceCache.getInstance().findDevice(did);
        if(device != null) {
            // A sub-device is reached through its parent, with its own id kept in sid, which
            // resolveDevice checks before to.
            if(device.isSubDevice()) {
                to = device.getPid();
                sid = device.getDid();
            }
            else {
                to = device.getDid();
            }
        }

    }

    @Override
    protected void onSuccess(JSONObject paResult) throws JSONException {

        // Looks the device up again instead of using the field, so a device gone from the cache
        // since construction gives null and the reply is ignored.
        Device device = resolveDevice();
        if (device != null) {
            // A missing wan key and any value other than 1 both count as not WAN.
            isWan = paResult.optInt("wan",0) == 1;

            //兼容老版本格式
            if (device.isOld() && isWan == false &&paResult.has("values")) {
                JSONObject as = new JSONObject();
                JSONArray valued = paResult.getJSONArray("values");
                for (int i = 0; i < valued.length(); i++) {
                    // A non-object element throws ClassCastException, and a missing dvid or value
                    // makes getString throw JSONException; either one leaves onSuccess before any
                    // broadcast.
                    JSONObject jv = (JSONObject) valued.get(i);
                    as.put(jv.getString("dvid"), jv.getString("value"));
                }

                paResult.remove("values");
                paResult.put("as", as);
                if (paResult.has("acts")) {
                    JSONObject acts = paResult.getJSONObject("acts");
                    acts.put("did", acts.optString("actsid"));
                    acts.put("left", acts.optString("leftTime"));
                    acts.remove("actsid");
                    acts.remove("leftTime");
                }

                // A comma-separated string becomes a JSON array, e.g. "3,7" is rebuilt as the text
                // [3,7] and parsed into two elements; pieces are copied unquoted, so each must
                // already be valid JSON such as a number.
                String fids = paResult.optString("fids");
                if (!TextUtils.isEmpty(fids)) {
                    String[] fidStr = fids.split(",");
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (int i = 0; i < fidStr.length; i++) {
                        sb.append(fidStr[i]);
                        if (i < fidStr.length - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append("]");
                    paResult.put("fids", new JSONArray(sb.toString()));
                }
            }

            // A reply that still has no as key is treated as a failed query and gets the same
            // event 2009 that onFail sends.
            if (!paResult.has("as")) {
                Logger.d(logTag, "无效的查询结果返回.");

                device.setQueryFailed(true);
                BroadcastHandler.broadcastEmpty(2009);
            }
            else {
                // Event 2004 goes out without a payload, then 2061 carries the whole reply,
                // including any rewrite above, as a JSON string.
                BroadcastHandler.broadcastEmpty(2004);
                BroadcastHandler.broadcastWithObject(2061, paResult.toString());
            }
        }
    }

    @Override
    protected void onFail() {

        // Event 2009 is broadcast even when the device can no longer be found.
        Device device = resolveDevice();
        if(device != null) {
            device.setQueryFailed(true);
        }

        BroadcastHandler.broadcastEmpty(2009);
    }

    @Override
    public void timeout() {

        // Only a sendCount below 1 reaches the failure path, and it uses the device captured at
        // construction instead of a fresh lookup; any higher count returns with no effect.
        if(sendCount < 1) {
            if(device != null) {
                device.setQueryFailed(true);
            }
            BroadcastHandler.broadcastEmpty(2010);
        }
    }

    //================================private method============================

    private Device resolveDevice()  {

        // Prefers sid over to, so a sub-device resolves to itself and not its parent; if neither
        // is set, null is returned without a cache lookup.
        String did = to;
        if(sid != null) {
            did = sid;
        }
        return did != null? DeviceCache.getInstance().findDevice(did): null;
    }

}
