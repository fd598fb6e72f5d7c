/*
 * Takes a message's source from its did field, keeps from unchanged when did is absent, and reads
 * sid when it is present.
 */
package com.ixritec.machtalk.manager.message.source;

import android.text.TextUtils;

import com.ixritec.machtalk.manager.message.BaseMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class DidAltMessage extends BaseMessage {
    /**
     * 解析该类消息自己的Json部分
     */
    @Override
    public boolean handle(JSONObject json) throws JSONException {
        boolean done = false;
        if (json.has("did")) {
            from = json.getString("did");
        }
        // Returns true whenever from is non-empty, which may be a value set before handle when the
        // reply has no did.
        if (!TextUtils.isEmpty(from)) {
            String did = from;
            String sid = null;

            if (json.has("sid")) {
                sid = json.getString("sid");
            }

            done = true;
        }

        return done;
    }
}
