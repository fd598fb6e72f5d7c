/*
 * Read-only holder of three strings from a token reply. getAccessToken reads the field
 * access_token, whose name differs from the getter's.
 */
package com.ixritec.machtalk.bean.export;

/**
 * WeChat access token reply.
 */
public class WXAccessTokenInfo {

    private String access_token;

    private String openid;

    private String headimgurl;

    public String getAccessToken() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
