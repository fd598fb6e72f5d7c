/*
 * Carries one JSON command together with its reply and timeout handling. The payload constructor
 * pulls mid, to and cmd out of the JSON. encode sends the payload as a newline-ended line on
 * encrypted connections. Otherwise it builds a type-17 packet keyed by the user password for the
 * server, or by the device key looked up by server type. dispatch and timeout both broadcast JSON
 * with code 10000; timeout reports a -1003 error under the command's mid.
 */
package com.ixritec.machtalk.socket.message;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandMessage extends SocketMessage {
	private static final String TAG = CommandMessage.class.getSimpleName();

	private String payload;
	private String mid;
	private String cmd;

	public CommandMessage() {
	}

	public CommandMessage(String payload) {
		this.payload = payload;
		// On a parse failure the payload is kept but mid, to and cmd stay null, so
		// onMessageReceived can never match a reply to it by mid.
		try {
			JSONObject json = new JSONObject(payload);
			this.mid = json.optString("mid");
			this.to = json.optString("to");
			this.cmd = json.optString("cmd");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] encode(Connection connection) {
		byte[] bytes = null;
		// connection must be non-null; encode(null) throws NullPointerException here.
		if (connection.isEncrypted()) {
			bytes = (payload + "\n").getBytes();
		} else {
			byte[] rawdata = null;
			if (payload != null)
				rawdata = payload.getBytes();
			String pwd;
			if (connection.isServer()) {
				pwd = AppSession.user.getPassword();
			} else {
				pwd = ConnectionManager.deviceKeys.get(connection
						.getServerType());
				// For an unknown device null is returned before a message id is taken from the
				// connection.
				if (pwd == null) {
					Logger.error(TAG,
							"设备不存在" + connection.getServerType());
					return bytes;
				}
			}

			// Type 17 equals SocketClient.TYPE_ENCRYPTED; a null payload passes null raw data.
			bytes = AppUtils.buildPacket((byte) 17, connection.nextMessageId(),
					rawdata, null, pwd);
		}
		return bytes;
	}

	/**
	 * Returns true for any non-null object without reading it.
	 */
	public boolean handleJson(JSONObject json) throws JSONException {
		if (json == null){
			Logger.error(TAG, "返回的Json数据为空.");
			return false;
		}
		return true;
	}

	public boolean dispatch(String json) throws JSONException {
		if (json == null) {
			Logger.error(TAG, "返回的Json数据为空.");
			return false;
		}
		BroadcastHandler.broadcastWithObject(10000, json);
		return true;
	}

	public String getMid() {
		return mid;
	}

	public String getPayload() {
		return payload;
	}

	public String getCmd() {
		return cmd;
	}

	@Override
	public void timeout() {
		try {
			JSONObject json = new JSONObject(payload);
			String mid = json.optString("mid");
			if (mid != null) {
				// A timed-out query is reported with cmd resp, and the field itself is changed to
				// resp.
				if ("query".equals(cmd)) {
					cmd = "resp";
				}
				// Example broadcast: {"cmd":"resp","mid":"42","code":"-1003","msg":...}, with code
				// as a string.
				JSONObject result = new JSONObject();
				JSONObject error = new JSONObject(
						"{\"code\":\"-1003\",\"msg\":\"操作超时\"}");
				result.put("cmd", cmd);
				result.put("mid", mid);
				result.put("code", error.optString("code"));
				result.put("msg", error.optString("msg"));
				BroadcastHandler.broadcastWithObject(10000,
								result.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
