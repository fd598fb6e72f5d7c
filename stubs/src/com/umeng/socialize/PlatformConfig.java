/*
 * Stand-in for the UMeng share SDK (com.umeng.socialize), which Maven Central does not serve:
 * the app key and secret registered for each platform. A platform with no key cannot be shared to.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {
    private static final Map<SHARE_MEDIA, String[]> keys = new EnumMap<>(SHARE_MEDIA.class);

    public static synchronized void setWeixin(String appId, String appSecret) {
        keys.put(SHARE_MEDIA.WEIXIN, new String[]{appId, appSecret});
        keys.put(SHARE_MEDIA.WEIXIN_CIRCLE, new String[]{appId, appSecret});
    }

    public static synchronized void setQQZone(String appId, String appKey) {
        keys.put(SHARE_MEDIA.QQ, new String[]{appId, appKey});
        keys.put(SHARE_MEDIA.QZONE, new String[]{appId, appKey});
    }

    public static synchronized void setSinaWeibo(String appKey, String appSecret) {
        keys.put(SHARE_MEDIA.SINA, new String[]{appKey, appSecret});
    }

    /** SMS and e-mail need no key. */
    static synchronized boolean isConfigured(SHARE_MEDIA media) {
        if (media.getAppPackage() == null) {
            return true;
        }
        String[] key = keys.get(media);
        return key != null && key[0] != null && !key[0].isEmpty();
    }
}
