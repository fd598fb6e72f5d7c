/*
 * Forwards official announcement pushes to the app's message receiver as a msgOfficial broadcast,
 * with the user's open id and isOfflineMsg always false.
 */
package com.ixritec.machtalk.socket.message.push;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.machtalk.socket.message.CommandMessage;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Config2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官方通知推送消息处理类
 *
 */
public class OfficialMessageHandler extends CommandMessage {

    public static final String LOG_TAG = OfficialMessageHandler.class.getSimpleName();

    /**
     * The raw byte path does no work and always reports success; only handleJson produces a
     * broadcast.
     */
    @Override
    public boolean handle(byte[] header, byte[] data) {

        return true;
    }

    /**
     * Returns true whether or not a context exists to send the broadcast.
     */
    @Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {

        // 发送官方通知消息的广播
        if (AppSession.context != null) {
            Intent startIntent = new Intent();
            String class_name;
            if (Config2.useHostPackage) {
                class_name = AppSession.context.getPackageName() + ".receiver.MachtalkMsgReceiver";
            } else {
                class_name = "com.garrevan.garrevan.receiver.MachtalkMsgReceiver";
            }
            startIntent.setComponent(new ComponentName(AppSession.context.getPackageName(),
                    class_name));
            startIntent.setAction("com.machtalk.sdk.msgOfficial");
            startIntent.putExtra("msgDetailInfo", jsonObj.toString());
            startIntent.putExtra("userId", AppSession.user.getOpenId());
            startIntent.putExtra("isOfflineMsg", false);
            // When a push token is set it is passed as the receiver permission for the broadcast.
            if (AppSession.pushToken != null) {
                AppSession.context.sendBroadcast(startIntent, AppSession.pushToken);
            } else {
                AppSession.context.sendBroadcast(startIntent);
            }

        }

        return true;
    }

}
