/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * a buyer's token as the app's server hands it: "access_token", "cookie_key", "cookie_value".
 */
package com.youzan.androidsdk;

import org.json.JSONObject;

public class YouzanToken {
    private final String accessToken;
    private final String cookieKey;
    private final String cookieValue;

    public YouzanToken(JSONObject json) {
        this.accessToken = json.optString("access_token", null);
        this.cookieKey = json.optString("cookie_key", null);
        this.cookieValue = json.optString("cookie_value", null);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCookieKey() {
        return cookieKey;
    }

    public String getCookieValue() {
        return cookieValue;
    }
}
