/*
 * Opens the session with the long-connection server for the given device id: encode sends the
 * keep-alive value, and handle checks the reply, passes the server's heartbeat interval to
 * ConnectionManager and posts a ConnectResult. Malformed or error replies post code 1008, and a
 * timeout posts a Result with 1010.
 */
package com.ixritec.machtalk.socket.message.control;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketMessage;
import com.ixritec.machtalk.socket.result.ConnectResult;
import com.ixritec.machtalk.socket.result.Result;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

public class LongConnectMessage extends SocketMessage {
	private static final String TAG = LongConnectMessage.class.getSimpleName();
	private String deviceId = null;
	
	/**
	 * Sent in the last two extra bytes, so the default 40 goes out as 0x00, 0x28; setKeepAlive
	 * takes effect only if called before encode.
	 */
	private int keepAlive = 40;
	
	public LongConnectMessage(String deviceId) {
		this.deviceId = deviceId;
		
		time = System.currentTimeMillis();
	}

	@Override
	public byte[] encode(Connection connection) {
		byte[] extra = new byte[4];
		extra[0] = 0x0;
		extra[1] = 0x0;
		extra[2] = (byte)((keepAlive >> 8) & 0xFF);
		extra[3] = (byte)((keepAlive) & 0xFF);
		
		/*向服务器发送连接请求*/
		byte[] authData = AppUtils.buildPacket(
				(byte)0x0a, 
				connection.nextMessageId(), 
				extra, 
				deviceId.getBytes(), 
				AppSession.user.getPassword());
		
		return authData;
	}

	@Override
	public boolean handle(byte[] body, byte[] data) {	
		boolean result = false;
		
		// The body must be exactly the two-byte status code, and when data is present the body
		// code must equal the code at the start of data.
		if (body.length != 2) {
			Logger.d(TAG, "无效的连接返回");
			AppUtils.postResult(new ConnectResult(ConnectionManager.loginCode, 1008, "error response."));
		} else if (data == null) {
			int code = AppUtils.readUnsignedShort(body, 0);
			Logger.d(TAG, "连接长连接服务器错误：" + code);
			AppUtils.postResult(new ConnectResult(ConnectionManager.loginCode, 1008, code));
		} else {
			int code1 = AppUtils.readUnsignedShort(body, 0);
			int code = AppUtils.readUnsignedShort(data, 0);

			if (code1 != code) {
                Logger.d(TAG, "非法的连接服务器返回" + code1 + "   " + code);
				
				AppUtils.postResult(new ConnectResult(ConnectionManager.loginCode, 1008, "error response"));
			} else {
				// Bytes 2 and 3 of data hold the heartbeat interval, and byte 9 is passed on as
				// the connect status.
				int interval = AppUtils.readUnsignedShort(data, 2);
				ConnectionManager.getInstance().setHeartbeatInterval(interval);
				
				AppUtils.postResult(new ConnectResult(ConnectionManager.loginCode, data[9]));
				
				Logger.info(TAG, "长连接服务器登录成功！");

				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public void timeout() {
		Logger.d(TAG, "连接回复消息接收超时.");
		
		AppUtils.postResult(new Result(-1, 1010));
	}
	
	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}
}
