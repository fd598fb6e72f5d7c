/*
 * Source of the JSON data that getRealValue reads to fill bracketed placeholders, with a hook to
 * drop that data.
 */
package com.garrevan.view.callback;

import org.json.JSONObject;

/**
 * 数据提供者。
 */
public interface DataHolder {
    JSONObject getData();

    /**
     * 移除数据
     */
    void removeData();
}
