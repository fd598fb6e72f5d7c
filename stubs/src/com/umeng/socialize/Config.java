/*
 * Stand-in for the UMeng share SDK (com.umeng.socialize), which Maven Central does not serve:
 * share settings. OpenEditor: the platform's editor opens on the shared content; IsToastTip: the SDK
 * shows a toast with each share's outcome.
 */
package com.umeng.socialize;

public class Config {
    public static boolean OpenEditor = false;
    public static boolean IsToastTip = true;
}
