/*
 * Handles a device notify push and broadcasts the JSON to the app's message receiver with the
 * msgNotify action, the user's open id and an offline flag. For unbind or reset notices it first
 * drops the device named by did from the DeviceCache singleton. The offline flag is set at
 * construction or by setOffline.
 */
package com.ixritec.machtalk.socket.message.push;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.socket.message.CommandMessage;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备推送消息处理类
 *
 */
public class NotifyMessageHandler extends CommandMessage {

    private static final String LOG_TAG = NotifyMessageHandler.class.getSimpleName();
    /**
     * Passed as the isOfflineMsg extra on every notify broadcast.
     */
    private boolean offline = false; //是否为离线消息


    public NotifyMessageHandler() {

    }

    public NotifyMessageHandler(boolean isOffline) {
        offline = isOffline;
    }

    @Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {
        boolean result;
        if (null == jsonObj) {
            Logger.d(LOG_TAG, "通知消息为空");
            result = false;
        } else {
            // 发送通知消息的广播
            if (AppSession.context != null) {
                String type = jsonObj.optString("type");
                // The cache removal sits inside the context check, so with no context set the
                // device stays cached and nothing is broadcast, yet the method still returns true.
                if ("unbind".equals(type) || "reset".equals(type)) {
                    DeviceCache.getInstance().removeDevice(jsonObj.optString("did"));
                }
                Intent startIntent = new Intent();
                String class_name;
                // The receiver is chosen as in the other push handlers: the host package plus the
                // receiver suffix, or a fixed class name, always under the context's package.
                if (Config2.useHostPackage) {
                    class_name = AppSession.context.getPackageName() + ".receiver.MachtalkMsgReceiver";
                } else {
                    class_name = "com.garrevan.garrevan.receiver.MachtalkMsgReceiver";
                }
                startIntent.setComponent(new ComponentName(AppSession.context.getPackageName(),
                        class_name));
                startIntent.setAction("com.machtalk.sdk.msgNotify");
                startIntent.putExtra("msgDetailInfo", jsonObj.toString());
                startIntent.putExtra("userId", AppSession.user.getOpenId());
                startIntent.putExtra("isOfflineMsg", offline);
                // A non-null push token is passed as the permission the receiving side must hold.
                if (AppSession.pushToken != null) {
                    AppSession.context.sendBroadcast(startIntent, AppSession.pushToken);
                } else {
                    AppSession.context.sendBroadcast(startIntent);
                }
            }
            result = true;
        }
        return result;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
}
