package com.ixritec.machtalk.http;

import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.manager.MsgListenerManager;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the result of a call that takes no callback to the SDK's listeners (onOther): the answer's
 * data (a JSONObject, or a String for a plain value) as okTag, or the server's message ("" when it
 * gave none) as failTag. A tag of 0 is not sent.
 */
class OtherResultCallback extends HttpCallback<Custom> {

    private final int okTag;
    private final int failTag;

    OtherResultCallback(int okTag, int failTag) {
        this.okTag = okTag;
        this.failTag = failTag;
    }

    /** What the listeners get for the answer's data. */
    protected Object take(Object data) throws Exception {
        return data instanceof JSONObject || data == null ? data : String.valueOf(data);
    }

    @Override
    public void onSuccess(Custom result) {
        try {
            Object data = new JSONObject(result.getContent()).opt("data");
            notify(okTag, take(data));
        } catch (Exception e) {
            Logger.error("OtherResultCallback", "bad answer: " + e.getMessage());
            notify(failTag, "");
        }
    }

    @Override
    public void onFailed(String error) {
        String message = "";
        try {
            message = new JSONObject(error).optString("msg", "");
        } catch (JSONException e) {
            // not the server's answer (no connection): no message
        }
        notify(failTag, message);
    }

    private static void notify(int tag, Object data) {
        if (tag != 0) {
            MsgListenerManager.getInstance().notifyOther(MsgListenerManager.MsgType.OTHER, tag, data);
        }
    }
}
