/*
 * Stand-in for the UMeng share SDK (com.umeng.socialize), which Maven Central does not serve:
 * the switch of the SDK's own logging.
 */
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = true;

    public static void d(String tag, String message) {
        if (LOG) {
            android.util.Log.d(tag, message);
        }
    }
}
