/*
 * Describes one HTTP request to the app API and receives its outcome through callbacks that
 * subclasses override. The method, full URL and body describe the call. parseResponse takes the
 * reply text and routes it to onSuccess or onErrorResponse. failWith and failOffline set message
 * and then call onFailure or onOffline. code, message and statusCode live on the instance, so each
 * object carries one call's result.
 */
package com.garrevan.base.request;

import android.text.TextUtils;

import com.garrevan.base.R;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程请求基类
 */
public class ApiRequest {
	
	public static final int		RESULT_SUCCESS		= 1;
	public static final int		RESULT_FAILURE		= 0;
	public static final String	TIMEOUT_KEY			= "timeout";

    protected static final String TAG                = ApiRequest.class.getSimpleName();
	
    protected String              method             = "GET";
    protected String              path               = null;

    protected String              localPath;
    protected String              content;

    protected boolean             showLoading        = false;
    protected String              message;
    protected int                 progress;

    protected int                 retryCount         = 1;
    
    /* response code */
    protected String              code;
    
    /**
     * All request types here except GenericRequest set this to false in their constructors.
     */
    protected boolean             shouldParse        = true;
    
    protected boolean             cancelled          = false;
    
    protected int                 retries            = 0;
    
    protected int                 statusCode         = 0;
    
    protected boolean             silent             = false;


    /**
     * Adds apiV2Url and the fixed '/app' segment with no separator, so path '/user' gives apiV2Url
     * + '/app/user'.
     */
    public String getFullUrl() {
        return ServerEnvironment.apiV2Url + "/app" + path;
    }

    public String getBody() {
        return null;
    }
    
    /**
     * Returns true only when the response has code "0" or no code field at all. Empty text or any
     * other code returns false after the matching callback. needRefreshToken stays false
     * throughout. Throws JSONException when the text is not a JSON object.
     */
    public boolean parseResponse(String responseString) throws JSONException {
        boolean needRefreshToken = false;
        
        if (TextUtils.isEmpty(responseString)) {
            Logger.error(TAG, "HTTP\u8bf7\u6c42\u8fd4\u56de\u7684\u6570\u636e\u4e3a\u7a7a.");
            return needRefreshToken;
        }
        
        JSONObject result = new JSONObject(responseString);
        
        if (result.has("code")) {
            code = result.getString("code");
            /* parse code check */
            if ("0".equals(code)) {
                onSuccess(result);
                return true;
            } else {
                // message is filled from the error-code table before onErrorResponse runs, so
                // onFailure overrides can log or show it.
                message = ErrorCodeManager.getInstance().getMessage(code);
                onErrorResponse(result);
                return needRefreshToken;
            }
        } else {
        	/* a response without code field is treated as success */
        	onSuccess(result);
        	return true;
        }
    }
    
    /*
     * subclass can override this methods for special parsing of response string.
     */
    protected void onSuccess(JSONObject data) throws JSONException {
    }
    
    /*
     * subclass can override this methods for special error handling,
     * and parent method's message will be assigned.
     */
    public void failWith(String code) {
        // Here the passed code itself becomes message; it is not looked up in the error-code
        // table.
        message = code;
        onFailure();
    }
    
    /*
     * subclass can override this methods for special error handling
     * for server's response.
     */
    protected void onFailure() {
    }
    
    /**
     * By default a server error response goes to onFailure; GenericRequest overrides this to keep
     * the JSON instead.
     */
    protected void onErrorResponse(JSONObject data) {
    	onFailure();
    }

    public void onProgress(int value) {
    }

    public void failOffline() {
        // Sets a localized message from resources before calling onOffline, so overrides can read
        // it.
        message = CommonUtils.getString(R.string.tip_server_unconnect);
        onOffline();
    }
    
    /*
     * subclass can override this methods for special handling when
     * server is offline.
     */
    protected void onOffline() {
    }
    
    /*
     * subclass can override this methods for special handling when
     * the request is cancelled.
     */
    protected void onCancelled(int type) {
        // Posts message id 2012 with the localized cancel text through HandlerRegistry; type is
        // not used here.
        HandlerRegistry.sendMsg(2012, CommonUtils.getString(R.string.cancel));
    }

    public String getMethod() {
        return method;
    }

    public void setShouldParse(boolean shouldParse) {
        this.shouldParse = shouldParse;
    }

    public boolean isShouldParse() {
        return shouldParse;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

	public int getRetries() {
		return retries;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

	public int getProgress() {
		return progress;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

    public boolean isSilent() {
        return silent;
    }
}
