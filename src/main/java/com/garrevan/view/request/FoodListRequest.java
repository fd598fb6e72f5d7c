/*
 * Posts {"did": did} to /food/list on the API v2 server and reports through HandlerRegistry:
 * message 10007 carrying the response JSON on success, 10008 on failure or when offline.
 */
package com.garrevan.view.request;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 美食百科列表
 *
 */
public class FoodListRequest extends ApiRequest {

    public static final String TAG10 = FoodListRequest.class.getSimpleName();

    private String did;

    public FoodListRequest(String did) {
        method = "POST";
        path = "/food/list";
        this.did = did;
    }

    @Override
    public String getFullUrl() {
        // Prefixes the path with ServerEnvironment.apiV2Url to form the request URL.
        return ServerEnvironment.apiV2Url + path;
    }

    @Override
    public String getBody() {
        return CommonUtils.buildJsonString(
                new String[]{"did"},
                new Object[]{did});
    }

    @Override
    protected void onSuccess(JSONObject json) throws JSONException {
        // A null response sends no message at all, neither 10007 nor 10008.
        if (json != null) {
            HandlerRegistry.sendMsg(10007, json);
        }
    }

    @Override
    protected void onFailure() {
        HandlerRegistry.sendMsg(10008);
    }

    @Override
    protected void onOffline() {
        HandlerRegistry.sendMsg(10008);
    }
}
