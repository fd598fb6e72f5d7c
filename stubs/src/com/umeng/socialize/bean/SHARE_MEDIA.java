/*
 * Stand-in for the UMeng share SDK (com.umeng.socialize), which Maven Central does not serve:
 * the platforms a share goes to, each with the package of its app (none for SMS and e-mail).
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    QZONE("com.tencent.mobileqq"),
    SINA("com.sina.weibo"),
    SMS(null),
    EMAIL(null);

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    /** The package of the platform's app, or null when the system's own app takes the share. */
    public String getAppPackage() {
        return appPackage;
    }
}
