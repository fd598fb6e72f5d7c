/*
 * Request for any path and method whose result is kept on the object instead of being handled in
 * callbacks. After the call, callers read isSucceeded, isOffline and getData.
 */
package com.garrevan.base.request;

import com.garrevan.base.define.ServerEnvironment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程请求的通用请求
 */
public class GenericRequest extends ApiRequest {
	
	public static final String TAG6 = GenericRequest.class.getSimpleName();
    
	private String body;
	
	private boolean succeeded;
	private boolean offline;
	private JSONObject data;
    
    public GenericRequest(String path, String method, String body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }
    
    public GenericRequest(String path, String method) {
        this.method = method;
        this.path = path;
    }

    @Override
    public String getFullUrl() {
    	if (path.contains("http://") || path.contains("https://")) {
    		return path;
    	}
        return ServerEnvironment.apiV2Url + path;
    }
    
    @Override
    public String getBody() {
    	return body;
    }
    
    @Override
    protected void onSuccess(JSONObject data) throws JSONException {
    	succeeded = true;
    	this.data = data;
    }
    
    @Override
    protected void onErrorResponse(JSONObject data) {
    	// data also holds the error body, so getData is non-null after both success and a server
    	// error; going offline leaves it unchanged.
    	succeeded = false;
    	this.data = data;
    }

    @Override
    protected void onOffline() {
    	succeeded = false;
    	offline = true;
    }

	public boolean isSucceeded() {
		return succeeded;
	}

	public JSONObject getData() {
		return data;
	}

	public boolean isOffline() {
		return offline;
	}
}
