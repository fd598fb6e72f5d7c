/*
 * Reads a gateway's notice of newly added sub-devices, taking sid, model and name from each entry
 * of the devs array.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubDeviceAddMessage extends BaseMessage {
    private final String tag = SubDeviceAddMessage.class.getSimpleName();

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        boolean result = true;

        // Returns false only when devs is missing; an entry that is not an object makes
        // getJSONObject throw JSONException.
        if (!json.has("devs")) {
            result = false;
            Logger.d(tag, "网关子设备添加消息错误");
        } else {
            JSONArray devs = json.getJSONArray("devs");
            for (int i = 0; i < devs.length(); i++) {
                JSONObject sub = devs.getJSONObject(i);
                // optString gives "" for any absent key.
                String sid = sub.optString("sid");
                String model = sub.optString("model");
                String name = sub.optString("name");
            }
        }

        return result;
    }

}
