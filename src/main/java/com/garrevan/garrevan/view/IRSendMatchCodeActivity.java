/*
 * Guides the user through infrared code matching for an air conditioner. It fetches candidate
 * codes for the brand named in the intent, sends one code at a time to the device, and lets the
 * user say whether the unit reacted. SDK answers arrive as Messages through dispatchMessage, which
 * hands them to the handle methods. The flags sending, matchInProgress, queryPending and
 * awaitingSend decide which replies are acted on. For a confirmed code, CURRENT_THIRD_ID is
 * written to the device, either at once when its library file is already stored or after the
 * detail library is requested; when the device reports that aid back, its status is queried and
 * handleQueryFinished saves the match and closes the screen. Two Runnables on one Handler time out
 * a send after 5 s and a confirmation after 15 s.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.view.util.UiHelper;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空调发送红外匹配码<br/>
 * 
 *
 */
public class IRSendMatchCodeActivity extends BaseActivity implements
		View.OnClickListener {
	private static String logTag = IRSendMatchCodeActivity.class
			.getSimpleName();

	private ImageButton imgBtPre;
	private ImageButton imgBtNext;
	private TextView tvTip;
	private ImageView imgBtSendMatchCode;
	private ImageView imgSendingAnim;
	private TextView tvSendMatchCode;
	private TextView tvNoMoreSwitch;
	private Button btReportDeviceType;

	private View mainLayout;
	private View loadingFail;
	private View loadingProgress;
	private View exceptionLayout;

	private View sendMatchCodeLayout;
	private View queryLayout;
	private View btLayout;
	private CommonDialog progressDialog;

	/**
	 * 1-based position of the code the user is on; sendCurrentMatchCode sends item currentIndex -
	 * 1 of matchCodes.
	 */
	private int currentIndex = 1;
	/**
	 * Furthest position the user has reached by rejecting codes in notMatch; the arrows only move
	 * within 1..maxIndex.
	 */
	private int maxIndex = 1;
	private RotateAnimation rotateAnimation;
	/**
	 * Candidate codes from the list request; null until a successful reply is loaded.
	 */
	private JSONArray matchCodes;
	private String deviceId;
	/**
	 * True from startSendingAnimation until showSendResult, so handleDeviceReply acts on replies
	 * only while a send is outstanding or a match is in progress.
	 */
	private boolean sending;
	/**
	 * Id of the last sent code, set just after the send; matched() and saveMatchedCode treat it as
	 * the code the user confirmed.
	 */
	private String currentCodeId;
	private final int sendTimeoutMs = 5000;
	private Handler handler = new Handler();
	/**
	 * Runs 5 s after a send unless showSendResult removed it first, treating a silent device as a
	 * failed send.
	 */
	private Runnable sendTimeoutTask = new Runnable() {

		@Override
		public void run() {
			showSendResult(false);
			tvTip.setText(getString(R.string.ir_tip_send_fail));
			btLayout.setVisibility(View.INVISIBLE);
		}

	};
	/**
	 * Set before the first list request so that request's failure is not toasted; only the failure
	 * path clears it, so it stays set after a successful first load.
	 */
	private boolean awaitingSend = false;
	/**
	 * Set once the device reports CURRENT_THIRD_ID and its status was requested;
	 * handleQueryFinished completes the match only while it is set.
	 */
	private boolean queryPending = false;
	private String selfId = null; // 空调当前 CURRENT_SELF_ID 的值, null表示未读取

	/**
	 * Routes SDK messages by their what code to one handler each; codes not listed are ignored.
	 * 2004 goes in as a success and 2009/2010 as failures, but handleQueryFinished treats both the
	 * same.
	 */
	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 2004:
			handleQueryFinished(msg, true);
			break;
		case 2009:
		case 2010:
			handleQueryFinished(msg, false);
			break;
		case 2063: // 收到设备状态上报
			handleDeviceReply(msg);
			break;
		case 2072: // 请求红外三方ID列表成功
			handleCodeQueryResult(msg, true);
			break;
		case 2073: // 请求红外三方ID列表失败
			handleCodeQueryResult(msg, false);
			break;
		case 2074:
			handleDeviceCommandResult(msg, true);
			break;
		case 2075:
			handleDeviceCommandResult(msg, false);
			break;
		case 9017:
			handleDeviceDeleted(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * On success passes the reply to loadMatchCodes. On failure it toasts the error text unless
	 * awaitingSend is set, which it clears instead, then calls loadMatchCodes(null) to show the
	 * retry view.
	 */
	protected void handleCodeQueryResult(Message msg, boolean ok) {
		if (ok) {
			// 收到三方ID列表
			JSONObject resp = (JSONObject) msg.obj;
			loadMatchCodes(resp);
		} else {
			if (!awaitingSend) {
				String failMsg = (String) msg
						.obj;
				if (failMsg != null) {
					CommonUtils.showShortToast(failMsg);
				}
			} else {
				awaitingSend = false;
			}
			loadMatchCodes(null);
		}
	}

	/**
	 * Completes the match only while queryPending is set, so status answers at other times are
	 * ignored. The timeout is removed so it cannot fire after finish.
	 */
	protected void handleQueryFinished(Message msg, boolean ok) {
		if (queryPending) {
			dismissProgressDialog();
			queryPending = false;
			saveMatchedCode();
			handler.removeCallbacks(queryTimeoutTask);
			finish();
		}
	}

	/**
	 * Acts only while matchInProgress is set. On success it writes the chosen code id to
	 * CURRENT_THIRD_ID and clears the shared request tag. On failure it ends the match, cancels
	 * the 15 s timeout, closes the dialog, toasts the error if any and shows the download-failed
	 * state.
	 */
	protected void handleDeviceCommandResult(Message msg, boolean ok) {
		if (ok) {
			if (IRDeviceGlobal.matchInProgress) {
				// 设置当前红外三方ID
				ViewGlobal.viewStore.runWithTwo(deviceId,
						Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(),
						currentCodeId);
				IRDeviceGlobal.requestTag = null;
			}
		} else {
			if (IRDeviceGlobal.matchInProgress) {
				IRDeviceGlobal.matchInProgress = false;
				handler.removeCallbacks(queryTimeoutTask);
				dismissProgressDialog();
				// 设备校验匹配码失败
				String errorMsg = (String) msg
						.obj;
				if (errorMsg != null) {
					CommonUtils.showShortToast(errorMsg);
				}
				showDownloadFailed();
			}
		}
	}

	/**
	 * Closes the screen when the message found by the id in msg.obj belongs to this device and its
	 * official id is unbind or reset; any other payload is ignored.
	 */
	protected void handleDeviceDeleted(Message msg) {
		if (msg.obj instanceof String) {
			Msg m = MsgUtil.findMsgById((String) msg.obj);
			if (m != null) {
				if (deviceId.equals(m.getDeviceId())) {
					if ("unbind".equals(m.getOfficialId()) || "reset".equals(m.getOfficialId())) {
						// 主机端删除空调
						Logger.info(logTag, "device has been deleted by host, request device list again");
						finish();
					}
				}
			}
		}
	}

	/**
	 * Ignores replies unless a send is outstanding or a match is in progress, and acts only for a
	 * device that UiHelper.isSpecialDevice accepts.
	 */
	protected void handleDeviceReply(Message msg) {
		if (msg.obj == null) {
			return;
		}
		if (!sending && !IRDeviceGlobal.matchInProgress) {
			return;
		}
		if (msg.obj instanceof JSONObject) {
			JSONObject reply = (JSONObject) msg.obj;
			if (reply.has("") && reply.has("value")) {
				BaseDevice d = DeviceManager2.getInstance().findDeviceById(
						deviceId);
				if (d != null && UiHelper.isSpecialDevice(d)) {
					Logger.info(logTag, "handleMsg receive aid,value:"
							+ reply.optString("") + ","
							+ reply.optString("value"));
					if (Constant.IR_KTB_AID.SEND_THIRD_MATCH_CODE.getAid()
							.equals(reply.optString(""))) {
						// A reported 1 means the send failed and 0 that it worked; any other value
						// leaves the send pending until the 5 s timeout.
						if ("1".equals(reply.optString("value"))) {
							showSendResult(false);
						} else if ("0".equals(reply.optString("value"))) {
							showSendResult(true);
						}
					} else if (Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid()
							.equals(reply.optString(""))) {
						// 查询当前红外三方ID
						if (currentCodeId != null && IRDeviceGlobal.matchInProgress) {
							// The non-null check matters because saveMatchedCode, reached through
							// this status query, calls currentCodeId.equals.
							queryPending = true;
							MachtalkSDK.getMessageManager().queryDeviceStatus(
									deviceId);
						}
					}
				}
			}
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_ir_send_match_code);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		queryLayout = findViewById(R.id.query_layout);
		btLayout = findViewById(R.id.bt_layout);
		sendMatchCodeLayout = findViewById(R.id.send_match_code_layout);
		tvTip = (TextView) findViewById(R.id.tv_tip);
		imgBtSendMatchCode = (ImageView) findViewById(R.id.img_bt_send_match_code);
		imgSendingAnim = (ImageView) findViewById(R.id.img_sending_anim);
		tvSendMatchCode = (TextView) findViewById(R.id.tv_send_match_code);
		tvNoMoreSwitch = (TextView) findViewById(R.id.tv_no_more_switch);
		btReportDeviceType = (Button) findViewById(R.id.bt_report_device_type);

		imgBtPre = (ImageButton) findViewById(R.id.img_bt_pre);
		imgBtNext = (ImageButton) findViewById(R.id.img_bt_next);

		mainLayout = findViewById(R.id.main_layout);
		loadingFail = findViewById(R.id.loading_fail);
		loadingProgress = findViewById(R.id.loading_progress);
		exceptionLayout = findViewById(R.id.exception_layout);
	}

	@Override
	protected void setListener() {
		imgBtSendMatchCode.setOnClickListener(this);
		loadingFail.setOnClickListener(this);
	}

	/**
	 * Closes at once when onCreate flagged a restored instance without a view store. Otherwise it
	 * builds the spinner animation, shows the brand name from the intent and starts the list
	 * request, or closes if no deviceId was passed.
	 */
	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.match_aircondition_type);
		if (finishOnCreate) {
			finish();
		} else {
			// One full turn about the view centre every 2 s, repeated without end (-1 is
			// Animation.INFINITE), at constant speed.
			rotateAnimation = new RotateAnimation(0, 359,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(2000);
			rotateAnimation.setRepeatCount(-1);
			rotateAnimation.setInterpolator(new LinearInterpolator());

			tvTip.setText(getString(
					R.string.ir_tip_open,
					getIntent().getStringExtra("airConditionBrandName")));
			btLayout.setVisibility(View.INVISIBLE);
			imgSendingAnim.setVisibility(View.INVISIBLE);

			tvSendMatchCode.setText(getString(R.string.ir_switch,
					String.valueOf(currentIndex)));

			deviceId = getIntent().getStringExtra("deviceId");
			if (deviceId == null) {
				Logger.error(logTag, "processLogic device null");
				finish();
			} else {
				// Marks this first request so its failure shows the retry view without a toast.
				awaitingSend = true;
				requestMatchCodeList();
			}
		}
	}

	/**
	 * Set by onCreate before super.onCreate runs; processLogic reads it to close a restored
	 * instance whose shared view store is gone.
	 */
	private boolean finishOnCreate = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Activity被杀时会出现这种情况，再启动该Activity时不应该恢复，应当重新执行判断和跳转逻辑
			if (ViewGlobal.viewStore == null) {
				finishOnCreate = true;
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.img_bt_send_match_code) {
			sendCurrentMatchCode();
		} else if (id == R.id.loading_fail) {
			// Retries the list only when the network is up and the SDK reports a server
			// connection; otherwise it toasts the reason.
			if (!NetworkUtil.isNetworkAvailable(IRSendMatchCodeActivity.this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
			} else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
			} else {
				requestMatchCodeList();
			}
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from a child screen, such as the CommitDeviceTypeActivity started by
		// commitDeviceType, is passed on to this screen's caller and the screen closes.
		if (resultCode == RESULT_OK) {
			// 返回主界面
			setResult(RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Called when the user reports the code had no effect. If the user was on the furthest code,
	 * maxIndex advances, capped at the list length, before currentIndex moves on. With 3 codes and
	 * both at 1, both become 2 and the tip offers code 2. With both at 3, maxIndex stays 3 and
	 * currentIndex reaches 4, so the no-more-codes view and report button appear and currentIndex
	 * drops back to 3.
	 */
	public void notMatch(View v) {
		int codeCount = matchCodes.length();
		if (currentIndex == maxIndex) {
			maxIndex++;
			if (maxIndex > codeCount) {
				maxIndex = codeCount;
			}
		}
		currentIndex++;
		if (currentIndex > codeCount) {
			sendMatchCodeLayout.setVisibility(View.GONE);
			queryLayout.setVisibility(View.GONE);
			tvNoMoreSwitch.setVisibility(View.VISIBLE);
			btReportDeviceType.setVisibility(View.VISIBLE);

			currentIndex = maxIndex;
		} else {
			tvTip.setText(getString(R.string.ir_try_next,
					String.valueOf(maxIndex)));
			tvSendMatchCode.setText(getString(R.string.ir_switch,
					String.valueOf(currentIndex)));
			btLayout.setVisibility(View.INVISIBLE);
		}
		updateNavigationButtons();
	}

	/**
	 * Called when the user confirms the unit reacted to currentCodeId. After the network and
	 * server checks it opens a progress dialog, sets matchInProgress and posts the 15 s timeout.
	 * If the code's library file is stored, it writes CURRENT_THIRD_ID directly; otherwise it
	 * first requests the detail library.
	 */
	public void matched(View v) {
		boolean networkEnabled = NetworkUtil
				.isNetworkAvailable(IRSendMatchCodeActivity.this);
		boolean iServerConnected = MachtalkSDK.getMessageManager()
				.isServerConnected();
		// A code's library is kept as <codeId>.json in the IRLibrary folder.
		String fileName = currentCodeId + ".json";
		if (!networkEnabled) {
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
		} else if (!iServerConnected) {
			CommonUtils.showShortToast(R.string.tip_server_unconnect);
		} else {
			if (ImageFileHelper.hasFileInDir("IRLibrary", fileName)) {
				// 本地有下载库文件时
				boolean file_loaded = false;
				// An entry of loadedLibraries already matching currentCodeId means the file is not
				// read again, so no duplicate is added.
				for (JSONObject file : IRDeviceGlobal.loadedLibraries) {
					if (file.optString("", "").equals(currentCodeId)) {
						file_loaded = true;
						break;
					}
				}
				// 尚未加载则从本地文件加载
				if (!file_loaded) {
					String fileContent = ImageFileHelper.readTextFile(
							"IRLibrary", fileName);
					// A file that is not valid JSON is only logged; the match still goes ahead.
					try {
						IRDeviceGlobal.loadedLibraries
								.add(new JSONObject(fileContent));
					} catch (JSONException e) {
						Logger.error(logTag, "matched load library error:"
								+ e.getMessage());
					}
				}

				showProgressDialog(getString(R.string.operating));
				// 读取空调当前状态
				JSONObject status = DeviceManager2.getInstance()
						.findDeviceById(deviceId).getStatus();
				// Remembers the device's CURRENT_SELF_ID so saveMatchedCode can decide whether
				// timer tasks must go; a missing status leaves selfId as it was, and a missing aid
				// gives an empty string.
				if (status != null) {
					JSONObject info = status
							.optJSONObject("");
					if (info != null) {
						selfId = info
								.optString(
										Constant.IR_KTB_AID.CURRENT_SELF_ID
												.getAid(),
										"");
					}
				}
				// From here on handleDeviceReply and handleDeviceCommandResult act on replies; the
				// 15 s timeout ends the match if no status answer completes it first.
				IRDeviceGlobal.matchInProgress = true;
				ViewGlobal.viewStore.runWithTwo(deviceId,
						Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(),
						currentCodeId);
				handler.postDelayed(queryTimeoutTask, 15000);
			} else {
				// 下载库文件并校验
				JSONObject status = DeviceManager2.getInstance()
						.findDeviceById(deviceId).getStatus();
				if (status != null) {
					JSONObject info = status
							.optJSONObject("");
					if (info != null) {
						selfId = info
								.optString(
										Constant.IR_KTB_AID.CURRENT_SELF_ID
												.getAid(),
										"");
					}
				}
				showProgressDialog(getString(R.string.operating));
				// The library request carries the shared IRDeviceGlobal.requestTag, which
				// handleDeviceCommandResult clears after writing CURRENT_THIRD_ID.
				IRDeviceGlobal.matchInProgress = true;
				handler.postDelayed(queryTimeoutTask, 15000);
				MachtalkSDK.getRequestManager().getIRDetailLibrary(deviceId,
						currentCodeId, "1", IRDeviceGlobal.requestTag);
			}
		}
	}

	public void commitDeviceType(View v) {
		Intent intent = new Intent(IRSendMatchCodeActivity.this,
				CommitDeviceTypeActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Does nothing if the device is unknown, and toasts the first failed check among network,
	 * server connection and reachability. Otherwise it sends item currentIndex - 1 of matchCodes
	 * if that item has an rc_command; items without one send nothing.
	 */
	private void sendCurrentMatchCode() {
		BaseDevice d = DeviceManager2.getInstance().findDeviceById(deviceId);
		if (d == null) {
			return;
		}
		if (!NetworkUtil.isNetworkAvailable(IRSendMatchCodeActivity.this)) {
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
		}
		// 服务连接是否断开
		else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
			CommonUtils.showShortToast(R.string.tip_server_unconnect);
		} else if (!d.isOnline() && !d.isLanOnline()) {
			CommonUtils.showShortToast(R.string.tip_device_offline);
		} else {
			JSONArray list = matchCodes;
			if (list != null) {
				if (currentIndex <= list.length()) {
					JSONObject item = list.optJSONObject(currentIndex - 1);
					if (item != null) {
						JSONObject command = item.optJSONObject("rc_command");
						if (command != null) {
							try {
								// The payload holds zip and version, each defaulting to 1, plus
								// the item's rc_command, and is quote-escaped before being written
								// to SEND_THIRD_MATCH_CODE.
								JSONObject value = new JSONObject();
								value.put("zip", item.optInt("zip", 1));
								value.put("version",
										item.optInt("", 1));
								value.put("rc_command", command);
								ViewGlobal.viewStore
										.runWithArrays(deviceId,
												new String[] { Constant.IR_KTB_AID.SEND_THIRD_MATCH_CODE
														.getAid() },
												new String[] { CommonUtils
														.escapeQuotes(value
																.toString()) });
								startSendingAnimation();
								handler.postDelayed(sendTimeoutTask,
										sendTimeoutMs);
								// Read only after the send was issued; if it throws, the catch
								// below stops the spinner and removes the timeout through
								// showSendResult(false).
								currentCodeId = item.getString("");
							} catch (JSONException e) {
								// 发送开机匹配码失败
								showSendResult(false);
								tvTip.setText(getString(R.string.ir_tip_send_fail));
								btLayout.setVisibility(View.INVISIBLE);
								Logger.error(logTag, "doSendMatchedCode error:"
										+ e.getMessage());
							}
						}
					}
				} else {
					// 列表越界
					Logger.info(logTag,
							" doSendMatchedCode mCurrentSentIndex > array size");
				}
			}
		}
	}

	/**
	 * Locks the screen while a code is in flight: arrows hidden, send button disabled, spinner
	 * running, tip and answer buttons hidden until showSendResult.
	 */
	private void startSendingAnimation() {
		sending = true;
		imgBtNext.setVisibility(View.INVISIBLE);
		imgBtPre.setVisibility(View.INVISIBLE);
		imgBtSendMatchCode.setEnabled(false);
		imgSendingAnim.setVisibility(View.VISIBLE);
		imgSendingAnim.setAnimation(rotateAnimation);
		rotateAnimation.startNow();

		btLayout.setVisibility(View.INVISIBLE);
		tvTip.setVisibility(View.INVISIBLE);
	}

	/**
	 * Ends a send. On success it shows the question tip and btLayout with the arrows still hidden;
	 * on failure it restores the arrows and the failure tip. Either way the timeout is removed,
	 * the send button is enabled again and the spinner stops.
	 */
	private void showSendResult(boolean ok) {
		sending = false;
		if (ok) {
			tvTip.setText(getString(R.string.ir_query_open));
			btLayout.setVisibility(View.VISIBLE);
			imgBtNext.setVisibility(View.INVISIBLE);
			imgBtPre.setVisibility(View.INVISIBLE);
		} else {
			updateNavigationButtons();
			tvTip.setText(getString(R.string.ir_tip_send_fail));
			btLayout.setVisibility(View.INVISIBLE);
		}
		handler.removeCallbacks(sendTimeoutTask);
		imgBtSendMatchCode.setEnabled(true);

		rotateAnimation.cancel();
		imgSendingAnim.clearAnimation();
		imgSendingAnim.setVisibility(View.INVISIBLE);

		tvTip.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the loading state and asks for the code list of the brand id from the intent, -1 if
	 * absent; the answer comes back as message 2072 or 2073.
	 */
	private void requestMatchCodeList() {
		LoadingAnimator.startLoading(loadingProgress);
		loadingFail.setVisibility(View.GONE);
		mainLayout.setVisibility(View.GONE);
		exceptionLayout.setVisibility(View.VISIBLE);
		loadingProgress.setVisibility(View.VISIBLE);
		int brandId = getIntent().getIntExtra("airConditionBrandId", -1);
		MachtalkSDK.getRequestManager().getIRMatchCodeList("7",
				String.valueOf(brandId), "1", "1", IRDeviceGlobal.requestTag);
	}

	/**
	 * Null means the request failed and brings up the retry view. A reply without the code array
	 * is only logged, which leaves the stopped loading view up with no retry view. Otherwise the
	 * main layout appears with the arrows hidden.
	 */
	private void loadMatchCodes(JSONObject resp) {
		LoadingAnimator.stopLoading(loadingProgress);
		if (resp != null) {
			matchCodes = resp
					.optJSONArray("");
			if (matchCodes == null) {
				Logger.error(logTag, "stopQueryData no match code item");
			} else {
				exceptionLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				imgBtNext.setVisibility(View.INVISIBLE);
				imgBtPre.setVisibility(View.INVISIBLE);
			}
		} else {
			mainLayout.setVisibility(View.GONE);
			loadingProgress.setVisibility(View.GONE);
			exceptionLayout.setVisibility(View.VISIBLE);
			loadingFail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * No bounds check here; the range 1..maxIndex rests on updateNavigationButtons hiding the
	 * arrow at each end.
	 */
	public void preMatchCode(View v) {
		currentIndex--;
		updateNavigationButtons();
		tvSendMatchCode.setText(getString(R.string.ir_switch,
				String.valueOf(currentIndex)));
		btLayout.setVisibility(View.INVISIBLE);
	}

	public void nextMatchCode(View v) {
		currentIndex++;
		updateNavigationButtons();
		tvSendMatchCode.setText(getString(R.string.ir_switch,
				String.valueOf(currentIndex)));
		btLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Timer tasks are removed when the code changed and either a code was cached before or selfId
	 * is not the NONE value. With no cached id and selfId equal to NONE, tasks are kept; with
	 * cached id A and new id B, they are removed. A selfId never read stays null, which also
	 * counts as differing from NONE.
	 */
	private void saveMatchedCode() {
		String oldCodeId = CacheManager.getString("ir_rcid_" + deviceId, null);
		if (!currentCodeId.equals(oldCodeId)
				&& (oldCodeId != null || !Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE
								.getValue().equals(selfId))) {
			// 新编号与原编号不同，且原编号存在或当前自身ID不为"无"时，需清理定时任务
			MachtalkSDK.getRequestManager().removeDeviceTimerTasks(deviceId);
		}
		IRDeviceGlobal.matchInProgress = false;
		CacheManager.putAll(new String[]{} ,
				new String[]{});
		// Stores the confirmed code for this device in the shared map before message 2068 is
		// broadcast through HandlerRegistry.
		IRDeviceGlobal.matchedCodeIds.put(deviceId, currentCodeId);

		HandlerRegistry
				.sendMsg(2068);

		// 清除红外码列表缓存
		CacheManager.remove("infraredCodeList_" + deviceId);
		CacheManager.remove("infraredCodeList_" + deviceId + "");
	}

	/**
	 * Returns to the state before confirmation: arrows as updateNavigationButtons decides,
	 * download-failure tip, label for currentIndex, and answer buttons hidden until another
	 * successful send.
	 */
	private void showDownloadFailed() {
		updateNavigationButtons();
		tvTip.setText(getString(R.string.ir_tip_download_fail));
		tvSendMatchCode.setText(getString(R.string.ir_switch,
				String.valueOf(currentIndex)));
		btLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Fires 15 s after matched() unless handleQueryFinished or a command failure removed it; it
	 * clears both match flags and shows the download-failed state.
	 */
	private Runnable queryTimeoutTask = new Runnable() {

		@Override
		public void run() {
			dismissProgressDialog();
			queryPending = false;
			IRDeviceGlobal.matchInProgress = false;
			showDownloadFailed();
		}

	};

	/**
	 * Next shows only below maxIndex and previous only above 1; with maxIndex 1 both stay hidden.
	 * For maxIndex 3, currentIndex 1 shows next only, 2 shows both and 3 shows previous only.
	 */
	private void updateNavigationButtons() {
		if (maxIndex > 1) {
			if (currentIndex < maxIndex) {
				imgBtNext.setVisibility(View.VISIBLE);
			} else {
				imgBtNext.setVisibility(View.INVISIBLE);
			}
			if (currentIndex > 1) {
				imgBtPre.setVisibility(View.VISIBLE);
			} else {
				imgBtPre.setVisibility(View.INVISIBLE);
			}
		} else {
			imgBtNext.setVisibility(View.INVISIBLE);
			imgBtPre.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Gets the dialog from EngineFactory and shows it with the given title; dismissProgressDialog
	 * closes it and drops the reference.
	 */
	private void showProgressDialog(String text) {
		progressDialog = EngineFactory.getEngine(this);
		progressDialog.setTitle(text);
		progressDialog.show();
	}

	/**
	 * Does nothing when no dialog is held, so the timeout and each result handler can call it in
	 * any order.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
