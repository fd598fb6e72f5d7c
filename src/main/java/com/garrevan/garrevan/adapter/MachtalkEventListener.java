/*
 * Receives SDK callbacks and forwards them to DeviceStateHandler, or posts them as numbered
 * HandlerRegistry messages. Post and query payloads are passed on only when their code is "0" or
 * absent, and a failing post is turned into readable error text. Online and offline callbacks map
 * to the WAN or LAN flag handlers. Login results set the offline-mode and initialized globals and
 * start follow-up server requests, and OTA progress is stored on the device as a three-element
 * array before it is posted.
 */
package com.garrevan.garrevan.adapter;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.garrevan.helper.KickoutHandler;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.manager.message.channel.UpdateProgressMessage;
import com.ixritec.machtalk.manager.message.device.CameraMessage;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.MsgListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachtalkEventListener extends MsgListener {

	private String tag = MachtalkEventListener.class.getSimpleName();

	@Override
	public void onPost(String from, String message) {
		try {
			JSONObject jobj = new JSONObject(message);
			String errorCode = jobj.optString("code", "0");// 获取代码如果失败，代码为"0"
			// Any other code sends 2090 with the text that parseErrorMessage resolves.
			if ("0".equals(errorCode)) {
				DeviceStateHandler.handleDeviceReport(from, message);
			} else {
				HandlerRegistry.sendMsg(2090, parseErrorMessage(message));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts from the timeout text and replaces it with the ErrorCodeManager text for the code. If
	 * that text equals the server-unconnected tip, it falls back to the timeout text, and
	 * unparseable input also yields the timeout text.
	 */
	private String parseErrorMessage(String rep) {
		String msg=AppGlobals.appContext.getString(R.string.operate_timeout);
		try {
			JSONObject jobj = new JSONObject(rep);
			if (jobj.has("code")) {
				String errortag = jobj.getString("code");
				msg = ErrorCodeManager.getInstance().getMessage(errortag);
				if (CommonUtils.getString(com.garrevan.base.R.string.tip_server_unconnect).equals(msg)) {
					msg = AppGlobals.appContext.getString(R.string.operate_timeout);
				}
			}
		} catch (JSONException e1) {
			Logger.d(tag, "");
		}
		return msg;
	}

	@Override
	public void onQuery(String from, String message) {
		try {
			JSONObject jobj = new JSONObject(message);
			String errorCode = jobj.optString("code", "0");
			// A failed query is dropped without any message, unlike a failed post.
			if ("0".equals(errorCode)) {
				DeviceStateHandler.handleQueryResult(from, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onWanOnline(String from) {
		DeviceStateHandler.handleDeviceOnline(from, true);
	}

	@Override
	public void onWanOffline(String from) {
		// A null sender means the whole WAN connection dropped, so offline mode is cleared and
		// every device's WAN flag goes off.
		if (from == null) {
			AppGlobals.isOfflineMode = false;
			DeviceStateHandler.setAllDevicesOffline();
		} else {
			BaseDevice offLineDevice = DeviceManager2.getInstance().findDeviceById(from);
			DeviceStateHandler.handleDeviceOffline(offLineDevice, true);
		}
	}

	@Override
	public void onLanOnline(String from) {
		DeviceStateHandler.handleDeviceOnline(from, false);
	}

	@Override
	public void onLanOffline(String from) {
		BaseDevice offLineDevice = DeviceManager2.getInstance().findDeviceById(from);
		DeviceStateHandler.handleDeviceOffline(offLineDevice, false);
	}

	@Override
	public void onLogin(int code, boolean success, String desceiption) {
		// Successful codes 1008 and 1009 are ignored. Only code 1007 takes the login path; every
		// other code clears offline mode and posts the code with a text.
		if (success && (code == 1008 || code == 1009)) {
			return;
		}
		if (code == 1007) {
			AppGlobals.isOfflineMode = true;
			AppGlobals.isInitialized = true;
			ServerRequests.loadDeviceList();

			UserSession.loginUser(MachtalkSDK.getCurrentUser());
			// The avatar upload runs only while isCacheEnabled is set, and the flag is cleared
			// right after, so one setting gives one upload.
			if (AppGlobals.isCacheEnabled && null != AppGlobals.sessionId) {
				ServerRequests.uploadAvatar("faceImage.png", AppGlobals.sessionId);
				AppGlobals.isCacheEnabled = false;
			}
			HandlerRegistry.sendMsg(code);
		} else {
			AppGlobals.isOfflineMode = false;
			if ("".equals(desceiption)) {
				HandlerRegistry.sendMsg(code, CommonUtils.getString(R.string.tip_server_unconnect));
			} else if ("".equals(desceiption)) {
				HandlerRegistry.sendMsg(code, CommonUtils.getString(R.string.error_response));
			} else if (AppUtils.isNumeric(desceiption)) {
				ErrorCodeManager mErrorCodeManager = ErrorCodeManager.getInstance();
				desceiption = mErrorCodeManager.getMessage(desceiption);
				HandlerRegistry.sendMsg(code, desceiption);
			} else {
				HandlerRegistry.sendMsg(code, desceiption);
			}
		}
	}

	@Override
	public void onKickout(EnumData.ClientType clientType) {
		KickoutHandler.handleKickout(clientType);
	}

	@Override
	public void onVideoServerInfo(String rspMsg) {
		try {
			JSONObject jObjectData = new JSONObject(rspMsg);
			// optString and optInt leave missing fields as empty strings and 0 instead of
			// throwing.
			CameraMessage cmessage = new CameraMessage(null, 0);
			cmessage.setP2pSevIP(jObjectData.optString("p2pIp"));
			cmessage.setP2pPort(jObjectData.optInt("p2pPort"));
			cmessage.setRelaySevIP(jObjectData.optString("relayIp"));
			cmessage.setRelayPort(jObjectData.optInt("relayPort"));
			cmessage.setSession(jObjectData.optString("session"));
			cmessage.setTo(jObjectData.optString("to"));
			HandlerRegistry.sendMsg(2065, cmessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onOther(int tag, Object obj) {
		if (tag == 9019) {
			// For 9019 the object must be a Boolean. True fetches offline messages, and nothing is
			// posted in either case.
			boolean isServerKickOut = (Boolean) obj;
			if (isServerKickOut) {
				ServerRequests.getOfflineMessages();
			}
		} else {
			// Other tags are re-posted unchanged, except that a payload equal to the empty string
			// is replaced by the server-unconnected tip.
			if (obj instanceof String && "".equals((String) obj)) {
				HandlerRegistry.sendMsg(tag, CommonUtils.getString(R.string.tip_server_unconnect));
			} else {
				HandlerRegistry.sendMsg(tag, obj);
			}
		}
	}

	@Override
	public void onOtaPost(String msgVal) {
		UpdateProgressMessage dataContainer = new UpdateProgressMessage();
		JSONObject jsonObject = null;
		try {
			// If parsing fails partway, the fields read before the failure are kept, and the
			// container is still looked up and posted below.
			jsonObject = new JSONObject(msgVal);
			dataContainer.setFrom(jsonObject.getString("from"));
			dataContainer.setStatus(jsonObject.getInt("status"));
			dataContainer.setPercent(jsonObject.getInt("percent"));
			dataContainer.setType(jsonObject.getInt("type"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		BaseDevice dev = DeviceManager2.getInstance().findDeviceById(dataContainer.getFrom());
		if (dev != null) {
			try {
				StringBuilder sb = new StringBuilder();
				// For example, type 1, status 2 and percent 40 give [1,2,40].
				sb.append("[").append(dataContainer.getType()).append(",").append(dataContainer.getStatus()).append(",")
						.append(dataContainer.getPercent()).append("]");
				dev.setOtaStatus(new JSONArray(sb.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		HandlerRegistry.sendMsg(9009, dataContainer);

	}

	@Override
	public void onActs(String msgVal) {
		try {
			JSONObject jsonObject = new JSONObject(msgVal);
			String tmpMsgFrom = jsonObject.optString("from");
			// Runs the same report merge as onPost, without any code check and only for known
			// devices, and then hands the parsed object to the view helper.
			BaseDevice tmpDevice = DeviceManager2.getInstance().findDeviceById(tmpMsgFrom);
			if (null != tmpDevice) {
				DeviceStateHandler.handleDeviceReport(tmpMsgFrom, msgVal);
				DeviceViewHelper.handleDeviceMessage(tmpDevice, jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
