/*
 * Forwards post, delete, put and get calls to one process-wide HttpProcessor, which must be
 * installed with init before any request is made. The shared instance comes from instance(), and
 * the backend lives in a static field, so every caller uses the same backend and a later init
 * replaces it for all of them. Until init runs, each verb skips the request and, when a callback
 * is given, reports a JSON failure with code -1000 through onFailed.
 */
package com.ixritec.machtalk.http.core;

import android.util.Log;

import com.ixritec.machtalk.http.OKHttpProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description Http代理中心
 */
public class HttpProxy implements HttpProcessor {
    /**
     * Created eagerly when the class loads, so instance() needs no locking.
     */
    private static final HttpProxy mInstance = new HttpProxy();
    private static final String TAG = HttpProxy.class.getSimpleName();
    /**
     * Static and not volatile; set by init and read on every request.
     */
    private static HttpProcessor mProcessor;
    private Map<String, Object> mParams = null;

    private void HttpProxy() {
        mParams = new HashMap<String, Object>();
    }

    public static HttpProxy instance() {
        return mInstance;
    }

    public static void init(HttpProcessor httpprocessor) {
        mProcessor = httpprocessor;
    }

    /**
     * The same guard is repeated in each verb. With no backend and a null callback, the request is
     * dropped with only the log line from checkInit.
     */
    public void post(final String url, final Map<String, Object> params, final ICallback callback) {
        if (!checkInit()) {
            if (callback != null) {
                callback.onFailed("{\"code\":\"-1000\",\"msg\":\"SDK未初始化\"}");
            }
            return;
        }
        mProcessor.post(url, params, callback);
    }

    public void delete(final String url, final Map<String, Object> params, final ICallback callback) {
        if (!checkInit()) {
            if (callback != null) {
                callback.onFailed("{\"code\":\"-1000\",\"msg\":\"SDK未初始化\"}");
            }
            return;
        }
        mProcessor.delete(url, params, callback);
    }

    public void put(final String url, final Map<String, Object> params, final ICallback callback) {
        if (!checkInit()) {
            if (callback != null) {
                callback.onFailed("{\"code\":\"-1000\",\"msg\":\"SDK未初始化\"}");
            }
            return;
        }
        mProcessor.put(url, params, callback);
    }

    public void get(final String url, final Map<String, Object> params, final ICallback callback) {
        if (!checkInit()) {
            if (callback != null) {
                callback.onFailed("{\"code\":\"-1000\",\"msg\":\"SDK未初始化\"}");
            }

            return;
        }
        mProcessor.get(url, params, callback);
    }

    private boolean checkInit() {
        if (mProcessor == null) {
            Log.e(TAG, "HttpProxy not init, Please use HttpProxy.init() for initialization");
            return false;
        }
        return true;
    }

    /**
     * Reads the backend into a local once, so the instanceof test and the cast act on the same
     * object. Backends other than OKHttpProcessor are left untouched.
     */
    public void clearList() {
        HttpProcessor processor = mProcessor;
        if (checkInit() && processor instanceof OKHttpProcessor) {
            ((OKHttpProcessor)processor).clearPending();
        }
    }
}
