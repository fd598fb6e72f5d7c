/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * the adapter that selects the SDK's plain Android WebView browser (YouzanBrowser).
 */
package com.youzan.androidsdk.basic;

public class YouzanBasicSDKAdapter {
}
