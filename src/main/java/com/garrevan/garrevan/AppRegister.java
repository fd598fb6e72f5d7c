/*
 * On any broadcast, creates a WeChat API object for the receiving context and registers the app ID
 * from ThirdPartyAppConfig with it. The intent's action and extras are never read.
 */
package com.garrevan.garrevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.define.ThirdPartyAppConfig;

/**
 * 将该app注册到微信
 */
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		// 将该app注册到微信
		api.registerApp(ThirdPartyAppConfig.wxAppId);
	}

}
