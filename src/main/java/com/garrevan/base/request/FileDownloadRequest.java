/*
 * Downloads from an absolute URL and reports the outcome to a caller-supplied Handler. On success
 * it sends MSG_SUCCESS with the returned fileName as obj. On failure or when offline it sends
 * MSG_FAILURE with the message text.
 */
package com.garrevan.base.request;

import android.os.Handler;
import android.os.Message;

import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadRequest extends ApiRequest {

    public static final String TAG2 = FileDownloadRequest.class.getSimpleName();

    public static final int MSG_FAILURE = 0;
    public static final int MSG_SUCCESS = 1;

    private Handler handler;

    public FileDownloadRequest(String path, Handler handler) {
        method = "GET";
        shouldParse = false;
        this.path = path;
        this.handler = handler;
    }

    /**
     * path is used as the whole URL, so the constructor must receive a full address, not an
     * API-relative path.
     */
    @Override
    public String getFullUrl() {
        return path;
    }

    @Override
    protected void onSuccess(JSONObject data) throws JSONException {
        // When fileName is missing, only a log is written and no message is sent, so the Handler
        // hears nothing for that request.
        if (!data.has("fileName")) {
            Logger.error(TAG2, "\u8bf7\u6c42\u9519\u8bef\u7801\u6587\u4ef6\u8fd4\u56de\u7ed3\u679c\u5f02\u5e38.");
            return;
        }

        Message m = Message.obtain();
        m.what = MSG_SUCCESS;
        m.obj = data.getString("fileName");
        handler.sendMessage(m);
    }

    @Override
    protected void onFailure() {
        Logger.error(TAG2, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25 - " + message);
        Message m = Message.obtain();
        m.what = MSG_FAILURE;
        m.obj = message;
        handler.sendMessage(m);
    }

    @Override
    protected void onOffline() {
        Logger.error(TAG2, "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25 - " + message);
        Message m = Message.obtain();
        m.what = MSG_FAILURE;
        m.obj = message;
        handler.sendMessage(m);
    }
}
