/*
 * Applies a sub-device removal notice: each id in the devs array is removed from DeviceCache and
 * then broadcast with code 3003.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteSubDeviceMessage extends BaseMessage {
    private final String tag = DeleteSubDeviceMessage.class.getSimpleName();
    protected String parentId = null;

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        boolean result = false;

        // Returns false only when devs is missing; an empty array returns true with nothing
        // removed.
        if (!json.has("devs")) {
            Logger.d(tag, "删除子设备通知，数据格式错误");
        } else {
            JSONArray jsonArray = json.getJSONArray("devs");

            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element must be a string, or the cast throws ClassCastException and the
                // later entries are left untouched.
                String guid = (String) jsonArray.get(i);
                DeviceCache.getInstance().removeDevice(guid);
                BroadcastHandler.broadcastWithObject(3003, jsonArray.get(i));
            }

            result = true;
        }

        return result;
    }
}
