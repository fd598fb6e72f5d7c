/*
 * First step of the error-code refresh: asks the server for the digest of the current error-code
 * file and compares it with a digest of the local copy. A match reloads the local codes at once. A
 * mismatch submits an ErrorCodeFileRequest to fetch the file, and that request's own success
 * triggers the reload.
 */
package com.garrevan.base.request;

import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpExecutor;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第一步：获取错误码文件的md5
 *
 */
public class ErrorCodeMd5Request extends ApiRequest {

    public static final String TAG4 = ErrorCodeMd5Request.class.getSimpleName();

    private String errorCode;

    public ErrorCodeMd5Request(String errorCode) {
        method = "GET";
        path = "/error/" + errorCode + "/md5";
        shouldParse = false;
        this.errorCode = errorCode;
        silent = true;
    }

    @Override
    protected void onSuccess(JSONObject data) throws JSONException {
        if (!data.has("md5")) {
            Logger.error(TAG4, "\u8bf7\u6c42\u9519\u8bef\u7801md5\u8fd4\u56de\u7ed3\u679c\u5f02\u5e38.");
            return;
        }

        String md5 = data.getString("md5");
        // Reads the stored error-code file and hashes it with CommonUtils.digestHex(…, 32). The
        // server value must match that hex string exactly, case included, since equals is
        // case-sensitive.
        String content = ImageFileHelper.readTextFile("", ErrorCodeManager.errorCodesFileName);
        String content2 = CommonUtils.digestHex(content, 32);
        if (md5.equals(content2)) {
            Logger.info(TAG4, "\u672c\u5730\u9519\u8bef\u7801\u6587\u4ef6\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c.");
            ErrorCodeManager.getInstance().loadProperties();
        } else {
            Logger.info(TAG4, "\u9519\u8bef\u7801\u6587\u4ef6\u6709\u66f4\u65b0\uff0c\u9700\u8981\u4e0b\u8f7d.");
            // Passes errorCode rather than the md5, so the file request path becomes
            // '/error/{errorCode}/file'.
            HttpExecutor.submit(new ErrorCodeFileRequest(errorCode));
        }
    }

    @Override
    protected void onFailure() {
        Logger.error(TAG4, "\u9519\u8bef\u7801\u6587\u4ef6Md5\u8bf7\u6c42\u5931\u8d25 - " + message);
    }

    @Override
    protected void onOffline() {
        Logger.error(TAG4, "\u9519\u8bef\u7801\u6587\u4ef6Md5\u8bf7\u6c42\u5931\u8d25 - " + message);
    }
}
