/*
 * Authenticates directly with the local device named in the constructor, signing the request with
 * that device's entry in deviceKeys. encode returns null when no key is stored, so no packet is
 * built; otherwise it first sets a 10-second connection timeout. A zero status in the reply posts
 * a LocalLoginResult for the device.
 */
package com.ixritec.machtalk.socket.message.control;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketMessage;
import com.ixritec.machtalk.socket.result.LocalLoginResult;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

public class LocalLoginMessage extends SocketMessage {
    private static final String TAG = LocalLoginMessage.class.getSimpleName();

    private static final int LOCAL_LOGIN_CMD = 0x0a;

    public LocalLoginMessage(String deviceId) {
        this.to = deviceId;

        time = System.currentTimeMillis();
    }

    @Override
    public byte[] encode(Connection connection) {
        byte[] remIdBuffer = new byte[2];
        // Random request id from 0 to 65534, since the cast truncates; it is sent big-endian both
        // as the payload and in the first two extra bytes, followed by 0 and LOCAL_LOGIN_CMD.
        int remId = (int) (Math.random() * 0xFFFF);
        remIdBuffer[0] = (byte) ((remId >> 8) & 0xFF);
        remIdBuffer[1] = (byte) ((remId) & 0xFF);
        byte[] extra = new byte[4];
        extra[0] = (byte) ((remId >> 8) & 0xFF);
        extra[1] = (byte) ((remId) & 0xFF);
        extra[2] = 0x0;
        extra[3] = LOCAL_LOGIN_CMD;
        byte[] buffer = null;
        String deviceKey = ConnectionManager.deviceKeys.get(to);
        if (deviceKey == null) {
            Logger.d(TAG, "无效的设备");
        } else {
            connection.setTimeout(10*1000);
            buffer = AppUtils.buildPacket((byte) 0x08,
                    connection.nextMessageId(),
                    extra,
                    remIdBuffer,
                    deviceKey);
        }
        return buffer;
    }

    @Override
    public boolean handle(byte[] body, byte[] data) {
        boolean result = false;
        if (body == null) {
            Logger.d(TAG, "本地设备鉴权返回异常");
        } else {
            // The first two body bytes hold the status code; any non-zero value is only logged and
            // the method returns false.
            int code = AppUtils.readUnsignedShort(body, 0);
            if (code == 0) {//鉴权成功
                Logger.info(TAG, "本地设备鉴权成功，设备上线");
                AppUtils.postResult(new LocalLoginResult(to, (byte) 0x0));
                result = true;
            } else {
                Logger.d(TAG, "本地设备登陆错误 ：" + code);
            }
        }
        return result;
    }

    @Override
    public void timeout() {

    }

}
