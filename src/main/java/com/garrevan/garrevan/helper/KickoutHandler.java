package com.garrevan.garrevan.helper;

import android.content.Context;
import android.content.Intent;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceStateHandler;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.util.EnumData;

/**
 * Ends the session: when the user logs out, and when the cloud reports that the account logged
 * in on another client. Also tells the screens that a device's state changed.
 */
public class KickoutHandler {
    private static final String TAG = KickoutHandler.class.getSimpleName();

    /**
     * The account logged in on another client (push broadcast).
     */
    public static void onKickout(EnumData.ClientType clientType) {
        Logger.info(TAG, "kicked out by " + clientType);
        Context context = AppGlobals.appContext;
        String message = context == null ? null
                : context.getString(R.string.tip_kickout_by_other_client, context.getString(clientName(clientType)));
        endSession(message);
    }

    /**
     * The account logged in on another client (SDK event).
     */
    public static void handleKickout(EnumData.ClientType clientType) {
        onKickout(clientType);
    }

    /**
     * The user logs out: the server session is closed too. message, when not null, is shown.
     */
    public static void kickout(String message) {
        ServerRequests.logout();
        endSession(message);
    }

    /**
     * A device went online or offline (null: all devices): the home list redraws.
     */
    public static void notifyDeviceChanged(String deviceId) {
        HandlerRegistry.sendMsg(2007, deviceId);
    }

    /**
     * Clears the stored password so no automatic login follows, closes the connections, marks
     * the devices offline, tells the screens (1001) and opens the login page.
     */
    private static void endSession(String message) {
        UserSession.updatePassword("");
        MachtalkSDK.getMessageManager().logout();
        MachtalkSDK.getMessageManager().disconnectAllConnections();
        DeviceStateHandler.setAllDevicesOffline();
        HandlerRegistry.sendMsg(1001);
        Context context = AppGlobals.appContext;
        if (context == null) {
            return;
        }
        if (message != null) {
            CommonUtils.showLongToast(context, message);
        }
        Intent intent = PageIntents.createIntent(PageIntents.PAGE_LOGIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private static int clientName(EnumData.ClientType clientType) {
        if (clientType == null) {
            return R.string.client_type_other;
        }
        switch (clientType) {
            case ANDROID:
                return R.string.client_type_android;
            case IOS:
                return R.string.client_type_ios;
            case WINDOW:
                return R.string.client_type_window;
            case WEB:
                return R.string.client_type_web;
            case WEIXIN:
                return R.string.client_type_weixin;
            default:
                return R.string.client_type_other;
        }
    }
}
