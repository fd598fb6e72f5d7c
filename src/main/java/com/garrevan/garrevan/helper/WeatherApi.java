/*
 * Fetches weather for a latitude and longitude from a GPS-to-weather HTTP endpoint and returns the
 * response's showapi_res_body object. It returns null when callbackUrl is null, the response code
 * is not 0, the body is absent or the URL cannot be encoded.
 */
package com.garrevan.garrevan.helper;

import android.text.TextUtils;

import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.request.GenericRequest;
import com.garrevan.base.util.HttpExecutor;
import com.garrevan.base.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeatherApi {

    private static String TAG = WeatherApi.class.getSimpleName();

    public static JSONObject getWeather(String lat,String lon) {
        JSONObject body = null;
        if(ThirdPartyAppConfig.callbackUrl == null){
            Logger.error(TAG,"阿里天气APPCODE未配置，天气无法使用！");
        }else{
            Map<String, String> headers = new HashMap<>();
            // The value of ThirdPartyAppConfig.callbackUrl is sent as the APPCODE in the
            // Authorization header.
            headers.put("Authorization", "APPCODE " + ThirdPartyAppConfig.callbackUrl);
            // HashMap has no fixed iteration order, so the order of from, lat and lng in the built
            // query can vary.
            Map<String, String> params = new HashMap<>();
            params.put("from", "5");
            params.put("lat",lat);
            params.put("lng",lon);

            try {
                String url = buildUrl(ThirdPartyAppConfig.weatherHost, "/gps-to-weather", params);
                GenericRequest request = new GenericRequest(url, "GET");
                request.setShouldParse(false);
                HttpExecutor.execute(request, headers);
                JSONObject data = request.getData();
                // A missing response and a non-zero code are both logged; a zero code without
                // showapi_res_body returns null with no log.
                if(data != null && data.optString("showapi_res_code").equals("0")){
                    if(data.has("showapi_res_body")) {
                        body = data.optJSONObject("showapi_res_body");
                    }
                }else{
                    Logger.error(TAG,"天气接口异常");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return body;
    }

    /**
     * 拼装URL
     */
    private static String buildUrl(String host, String path, Map<String, String> querys)
            throws UnsupportedEncodingException {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(host);
        if (!TextUtils.isEmpty(path)) {
            sbUrl.append(path);
        }
        if (null != querys) {
            StringBuilder sbQuery = new StringBuilder();
            for (Map.Entry<String, String> query : querys.entrySet()) {
                if (0 < sbQuery.length()) {
                    sbQuery.append("&");
                }
                // An entry with an empty key contributes only its value, unencoded, and an entry
                // whose value is empty or null contributes just its key with no equals sign.
                if (TextUtils.isEmpty(query.getKey()) && !TextUtils.isEmpty(query.getValue())) {
                    sbQuery.append(query.getValue());
                }
                if (!TextUtils.isEmpty(query.getKey())) {
                    sbQuery.append(query.getKey());
                    if (!TextUtils.isEmpty(query.getValue())) {
                        sbQuery.append("=");
                        sbQuery.append(URLEncoder.encode(query.getValue(), "utf-8"));
                    }
                }
            }
            if (0 < sbQuery.length()) {
                sbUrl.append("?").append(sbQuery);
            }
        }

        return sbUrl.toString();
    }
}
