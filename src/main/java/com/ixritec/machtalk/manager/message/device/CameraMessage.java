/*
 * Requests a camera session from a device and receives the connection details. The constructor
 * addresses startCamera to the device and sub-device index, and getJson encodes it with the device
 * id under did. handle fills the P2P and relay addresses, ports and session from a connectNotify
 * reply and broadcasts this with code 2065. onFail and timeout both broadcast 2066 with no
 * payload.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraMessage extends BaseMessage {
    private static final String TAG = CameraMessage.class.getSimpleName();
    private String p2pSevIP;
    private int p2pPort;
    private String relaySevIP;
    private int relayPort;
    private String session;
    private String authId;
    private byte[] key;

    /**
     * 摄像头消息
     *
     * @param deviceId      设备id
     * @param subDeviceIdx 子设备索引
     */
    public CameraMessage(String deviceId, int subDeviceIdx) {
        this.to = deviceId;
        cmd = "startCamera";
        // The index is stored as text, so index 2 gives sid "2" and index 0 gives "0".
        sid = String.valueOf(subDeviceIdx);
    }

    @Override
    public String getJson() {
        if ("0".equals(sid)) // sid为"0"时省略该字段
            return AppUtils.buildJson(new String[]{"did", "cmd", "mid"}, new Object[]{to, cmd, mid});
        else
            return AppUtils.buildJson(new String[]{"did", "cmd", "mid", "sid"}, new Object[]{to, cmd, mid, sid});
    }

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        // Overwrites cmd with the reply's command, or "" when it is absent; since handle is
        // overridden, the base code check and its onSuccess or onFail dispatch are not applied
        // here.
        cmd = json.optString("cmd");

        // Any other command returns true and leaves the fields as they were.
        if ("connectNotify".equals(cmd)) {
            setP2pSevIP(json.optString("p2pIp"));
            setP2pPort(json.optInt("p2pPort"));
            setRelaySevIP(json.optString("relayIp"));
            setRelayPort(json.optInt("relayPort"));
            setSession(json.optString("session"));

            BroadcastHandler.broadcastWithObject(2065, this);
        }

        return true;
    }

    public String getP2pSevIP() {
        return p2pSevIP;
    }

    public void setP2pSevIP(String p2pSevIP) {
        this.p2pSevIP = p2pSevIP;
    }

    public int getP2pPort() {
        return p2pPort;
    }

    public void setP2pPort(int p2pPort) {
        this.p2pPort = p2pPort;
    }

    public String getRelaySevIP() {
        return relaySevIP;
    }

    public void setRelaySevIP(String relaySevIP) {
        this.relaySevIP = relaySevIP;
    }

    public int getRelayPort() {
        return relayPort;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    @Override
    protected void onFail() {
        // Keeps the base log of error before broadcasting the failure.
        super.onFail();
        BroadcastHandler.broadcastEmpty(2066);
    }

    @Override
    public void timeout() {
        BroadcastHandler.broadcastEmpty(2066);
    }
}
