/*
 * A process-wide singleton links the app to the connection layer. Outgoing messages are only
 * queued on ConnectionManager. Each incoming JSON reply first clears the pending CommandMessage
 * with the same mid from its connection's list and logs the round trip. Then its cmd selects a
 * push handler for alarm, notify, fault or message. Any other cmd is tagged with its origin and
 * broadcast as a string through CommandMessage.dispatch.
 */
package com.ixritec.machtalk.socket;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.socket.message.CommandMessage;
import com.ixritec.machtalk.socket.message.SocketMessage;
import com.ixritec.machtalk.socket.message.control.DisconnectMessage;
import com.ixritec.machtalk.socket.message.control.LogoutMessage;
import com.ixritec.machtalk.socket.message.push.AlarmMessageHandler;
import com.ixritec.machtalk.socket.message.push.FaultMessageHandler;
import com.ixritec.machtalk.socket.message.push.NotifyMessageHandler;
import com.ixritec.machtalk.socket.message.push.OfficialMessageHandler;
import com.ixritec.machtalk.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单例的Socket客户端
 */
public class SocketClient {

	// PUBLIC VARIABLE
	public static final int TYPE_REQUEST = 2;
	public static final int TYPE_RESPONSE = 3;
	public static final int TYPE_CONTROL = 11;
	public static final int TYPE_ENCRYPTED = 17;

	// PRIVATE VARIABLE
	/**
	 * 类实例
	 */
	private volatile static SocketClient instance = null;

	private static final String TAG = SocketClient.class.getSimpleName();

	// PRIVATE METHOD
	private SocketClient() {

	}

	/**
	 * Double-checked locking; the volatile field makes the instance built inside the lock visible
	 * to threads that skip the lock.
	 */
	public static SocketClient getInstance() {
		if (instance == null) {
			synchronized (SocketClient.class) {
				if (instance == null) {
					instance = new SocketClient();
				}
			}
		}
		return instance;
	}

	public void sendPing() {
		sendMessage(new DisconnectMessage());
	}

	public void sendHeartbeat() {
		sendMessage(new LogoutMessage());
	}

	/**
	 * Messages are only queued here; the write happens in ConnectionManager.
	 */
	public void sendMessage(SocketMessage message) {
		ConnectionManager.getInstance().enqueueMessage(message);
	}

	/**
	 * Raw JSON is wrapped in a CommandMessage, whose constructor reads mid, to and cmd from it.
	 */
	public void sendRaw(String json) {
		ConnectionManager.getInstance().enqueueMessage(new CommandMessage(json));
	}

	/**
	 * 收到设备或服务器传来的指令后的集中处理
	 * 
	 * @param jsonString
	 *            JSON数据
	 * @throws JSONException
	 */
	public void onMessageReceived(Connection connection, String jsonString) throws JSONException {
		// Invalid JSON throws JSONException to the caller before any pending message is touched.
		JSONObject json = new JSONObject(jsonString);
		// optString gives an empty string when mid is absent, so the lookup still runs and matches
		// only a pending command whose mid is also empty.
		String mid = json.optString("mid");
		if (mid != null) {
			List<SocketMessage> messages = connection.getMessages();
			for (SocketMessage message : messages) {
				if (message instanceof CommandMessage && mid.equals(((CommandMessage) message).getMid())) {
					long duration = System.currentTimeMillis() - message.getTime();
					Logger.debug(TAG, "收发指令耗时(" + mid + ")：" + duration + "毫秒");
					// Breaking right after the removal keeps the for-each from going on over a
					// list it just changed, which would raise ConcurrentModificationException.
					messages.remove(message);
					break;
				}
			}
		}
		String command = json.optString("cmd");
		// 收到的是警报信息
		CommandMessage message;
		if ("alarm".equals(command)) {
			message = new AlarmMessageHandler();
		} else if ("notify".equals(command)) {
			message = new NotifyMessageHandler();
		} else if ("fault".equals(command)) {
			message = new FaultMessageHandler();
		} else if ("message".equals(command)) {
			message = new OfficialMessageHandler();
		} else {
			// Unhandled commands are tagged wan 1 for a server connection, or wan 0 plus from set
			// to the connection's server type for a device, then broadcast.
			message = new CommandMessage();
			if (connection.isServer()) {
				json.put("wan", 1);
			} else {
				json.put("wan", 0);
				json.put("from", connection.getServerType());
			}
			message.dispatch(json.toString());
			return;
		}
		if (connection.isServer()) {
			message.setWan(true);
		} else {
			// A from value the device already supplied is kept; it is added only when missing.
			if (!json.has("from")) {
				json.put("from", connection.getServerType());
			}
		}
		message.handleJson(json);
	}
}
