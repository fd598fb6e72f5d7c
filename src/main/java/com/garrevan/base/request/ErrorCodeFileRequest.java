/*
 * Second step of the error-code refresh: a silent GET for the error-code file, after which the
 * locally stored codes are reloaded. Failures are only logged.
 */
package com.garrevan.base.request;

import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第二步：下载错误码文件
 *
 */
public class ErrorCodeFileRequest extends ApiRequest {

    public static final String TAG3 = ErrorCodeFileRequest.class.getSimpleName();

    public ErrorCodeFileRequest(String md5) {
        method = "GET";
        // The argument goes into the path as '/error/{arg}/file', which the base class joins under
        // apiV2Url + '/app'.
        path = "/error/" + md5 + "/file";
        shouldParse = false;
        silent = true;
    }

    @Override
    protected void onSuccess(JSONObject data) throws JSONException {
        // A success body without fileName is logged and ignored, so loadProperties is skipped.
        if (!data.has("fileName")) {
            Logger.error(TAG3, "\u8bf7\u6c42\u9519\u8bef\u7801\u6587\u4ef6\u8fd4\u56de\u7ed3\u679c\u5f02\u5e38.");
            return;
        }
        Logger.info(TAG3, "\u9519\u8bef\u7801\u6587\u4ef6\u4e0b\u8f7d\u6210\u529f.");
        ErrorCodeManager.getInstance().loadProperties();
    }

    @Override
    protected void onFailure() {
        Logger.error(TAG3, "\u9519\u8bef\u7801\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25 - " + message);
    }

    @Override
    protected void onOffline() {
        Logger.error(TAG3, "\u9519\u8bef\u7801\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25 - " + message);
    }
}
