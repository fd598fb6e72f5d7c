/*
 * Silently checks for a newer Android build for the given app key. It stores the server's reply as
 * AppGlobals.appVersion and posts message id 9000. Failure and offline both post 9029 with the
 * message text.
 */
package com.garrevan.base.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测软件升级的Request
 */
public class VersionRequest extends ApiRequest {

    public static final String TAG7 = VersionRequest.class.getSimpleName();

    public VersionRequest(String appKey) {
        method = "GET";
        path = "/version/" + appKey + "/android";
        shouldParse = false;
        silent = true;
    }

    @Override
    protected void onSuccess(JSONObject data) throws JSONException {
        // Only version is required; other missing fields take optString/optInt defaults, which are
        // empty text or 0.
        if (!data.has("version")) {
            Logger.error(TAG7, "\u67e5\u8be2\u7248\u672c\u4fe1\u606f\u7ed3\u679c\u672a\u8fd4\u56de\u6700\u65b0\u7248\u672c\u53f7.");
            return;
        }
        AppVersion v = new AppVersion();
        v.setVersion(data.optString("version"));
        v.setVersionCode(data.optInt("versionCode"));
        v.setNote(data.optString("note"));
        v.setUrl(data.optString("url"));
        v.setMd5(data.optString("md5"));
        v.setForce(data.optInt("force"));
        // appVersion is replaced before the message is posted, so a handler for 9000 can read it.
        AppGlobals.appVersion = v;
        HandlerRegistry.sendMsg(9000);
    }

    @Override
    protected void onFailure() {
        HandlerRegistry.sendMsg(9029, message);
    }

    @Override
    protected void onOffline() {
        HandlerRegistry.sendMsg(9029, message);
    }
}
