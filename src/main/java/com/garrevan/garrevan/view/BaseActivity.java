/*
 * Base screen that filters messages from RootActivity before handing them to the subclass hook
 * dispatchMessage. It keeps the app-wide foreground and login flags in step with the SDK message
 * manager across resume and stop, re-reads screen parameters when recreated from saved state, and
 * applies a common status-bar style.
 */
package com.garrevan.garrevan.view;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.R;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.container.ViewManager;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;

public class BaseActivity extends RootActivity {
	/**
	 * Static, so every subclass that assigns it overwrites one shared value.
	 */
	protected static String TAG = BaseActivity.class.getSimpleName();
	
	/**
	 * 获得标题label
	 */
	protected TextView titleView;

	@Override
	protected void handleRootMsg(Message msg) {
		switch (msg.what) {
		// These messages close an open dialog only while the app is paused, and they still reach
		// dispatchMessage.
		case 1007:
		case 1010:
		case 1011:
			if (AppGlobals.isPaused) {
				closeDialog();
			}
			break;
		case 9009:
			// An update-progress message from the current device closes the dialog and exits; the
			// return skips dispatchMessage for it.
			UpdateProgressMessage updPrgs = (UpdateProgressMessage) msg.obj;
			if (updPrgs != null
					&& AppGlobals.deviceId != null
					&& AppGlobals.deviceId.equals(updPrgs.getFrom())) {
				closeDialog();
				exit(); //退出
				return;
			}
			break;
		default:
			break;
		}
		dispatchMessage(msg);
	}

	protected void dispatchMessage(Message msg) {
	}

	protected void handleExtraMessage(Message msg) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the first resume after the app went to the background notifies the SDK; the
		// isLoggedIn flag is consumed once, sending 1040 and clearing it.
		if (!CloudWindowApp.isForeground) {
			CloudWindowApp.isForeground = true;
			MachtalkSDK.getMessageManager().runInFront();
			if (AppGlobals.isLoggedIn) {
				AppGlobals.isLoggedIn = false;
				HandlerRegistry.sendMsg(1040);
			}
		}
		// Device statuses are queried again on each resume while this app-wide flag is set.
		if (CloudWindowApp.needDevStatusQuery) {
			MachtalkSDK.getMessageManager().queryAllDevStatus();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping one screen while another of the app's screens is in front leaves the foreground
		// flag set.
		if (!CommonUtils.isAppForeground(this)) {
			CloudWindowApp.isForeground = false;
			MachtalkSDK.getMessageManager().recordRunningStatus(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved state means recreation; before super.onCreate, Constant.pendingValue is set from
		// the third-party app name when the catalog has no productId, and screen parameters are
		// read again.
		if (savedInstanceState != null) {
	        Logger.info(TAG, "onCreate reInit");
	        if(ProductCatalog.getInstance(). productId == null){
	        	Constant. pendingValue = ThirdPartyAppConfig.appName ;
	        }
			ViewManager. initScreenParams(this);
	    }
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 返回，关闭当前页面
	 */
	public void back(View view) {
		this.finish();
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		// 获得标题label
		titleView = (TextView) findViewById(R.id.title);
	}

	@Override
	protected void initImmersionBar() {
		mImmersionBar=ImmersionBar.with(this);
		//设置共同沉浸式样式
		mImmersionBar.fitsSystemWindows(true).statusBarColor(com.garrevan.baseapp.R.color.bg_title).init();

	}

}
