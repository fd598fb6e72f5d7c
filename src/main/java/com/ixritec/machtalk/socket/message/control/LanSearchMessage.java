/*
 * Drives local network discovery: encode builds a broadcast probe, and handle or handleLanDevInfo
 * turn replies into connect requests for devices that have a stored key and no open connection.
 * Binary replies queue requests with the flag false, JSON "lanDevInfo" replies with true.
 * setLocalAuthKey must be called before replies arrive, since the stored key is passed on with
 * each request.
 */
package com.ixritec.machtalk.socket.message.control;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketMessage;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LanSearchMessage extends SocketMessage{
	private static final String TAG = LanSearchMessage.class.getSimpleName();
	private String localAuthKey;
	private String timestamp;

	@Override
	public byte[] encode(Connection connection) {
		byte[] data = new byte[7];
		data[0] = 0x00;

		// Seconds since the epoch, written big-endian into bytes 1 to 4; for example 0x12345678
		// becomes 0x12, 0x34, 0x56, 0x78.
		int time = (int) (System.currentTimeMillis() / 1000);
		timestamp = String.valueOf(time);
		data[1] = (byte)((time >> 24) & 0xFF);
		data[2] = (byte)((time >> 16) & 0xFF);
		data[3] = (byte)((time >> 8) & 0xFF);
		data[4] = (byte)((time) & 0xFF);

		data[5] = (byte)0x00;
		data[6] = (byte)0x00;

		return AppUtils.buildSimplePacket((byte) 0x06, data);
	}

	@Override
	public boolean handle(byte[] body, byte[] data) {
		boolean result = false;
		if(body == null) {
			Logger.d(TAG, "广播数据返回异常");
		} else if(body.length < 10) {
			Logger.d(TAG, "广播包数据返回异常");
		} else {
			// The first byte is the length of the device id that follows it; with a 10-byte body a
			// length of 9 fits and 10 is rejected.
			int didLen = body[0] & 0xff;
			if(didLen > body.length - 1){
				Logger.d(TAG, "广播包数据返回异常");
				return result;
			}
			if(didLen ==0){
				Logger.info(TAG,"设备尚未授权，需要进行授权.");
			}else {
				String did = new String(body, 1, didLen);
				Connection conn = ConnectionManager.getInstance().findConnection(did);
				// Devices already connected, or without an entry in deviceKeys, are skipped.
				if (conn == null && ConnectionManager.deviceKeys.containsKey(did)) {
					Logger.log("发现局域网2.0设备，尝试建立局域网连接，id=" + did);
					ConnectionManager.getInstance().addConnectRequest(did, localAuthKey, Config2.LAN_PORT, false);
				}
			}
			// Any well-formed reply counts as handled, including the zero-length id case.
			result = true;
		}
		return result;
	}

	public boolean handleLanDevInfo(JSONObject content) throws JSONException{
		if(content.has("cmd") && content.has("did")){
			String cmd = content.getString("cmd");
			String did = content.getString("did");

			if("lanDevInfo".equals(cmd) && ConnectionManager.deviceKeys.containsKey(did)) {
				Connection conn = ConnectionManager.getInstance().findConnection(did);
				if(conn == null){
					Logger.log("发现局域网1.0设备，尝试建立局域网连接，id=" + did);
					ConnectionManager.getInstance().addConnectRequest(did, localAuthKey, Config2.LAN_PORT, true);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void timeout() {

	}

	/**
	 * Returns the bytes of the JSON {"cmd":"getLanDev"}, or null if buildJson yields null.
	 */
	public byte[] buildGetLanDevRequest(){
		String content = AppUtils.buildJson(new String[]{"cmd"},
				new Object[]{"getLanDev"});
		if(content != null) return content.getBytes();
		else return null;
	}

	public void setLocalAuthKey(String localAuthKey) {
		this.localAuthKey = localAuthKey;
	}
}
