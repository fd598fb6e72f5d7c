/*
 * Turns an alarm push message's JSON into an explicit broadcast to the app's message receiver,
 * tagged with the current user's open id and an offline flag. The flag is fixed at construction or
 * later through setOffline, and handleJson reads it on each send.
 */
package com.ixritec.machtalk.socket.message.push;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.machtalk.socket.message.CommandMessage;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备监控警报消息处理类
 *
 */
public class AlarmMessageHandler extends CommandMessage {

    private static final String LOG_TAG = AlarmMessageHandler.class.getSimpleName();
    /**
     * Sent as the isOfflineMsg extra; it stays false unless the one-argument constructor or
     * setOffline changes it.
     */
    private boolean offline = false;//是否为离线消息

    public AlarmMessageHandler() {

    }

    public AlarmMessageHandler(boolean isOffline) {
        offline = isOffline;
    }

    @Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {
        boolean result;
        // A null payload returns false and sends nothing; any other payload returns true, even
        // when no context is set and so no broadcast goes out.
        if (jsonObj == null) {
            Logger.d(LOG_TAG, "Alarm消息返回的Json数据为空.");
            result = false;
        } else {
            // 发送警报消息的广播
            if (AppSession.context != null) {
                Intent startIntent = new Intent();
                String class_name;
                // The receiver class is looked up under the host app's package when useHostPackage
                // is set, otherwise under a fixed class name; either way the component's package
                // is the context's own.
                if (Config2.useHostPackage) {
                    class_name = AppSession.context.getPackageName() + ".receiver.MachtalkMsgReceiver";
                } else {
                    class_name = "com.garrevan.garrevan.receiver.MachtalkMsgReceiver";
                }
                startIntent.setComponent(new ComponentName(AppSession.context.getPackageName(),
                        class_name));
                startIntent.setAction("com.machtalk.sdk.msgAlarm");
                startIntent.putExtra("msgDetailInfo", jsonObj.toString());
                startIntent.putExtra("userId", AppSession.user.getOpenId());
                startIntent.putExtra("isOfflineMsg", offline);
                // With a push token the broadcast carries it as the receiver permission, so only
                // receivers holding that permission get it.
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
