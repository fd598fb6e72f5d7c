/*
 * Holds process-wide UI state behind a lazily created singleton: per-device variable maps read by
 * ExpressionUtils.replaceVariables, the root view, a dialog, a CommonDialog controller and weather
 * data. Variables live only in memory, split into a persistent and a temporary map, while weather
 * info and request times are read through CacheManager. The static viewStore and appContext fields
 * are shared directly, without the instance.
 */
package com.garrevan.view.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.util.Logger;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.callback.ViewCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewGlobal {
    private static ViewGlobal instance = null;

    private CommonDialog controller = null;

    private Dialog dialog = null;

    private View rootView;

    // 保存变量的容器
    private Map<String, Map<String, String>> persistentVars;
    /**
     * Both maps are keyed by device id, then by variable name; the persistent flag of each call
     * picks which one is used.
     */
    private Map<String, Map<String, String>> tempVars;

    private JSONObject weatherInfo;

    private JSONArray forecasts;

    public static ViewCallback viewStore;

    //全局上下文
    public static Context appContext;

    private ViewGlobal(){
        persistentVars = new HashMap<>();
        tempVars = new HashMap<>();
    }

    public static ViewGlobal getInstance(){
        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new ViewGlobal();
        }
        return instance;
    }

    /**
     * 保存变量
     *
     * @param persistent
     */
    public void putVariable(String name, String value, String did, boolean persistent) {
        // The device's inner map is created on first use, and a repeated name overwrites the
        // earlier value.
        Map<String, Map<String, String>> container = persistent ? persistentVars : tempVars;

        Map<String, String> map;
        if (container.get(did) == null) {
            map = new HashMap<String, String>();
        } else {
            map = container.get(did);
        }
        map.put(name, value);
        container.put(did, map);
    }

    /**
     * 读取变量
     * @param name
     * 变量名称
     * @param did
     * 设备ID
     * @param persistent
     * 是否读取持久保存的变量
     * @return
     */
    public String getVariable(String name, String did, boolean persistent) {
        Map<String, Map<String, String>> container = persistent ? persistentVars : tempVars;

        Map<String, String> deviceValues = container.get(did);
        // Null when the device or the name is unknown.
        return deviceValues != null ? deviceValues.get(name) : null;
    }

    /**
     * 删除变量
     *
     * @param actions
     */
    public void removeVariables(List<BaseAction> actions, String did, boolean persistent) {
        Map<String, Map<String, String>> container = persistent ? persistentVars : tempVars;

        // Only VarAction entries have their names removed; without a map for the device nothing is
        // removed, and a map left empty is dropped so the device entry disappears.
        if (actions != null) {
            Map<String, String> map = container.get(did);
            for (BaseAction action : actions) {
                if (action instanceof VarAction) {
                    if (map != null) {
                        map.remove(action.getName());
                    } else {
                        break;
                    }
                }
            }
            if (map != null && map.isEmpty()) {
                container.remove(did);
            }
        }
    }

    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public CommonDialog getController() {
        return controller;
    }

    public void setController(CommonDialog controller) {
        this.controller = controller;
    }

    public void releaseController() {
        // Dismisses and forgets the controller, so a second call does nothing.
        if (controller != null) {
            controller.dismiss();
            controller = null;
        }
    }

    public void dismissDialog() {
        // Cancels and forgets the dialog, so a second call does nothing.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public JSONObject getWeatherInfo() {
        // Parsed from the cached "weather" string on first use; with no cache or invalid JSON it
        // stays null and parsing is retried on the next call.
        if (weatherInfo == null) {
            String data = CacheManager.getString("weather", null);
            if (data != null) {
                try {
                    weatherInfo = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return weatherInfo;
    }

    public void setWeatherInfo(JSONObject info, long timestamp) {
        // Null info is rejected and the current value kept.
        if (info == null) {
            Logger.d("ViewGlobal", "天气信息为null，不能缓存");
            return;
        }

        weatherInfo = info;
        CacheManager.putAll(new String[]{}, new String[]{});
    }

    public JSONArray getForecasts() {
        return forecasts;
    }

    public void setForecasts(JSONArray forecasts) {
        this.forecasts = forecasts;
    }

    public long getWeatherReqTime() {
        long time;
        try {
            // The time is read as a string, "0" when absent; if that throws, e.g. on text that is
            // not a long, it is read again with getLong.
            time = Long.valueOf(CacheManager.getString("weather_req_time", "0"));
        } catch (Exception e) {
            time = CacheManager.getLong("weather_req_time");
        }
        return time;
    }

    public void saveWeatherReqTime(long time) {
        CacheManager.putAll(new String[]{}, new String[]{});
    }

    public long getAirQualityReqTime() {
        return CacheManager.getLong("air_quality_req_time");
    }

    public void saveAirQualityReqTime(long time) {
        CacheManager.putAll(new String[]{}, new Long[]{});
    }

}
