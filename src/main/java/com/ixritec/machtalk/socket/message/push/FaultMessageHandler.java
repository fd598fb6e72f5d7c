/*
 * Handles a device fault push and broadcasts it to the app's message receiver with the msgFault
 * action. The connection is looked up by the message's from field through the ConnectionManager
 * singleton. When that connection is authenticated and encrypted and the inherited isWan flag is
 * clear, the comma-separated fids string is first rewritten in place as a JSON array.
 */
package com.ixritec.machtalk.socket.message.push;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.message.CommandMessage;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备故障信息推送消息处理类
 *
 */
public class FaultMessageHandler extends CommandMessage {

    public static final String LOG_TAG = FaultMessageHandler.class.getSimpleName();

    @Override
    public boolean handleJson(JSONObject jsonObj) throws JSONException {
        boolean result;
        if (null == jsonObj) {
            Logger.d(LOG_TAG, "Fault消息返回的Json数据为空.");
            result = false;
        } else {
            String from = jsonObj.optString("from");
            // An unknown sender or an unauthenticated connection skips the fids rewrite but still
            // falls through to the broadcast.
            Connection connection = ConnectionManager.getInstance().findConnection(from);
            if (null != connection && connection.isAuthenticated()) {
                // When isWan is set on an authenticated connection the method returns true at
                // once, so no broadcast is sent.
                if (isWan) {
                    Logger.info(LOG_TAG, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
                    return true;
                } else if (connection.isEncrypted()) {
                    Logger.info(LOG_TAG, "消息来自设备，处理该消息！");
                    // optString gives an empty string for a missing key, which splits into one
                    // empty element and becomes an empty JSONArray.
                    String fids = jsonObj.optString("fids");
                    if (fids != null) {
                        // Example: "3,7,12" builds the text [3,7,12], which JSONArray parses into
                        // three numbers that replace the original string value.
                        String[] fidList = fids.split(",");
                        StringBuilder fidBuff = new StringBuilder();
                        fidBuff.append("[");
                        for (int i = 0; i < fidList.length; i++) {
                            fidBuff.append(fidList[i]);
                            if (i < fidList.length - 1) {
                                fidBuff.append(",");
                            }
                        }
                        fidBuff.append("]");
                        jsonObj.put("fids", new JSONArray(fidBuff.toString()));
                    }
                }
            }

            if (AppSession.context != null) {
                Intent startIntent = new Intent();
                String class_name;
                if (Config2.useHostPackage) {
                    class_name = AppSession.context.getPackageName() + ".receiver.MachtalkMsgReceiver";
                } else {
                    class_name = "com.garrevan.garrevan.receiver.MachtalkMsgReceiver";
                }
                startIntent.setComponent(new ComponentName(AppSession.context.getPackageName(), class_name));
                startIntent.setAction("com.machtalk.sdk.msgFault");
                startIntent.putExtra("msgDetailInfo", jsonObj.toString());
                startIntent.putExtra("userId", AppSession.user.getOpenId());
                // Fault messages are always reported as not offline.
                startIntent.putExtra("isOfflineMsg", false);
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

}
