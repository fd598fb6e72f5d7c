/*
 * Drives an automatic infrared code match for one device. On resume it puts the device into match
 * mode and waits for the device to report a code-list value. It then requests the matched list
 * from the SDK, sends the first listed code ID back to the device, and waits for the device's
 * match-status report. The shared status field gates every step, and a one-second progress
 * runnable ends the attempt as a timeout after MAX_PROGRESS ticks. Each ending path opens either
 * the result page or the manual type list and finishes this activity.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.UiHelper;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 家电类型匹配-自动匹配
 * 
 */
public class DeviceTypeSmartMatchActivity extends BaseActivity {

	/**
	 * Shown at first; hidden once the device reports a non-empty code list (CODE_LIST) value and the list
	 * download starts.
	 */
	private View instructionLayout;
	private View matchProgressLayout;
	private ProgressBar matchProgress;

	/**
	 * Normal flow is NONE, START_IR, DOWNLOADING_LIST, RECEIVED_LIST, FINISHED. TIMEOUT is set
	 * only by the progress runnable, and finishMatch or navigateToManualType reset some failures
	 * back to NONE.
	 */
	enum MatchStatus {
		NONE, START_IR, DOWNLOADING_LIST, RECEIVED_LIST, FINISHED, TIMEOUT
	}

	private String deviceId;
	private int progress = 0;
	private MatchStatus status = MatchStatus.NONE;
	/**
	 * Set when a cached ir_rcid_ entry exists at the time the list is handled; on success it
	 * causes the device's timer tasks to be removed once.
	 */
	private boolean hasLocalIrCode = false;
	/**
	 * Refreshed from device info updates, and read on a status change to decide whether to resend
	 * the enter-match command.
	 */
	private boolean deviceOffline = false;
	private Handler handler = new Handler();
	/**
	 * Ticks once per second and re-posts itself. With MAX_PROGRESS at 120, the attempt times out
	 * about 120 seconds after the download starts. Every exit path removes it so no tick fires
	 * after finish.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (progress < MAX_PROGRESS) {
					++progress;
					handler.postDelayed(this, 1000);
					matchProgress.setProgress(progress);
				} else {
					status = MatchStatus.TIMEOUT;
					finishMatch(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Routes handler message codes to the callbacks below; codes without a case are ignored.
	 */
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 2063:
			onDeviceAttributeReported(msg);
			break;
		case 2079:
			onMatchNotified(msg, true);
			break;
		case 2080:
			onMatchNotified(msg, false);
			break;
		case 2005:
			onDeviceStatusChanged(msg);
			break;
		case 2006:
			onDeviceInfoUpdated(msg);
			break;
		case 9017:
			onDeviceRemoved(msg);
			break;
		}
	}

	/**
	 * Resends the enter-match command after a status change for this device, but only while still
	 * in START_IR and the last info update had marked the device offline.
	 */
	protected void onDeviceStatusChanged(Message msg) {
		if (deviceId != null && deviceId.equals(msg.obj)) {
			if (status == MatchStatus.START_IR && deviceOffline) {
				startIrMatch();
			}
		}
	}

	protected void onDeviceInfoUpdated(Message msg) {
		if (deviceId != null && deviceId.equals(msg.obj)) {
			BaseDevice device = DeviceManager2.getInstance().findDeviceById(
					deviceId);
			// The device counts as offline only when neither the cloud nor the LAN connection is
			// up.
			deviceOffline = !device.isOnline() && !device.isLanOnline();
		}
	}

	/**
	 * A success carrying a JSONObject goes to list handling, and a success with any other payload
	 * is ignored. A failure ends the match as failed.
	 */
	protected void onMatchNotified(Message msg, boolean success) {
		if (success) {
			if (msg.obj instanceof JSONObject) {
				handleSelfMatchedList((JSONObject) msg.obj);
			}
		} else {
			finishMatch(false);
		}
	}

	protected void onDeviceAttributeReported(Message msg) {
		if (msg.obj != null && msg.obj instanceof JSONObject) {
			JSONObject json = (JSONObject) msg.obj;
			if (json.has("aid") && json.has("value")) {
				try {
					BaseDevice dev = DeviceManager2.getInstance()
							.findDeviceById(deviceId);
					// Reports are acted on only for devices that the UiHelper check marks as
					// special; all others are ignored.
					if (dev != null && UiHelper.isSpecialDevice(dev)) {
						// MATCH_STATUS results count only after the list arrived: "3" is success, "4" is
						// failure. Status becomes FINISHED first, so finishMatch queries device
						// status instead of sending exit.
						if (Constant.IR_KTB_AID.MATCH_STATUS.getAid().equals(json.optString("aid"))) {
							if (status == MatchStatus.RECEIVED_LIST
									&& "3".equals(json.getString("value"))) {
								status = MatchStatus.FINISHED;
								finishMatch(true);
							} else if (status == MatchStatus.RECEIVED_LIST
									&& "4".equals(json.getString("value"))) {
								status = MatchStatus.FINISHED;
								finishMatch(false);
							}
						} else if (status == MatchStatus.START_IR
								&& Constant.IR_KTB_AID.CODE_LIST.getAid().equals(json.optString("aid"))) {
							String value = json.optString("value");
							// A value of "0" is ignored and matching keeps waiting. An empty value
							// sends the user to manual type selection. Any other value is used as
							// the key for the list request.
							if (!"0".equals(value)) {
								if (!TextUtils.isEmpty(value)) {
									status = MatchStatus.DOWNLOADING_LIST;
									instructionLayout.setVisibility(View.GONE);
									matchProgressLayout
											.setVisibility(View.VISIBLE);
									matchProgress.setProgress(0);
									// Starts the timeout clock, with the first tick after one
									// second.
									handler.postDelayed(progressRunnable, 1000);
									// 请求自匹配码库列表
									MachtalkSDK.getRequestManager()
											.getIRDeviceSelfMatchedList(value);
								} else {
									navigateToManualType();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks up the message by the ID in msg.obj. When the message belongs to this device and its
	 * official ID is unbind or reset, the timer is stopped and the page closes.
	 */
	protected void onDeviceRemoved(Message msg) {
		if (msg.obj instanceof String) {
			Msg msgObj = MsgUtil.findMsgById((String) msg.obj);
			if (msgObj != null && deviceId.equals(msgObj.getDeviceId())) {
				if ("unbind".equals(msgObj.getOfficialId())
						|| "reset".equals(msgObj.getOfficialId())) {
					Logger.info(TAG,
							"device has been deleted by host, request device list again");
					handler.removeCallbacks(progressRunnable);
					finish();
				}
			}
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_type_match_smart);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		instructionLayout = findViewById(R.id.instruction_layout);
		matchProgressLayout = findViewById(R.id.match_progress_layout);
		matchProgress = (ProgressBar) findViewById(R.id.match_progress);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.match_aircondition_type);
		deviceId = this.getIntent().getStringExtra("deviceId");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the foreground from NONE or START_IR resends the enter-match command; later
		// states are left running.
		if (status == MatchStatus.NONE || status == MatchStatus.START_IR) {
			startIrMatch();
		}
		currentLanguage = AppGlobals.getLocale().toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only START_IR takes the device out of match mode here; once the download has begun,
		// nothing is stopped on leaving.
		if (status == MatchStatus.START_IR) {
			stopIrMatch();
		}
	}

	@Override
	public void back(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// While the list is downloading or being applied, back is refused with a toast. Otherwise
		// the timer is cleared and the page closes.
		if (status != MatchStatus.DOWNLOADING_LIST
				&& status != MatchStatus.RECEIVED_LIST) {
			handler.removeCallbacks(progressRunnable);
			finish();
		} else {
			CommonUtils.showShortToast(R.string.tip_matching_device_type);
		}
	}

	/**
	 * A failure during download or after a timeout sends the exit-match command and resets to
	 * NONE; every other case, success included, queries device status instead. It then fills the
	 * bar, stops the timer, and opens the result page with the original deviceId and launchFrom
	 * extras. Finally it sends HandlerRegistry message 2068 on success or 2069 on failure and
	 * finishes.
	 */
	private void finishMatch(boolean success) {
		if (!success && (status == MatchStatus.DOWNLOADING_LIST || status == MatchStatus.TIMEOUT)) {
			stopIrMatch();
			status = MatchStatus.NONE;
		} else {
			MachtalkSDK.getMessageManager().queryDeviceStatus(deviceId);
		}
		matchProgress.setProgress(MAX_PROGRESS);
		handler.removeCallbacks(progressRunnable);
		Intent intent = PageIntents
				.createIntent("app_smart_match_result");
		intent.putExtra("matchResult", success ? "success" : "fail");
		intent.putExtra("deviceId", getIntent().getStringExtra("deviceId"));
		intent.putExtra("launchFrom", getIntent().getStringExtra("launchFrom"));
		startActivity(intent);
		if (success) {
			if (hasLocalIrCode) {
				hasLocalIrCode = false;
				// 删除设备的定时任务
				MachtalkSDK.getRequestManager().removeDeviceTimerTasks(deviceId);
			}
			HandlerRegistry.sendMsg(2068);
			// On success the device's cached IR code data is dropped, both in IRDeviceGlobal and
			// under ir_rcid_ plus the device ID.
			IRDeviceGlobal.irCodeCache.remove(deviceId);
			CacheManager.remove("ir_rcid_" + deviceId);
		} else {
			HandlerRegistry.sendMsg(2069);
		}
		finish();
	}

	/**
	 * Exits match mode, clears the state and timer, and replaces this page with the manual type
	 * list for the same device.
	 */
	private void navigateToManualType() {
		stopIrMatch();
		status = MatchStatus.NONE;
		handler.removeCallbacks(progressRunnable);
		Intent intent = PageIntents
				.createIntent("app_yaokan_device_type_list");
		intent.putExtra("deviceId", deviceId);
		startActivity(intent);
		finish();
	}

	/**
	 * 开始自动匹配
	 */
	private void startIrMatch() {
		matchProgress.setMax(MAX_PROGRESS);
		status = MatchStatus.START_IR;
		// 发送设备操作指令：进入自匹配状态（MATCH_STATUS，值 1）
		MachtalkSDK.getMessageManager().operateDevice(deviceId, Constant.IR_KTB_AID.MATCH_STATUS.getAid(), "1");
	}

	private void stopIrMatch() {
		// The exit command is sent only when the device is online by cloud or LAN and the phone
		// has a network; otherwise nothing is sent.
		if (isDeviceReady()) {
			// 发送设备操作指令：退出自匹配（MATCH_STATUS，值 0）
			MachtalkSDK.getMessageManager().operateDevice(deviceId, Constant.IR_KTB_AID.MATCH_STATUS.getAid(), "0");
		}
	}

	private boolean isDeviceReady() {
		BaseDevice device = DeviceManager2.getInstance().findDeviceById(
				deviceId);
		return device != null && (device.isOnline() || device.isLanOnline())
				&& NetworkUtil.isNetworkConnected(this);
	}

	private static final int MAX_PROGRESS = 120;

	/**
	 * 处理自动匹配结果
	 * 
	 * @param msg 自匹配码库列表
	 */
	private void handleSelfMatchedList(JSONObject msg) {
		// Reads the "en" and "cn" arrays and picks one by whether the locale is exactly en_US. The
		// chosen array is cached under infraredCodeList_ plus the device ID, with an EN suffix for
		// English, and the first entry's codeId is sent to the device. A missing or empty array
		// goes to manual selection, and a first entry without codeId ends as failed. Otherwise the
		// match waits for a MATCH_STATUS report.
		JSONObject json = null;
		String matchedListJson = msg.toString();
		try {
			if (matchedListJson != null && !matchedListJson.isEmpty()) {
				// The text is parsed again as it is.
				String valueStr = matchedListJson;
				json = new JSONObject(valueStr);
				Logger.info("DeviceTypeSmartMatchActivity", "valueStr="
						+ valueStr);
			}
			// Set before the arrays are read, so a MATCH_STATUS report is accepted from here on.
			status = MatchStatus.RECEIVED_LIST;
			JSONArray irEnList = null;
			JSONArray irList = null;
			if (json != null) {
				if (json.has("en")) {
					irEnList = json.getJSONArray("en");
				}
				if (json.has("cn")) {
					irList = json.getJSONArray("cn");
				}
			}
			boolean useManual = false;
			boolean useDefault = false;

			if (CacheManager.getString("ir_rcid_" + deviceId, null) != null) {
				hasLocalIrCode = true;
			}

			// Any other locale, such as zh_CN or en_GB, uses the cn list.
			if (currentLanguage.equals("en_US")) {
				if (irEnList == null || irEnList.length() == 0) {
					useManual = true;
				} else {
					CacheManager.putAll(
							new String[] { "infraredCodeList_" + deviceId
									+ "EN" },
							new String[] { irEnList.toString() });
					JSONObject jsonEn = irEnList.getJSONObject(0);
					if (jsonEn.has("codeId")) {
						String codeEn = jsonEn.getString("codeId");
						// When the device is not ready, the list is cached but no code is sent.
						// The match can then end only by a notification, a status report or the
						// timeout.
						if (isDeviceReady()) { // CODEID_REPORT：下发码库ID
							IRDeviceGlobal.currentCodeId = codeEn;
							MachtalkSDK.getMessageManager().operateDevice(
									deviceId, Constant.IR_KTB_AID.CODEID_REPORT.getAid(), codeEn);
						}
					} else {
						useDefault = true;
					}

					Logger.info("DeviceTypeSmartMatchActivity", "irList="
							+ irEnList.toString());
				}
			} else {
				if (irList == null || irList.length() == 0) {
					useManual = true;
				} else {
					CacheManager.putAll(
							new String[] { "infraredCodeList_" + deviceId },
							new String[] { irList.toString() });
					JSONObject jsonCn = irList.getJSONObject(0);
					if (jsonCn.has("codeId")) {
						String codeCn = jsonCn.getString("codeId");
						if (isDeviceReady()) { // CODEID_REPORT：下发码库ID
							IRDeviceGlobal.currentCodeId = codeCn;
							MachtalkSDK.getMessageManager().operateDevice(
									deviceId, Constant.IR_KTB_AID.CODEID_REPORT.getAid(), codeCn);
						}
					} else {
						useDefault = true;
					}

					Logger.info("DeviceTypeSmartMatchActivity", "irList="
							+ irList.toString());
				}
			}
			if (useManual) {
				navigateToManualType();
			} else if (useDefault) {
				finishMatch(false);
			}
		} catch (JSONException e) {
			Logger.error(TAG, "get self matched list error:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Locale string captured on each onResume and compared with en_US when the list arrives.
	 */
	private String currentLanguage;
}
