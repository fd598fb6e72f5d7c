/*
 * Shows the outcome of an automatic match, chosen by the matchResult extra, and routes the user
 * onward. After a success, back or confirm just closes the page. After a failure, back reopens the
 * type-match page, and re-match reopens automatic matching only when the phone, server and device
 * are all connected. The page also closes when the device is unbound or reset, or when the
 * commit-type page returns RESULT_OK.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

/**
 * 
 * 家电类型匹配-成功、失败页面
 * 
 */
public class DeviceTypeSmartMatchResultActivity extends BaseActivity {
	
	private View successLayout;
	private View failLayout;
	private String deviceId;
	/**
	 * True only when matchResult is exactly "success"; any other or missing value counts as
	 * failure.
	 */
	private boolean matchSucceeded;
	 
	private String launchFrom;
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 9017:
			onDeviceRemoved(msg);
			break;
		}
	}

	protected void onDeviceRemoved(Message msg) {
		if (msg.obj instanceof String) {
			Msg msgObj = MsgUtil.findMsgById((String) msg.obj);
			// The page closes only when the message concerns this device and its official ID is
			// unbind or reset.
			if (msgObj != null && deviceId.equals(msgObj.getDeviceId())) {
				if ("unbind".equals(msgObj.getOfficialId())
						|| "reset".equals(msgObj.getOfficialId())) {
					Logger.info(TAG,
							"device has been deleted by host, request device list again");
					finish();
				}
			}
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_type_match_smart_result);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		successLayout = findViewById(R.id.success_layout);
		failLayout = findViewById(R.id.fail_layout);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.match_aircondition_type);
		final Intent intent = this.getIntent();
		deviceId = intent.getStringExtra("deviceId");
		launchFrom  = intent.getStringExtra("launchFrom");
		String matchResult = intent.getStringExtra("matchResult");
		if ("success".equals(matchResult)) {
			failLayout.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);
			matchSucceeded = true;
		} else {
			successLayout.setVisibility(View.GONE);
			failLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (matchSucceeded) {
			finish();
		} else {
			// The device ID and launchFrom extras are passed through unchanged.
			Intent intent = PageIntents
					.createIntent("app_device_type_match");
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("launchFrom", launchFrom);
			startActivity(intent);
			finish();
		}
	}

	public void confirm(View v) {
		finish();
	}
	
	public void reMatch(View v) {
		// Checks run in order: network, server, then device online by cloud or LAN. The first
		// check that fails shows its toast. When the device is unknown, nothing happens.
		BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
		if (device != null) {
			if (!NetworkUtil.isNetworkConnected(this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
			} else if (!device.isLanOnline() && !device.isOnline()) {
				CommonUtils.showShortToast(R.string.tip_device_offline);
			} else {
				Intent intent = PageIntents
						.createIntent("app_device_type_smart_match");
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("launchFrom", launchFrom);
				startActivity(intent);
				finish();
			}
		}
	}
	
	public void commitDeviceType(View v) {
		Intent intent = PageIntents
				.createIntent("app_commit_device_type");
		// onActivityResult ignores request code 0; only the result code decides what happens.
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result code goes to the base handling, and the page stays open.
		if (resultCode == RESULT_OK) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
