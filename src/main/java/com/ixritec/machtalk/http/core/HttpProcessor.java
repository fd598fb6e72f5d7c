/*
 * Contract for an HTTP backend: each verb takes a URL or path string and a parameter map, and
 * reports its outcome through the callback rather than a return value.
 */
package com.ixritec.machtalk.http.core;

import java.util.Map;

/**
 * @Classname: HttpProcessor
 * @Description: Http请求模板
 */
public interface HttpProcessor {
    void post(String s, Map<String, Object> map, ICallback callback);

    void delete(String s, Map<String, Object> map, ICallback callback);

    void put(String s, Map<String, Object> map, ICallback callback);

    void get(String s, Map<String, Object> map, ICallback callback);
}
