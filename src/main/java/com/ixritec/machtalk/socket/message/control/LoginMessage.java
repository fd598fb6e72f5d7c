/*
 * Performs the account login: encode packs user type, client version and login name into a header
 * plus a binary options block, signed with the user's password. handle reads the reply, and on
 * success fills in the user, makes it AppSession.user, stores credentials in shared preferences
 * and posts a LoginResult with code 1007; failures post 1008 or 1009 and timeouts 1010. getIp,
 * getPort and getUserId expose values parsed from a successful reply and stay null or 0 before
 * one.
 */
package com.ixritec.machtalk.socket.message.control;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.SocketMessage;
import com.ixritec.machtalk.socket.result.LoginResult;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

public class LoginMessage extends SocketMessage {
    private static final String TAG = LoginMessage.class.getSimpleName();

    private String ip = null;
    private int port;
    private String userId = null;

    private User user;

    public LoginMessage(User user) {
        this.user = user;

        time = System.currentTimeMillis();
    }

    @Override
    public byte[] encode(Connection connection) {
        byte[] namebuf = user.getLoginName().getBytes();
        // Header layout: byte 0 the user type, bytes 1 and 2 the version big-endian, then the
        // login name bytes.
        byte[] header = new byte[namebuf.length + 3];
        int userType = user.getType().getType();
        header[0] = (byte) userType;
        // AppSession.version must be a decimal integer, otherwise Integer.valueOf throws
        // NumberFormatException.
        int verCode = Integer.valueOf(AppSession.version);
        header[1] = (byte) ((verCode >> 8) & 0xFF);
        header[2] = (byte) ((verCode) & 0xFF);
        System.arraycopy(user.getLoginName().getBytes(), 0, header, 3, namebuf.length);
        int iosUuidLen = 0;
        // 13 fixed bytes plus the name and optional device id; for a 3-byte name and no id this
        // gives 16, and the final write lands at index 15.
        int length = 5 + 8 + namebuf.length;
        String iosUuid = null;
        // The device id is read only when READ_PHONE_STATE is granted; otherwise its length byte
        // is 0 and no id bytes are written.
        if(AppSession.context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            iosUuid = AppUtils.getDeviceId(AppSession.context);
        }
        if (!TextUtils.isEmpty(iosUuid)) {
            iosUuidLen = iosUuid.length();
            length += iosUuidLen;
        }
        byte[] data = new byte[length];
        //用户名长度：1字节
        data[0] = (byte) (namebuf.length & 0xFF);
        //用户名
        System.arraycopy(user.getLoginName().getBytes(), 0, data, 1, namebuf.length);
        data[namebuf.length + 1] = 0x1;
        data[namebuf.length + 2] = 0x0;
        data[namebuf.length + 3] = 0x0;
        data[namebuf.length + 4] = 0x0;
        data[namebuf.length + 5] = 1;
        Logger.e(TAG, "data user type:" + data[namebuf.length + 5]);
        data[namebuf.length + 6] = 0x1;
        data[namebuf.length + 7] = (byte) (iosUuidLen & 0xFF);
        if (iosUuidLen > 0) {
            System.arraycopy(iosUuid.getBytes(), 0, data, namebuf.length + 8, iosUuidLen);
        }
        data[namebuf.length + iosUuidLen + 8] = (byte) (0);
        data[namebuf.length + iosUuidLen + 9] = (byte) (0);
        data[namebuf.length + iosUuidLen + 10] = (byte) (0);
        // Only the low byte of the heartbeat interval is sent, and AppSession.heartbeatInterval
        // must also parse as an integer.
        data[namebuf.length + iosUuidLen + 11] = (byte) (Integer.valueOf(AppSession.heartbeatInterval).intValue() & 0xFF);
        data[namebuf.length + iosUuidLen + 12] = 0x01;
        /*向服务器发送登录请求*/
        byte[] authData = AppUtils.buildPacket(
                (byte) 0x09,
                connection.nextMessageId(),
                data,
                header,
                user.getPassword());

        return authData;
    }

    @Override
    public boolean handle(byte[] body, byte[] data) {
        boolean result = false;

        // A reply without a data section is a failure, and its status code is read from the body.
        if (data == null) {//登录失败
            int code = AppUtils.readUnsignedShort(body, 0);

            // 以下错误码时清除登录凭据
            boolean badToken = false;
            switch (code){
                case 9991:
                case 9992:
                case 9993:
                case 9994:
                case 9995:
                    badToken = true;
                    break;
            }


            // Codes 9991 to 9995 also wipe stored credentials through ConnectionManager before the
            // result is posted.
            if(badToken){
                ConnectionManager.getInstance().clearCredentials();
            }
            AppUtils.postResult(new LoginResult(ConnectionManager.loginCode, 1009, code));

            applyResultCode(1009);
            Logger.d(TAG, "登陆失败 ：" + code);
        } else {
            // A success reply must carry at least 104 bytes, since the port read at offset 102
            // ends at byte 103.
            if (data.length < 104) {
                Logger.d(TAG, "登陆返回数据有误");
                String content = "{\"code\":\"-2001\",\"msg\":\"服务器返回数据错误\"}";
                AppUtils.postResult(new LoginResult(ConnectionManager.loginCode, 1008, String.valueOf(content)));
                applyResultCode(1008);
            } else {
                int code1 = AppUtils.readUnsignedShort(body, 0);
                int code = AppUtils.readUnsignedShort(data, 0);

                // The code in the body must match the one echoed at the start of data, otherwise
                // the reply is treated as invalid.
                if (code1 != code) {
                    Logger.d(TAG, "非法的登陆服务器返回" + code1 + "   " + code);
                    String content = "{\"code\":\"-2001\",\"msg\":\"服务器返回数据错误\"}";
                    AppUtils.postResult(new LoginResult(ConnectionManager.loginCode, 1008, String.valueOf(content)));
                    applyResultCode(1008);
                } else {

                    // Three fixed 32-byte strings follow the code: bytes 2 to 33, 34 to 65 and 66
                    // to 97.
                    userId = new String(data, 2, 32);

                    String uid = new String(data, 34, 32);

                    String apiKey = new String(data, 66, 32);

                    Logger.d(TAG, "UID:" + uid);

                    int ip1 = data[98] & 0xff;
                    int ip2 = data[99] & 0xff;
                    int ip3 = data[100] & 0xff;
                    int ip4 = data[101] & 0xff;

                    int port = AppUtils.readUnsignedShort(data, 102);
                    this.ip = ip1 + "." + ip2 + "." + ip3 + "." + ip4;
                    this.port = port;

                    Logger.info(TAG, "长连接服务器的IP地址：" + this.ip + "  端口：" + this.port);

                    user.setOpenId(uid);
                    user.setUid(uid);
                    user.setAPIkey(apiKey);
                    AppSession.user = user;

                    // The result carries the login name as openId and the password as accessToken;
                    // apiKey and uid are set below as userName and refreshToken.
                    LoginResult loginResult = new LoginResult(ConnectionManager.loginCode, 1007, 0);
                    String username2 = user.getLoginName();
                    String password2 = user.getPassword();
                    loginResult.setOpenId(username2);
                    loginResult.setAccessToken(password2);
                    // 保存本地
                    SharedPreferences sp = AppSession.context.getSharedPreferences("machtalk_sp_service_file", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("username", user.getLoginName());
                    editor.putString("userId", uid);
                    editor.putString("userPassword", password2);
                    editor.putInt("userType", user.getType().getType());
                    // commit writes synchronously, so the stored values are saved before the
                    // result is posted.
                    editor.commit();

                    loginResult.setUserName(apiKey);
                    loginResult.setRefreshToken(uid);
                    AppUtils.postResult(loginResult);

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Only code 1009 clears a password, and it acts on AppSession.user rather than this message's
     * user; 1008 and 1010 change nothing.
     */
    private void applyResultCode(int code){
        if(code == 1009){
            AppSession.user.setPassword("");
        }
    }

    @Override
    public void timeout() {
        // Posts failure code 1010 with a JSON body when no reply arrives in time.
        AppUtils.postResult(new LoginResult(ConnectionManager.loginCode, 1010, "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}"));

        applyResultCode(1010);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserId() {
        return userId;
    }
}
