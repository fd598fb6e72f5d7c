/*
 * Base for the JSON messages exchanged with devices. The constructor stamps each message with an
 * id, getJson serializes the to, sid, cmd and mid fields, and handle reads a reply's code and
 * passes it to onSuccess or onFail, which subclasses override. Resending depends on sendCount and
 * needResend: isNeedResend checks them together with the target device's online state in
 * DeviceCache, and reset spends one attempt, clears isSend and restamps time.
 */
package com.ixritec.machtalk.manager.message;

import com.ixritec.machtalk.bean.BasePacket;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMessage extends BasePacket {
    private static final String TAG = BaseMessage.class.getSimpleName();
    protected String cmd = null;  // 消息命令
    protected String mid = null;  // 消息ID
    protected String sid = null;  // 子设备ID
    protected String error;
    protected String code = "0"; // "0"代表成功,非"0"代表错误

    protected boolean needResend = false; // 该消息是否需要重发，默认不需要
    protected int sendCount = 1;

    /**
     * 生成消息ID
     */
    public BaseMessage() {
        // nextSequence must yield a String because the sum is assigned to mid, so this appends a
        // random 0 to 99 in decimal; for sequence "15" and random 42, mid is "1542".
        mid = AppSession.nextSequence() + ((int) (Math.random() * 100));
    }

    /**
     * @param cmd cmd填入具体的消息命令
     */
    public BaseMessage(String cmd) {
        mid = AppSession.nextSequence() + ((int) (Math.random() * 100));
        this.cmd = cmd;
    }

    public String getData() {
        return this.getJson();
    }

    /**
     * 解析该类消息自己的Json部分
     */
    public boolean handle(JSONObject json) throws JSONException {
        // Returns true only when onSuccess ran: a null json gives false with no callback, a code
        // other than "0" is stored in error and calls onFail for false, and a reply with no code
        // counts as success.
        boolean done = false;

        if (json == null) { // 检查解析数据格式是否错误
            Logger.d(TAG, "返回的Json数据为空.");
        } else if (json.has("code")) { // 这种类型的消息有两种情况:消息发送成功或者失败
            code = json.getString("code"); // 其中code=0代表消息发送成功,否则为失败.

            if ("0".equals(code)) {
                onSuccess(json);
                done = true;
            } else { // code不为"0"的时候为错误,解析错误原因.为具体的错误编码
                error = code;
                onFail();
            }
        } else { // 返回的Json结构里没有code标识,则默认为操作成功.
            onSuccess(json);
            done = true;
        }

        return done;
    }

    protected void onSuccess(JSONObject json) throws JSONException {
    }

    protected void onFail() {
        Logger.d(TAG, "error:" + error);
    }

    public String getJson() {
        String str = AppUtils.buildJson(new String[]{"to", "sid", "cmd", "mid"},
                new Object[]{to, sid, cmd, mid});

        return str;
    }

    public boolean isNeedResend() {
        boolean needResend = false;

        // With sendCount starting at 1, one reset() drops it to 0, after which this returns false
        // whatever needResend and the device state are.
        if (sendCount > 0 && this.needResend) { // 仅当目标设备在线时才重发
            Device device = DeviceCache.getInstance().findDevice(to);

            if (device != null && (device.isLanOnline() || device.isOnline())) {
                needResend = true;
            }
        }

        return needResend;
    }

    public void reset() {
        sendCount--;
        isSend = false;
        time = System.currentTimeMillis();
    }

    public String getMid() {
        return mid;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        if (cmd != null) {
            this.cmd = cmd;
        }
    }

    @Override
    public void setFrom(String from) {
        this.from = from;
    }

    public String getSid() {
        return sid;
    }
}
