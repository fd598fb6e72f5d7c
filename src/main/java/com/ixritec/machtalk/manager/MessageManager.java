/*
 * Thin facade that forwards connection, login and device-messaging calls to the
 * DeviceMessageManager singleton and listener registration to MsgListenerManager, keeping no state
 * of its own. The call made is what counts, not the method name: runInFront disconnects,
 * runInBackGroud calls start, stopService calls reconnect, and isConnectingServer reports
 * isLoggedIn.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.bean.export.DeviceUpgrade;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.manager.message.device.DeviceQueryMessage;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.MsgListener;

/**
 * 设备相关的消息管理.
 */
public class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();



    public void login(User user, int timeout) {
        DeviceMessageManager.getInstance().login(user, timeout);
    }

    public void logout() {
        DeviceMessageManager.getInstance().logout();
    }

    public void runInFront() {
        DeviceMessageManager.getInstance().disconnect();
    }

    /**
     * Passes the flag straight through as the auto-reconnect setting.
     */
    public void recordRunningStatus( boolean running) {
        DeviceMessageManager.getInstance().setAutoReconnect(running);
    }

    public boolean isServerConnected() {
        return DeviceMessageManager.getInstance().isOnline();
    }

    public void stopService() {
        // Only this method checks getInstance for null; every other method calls through it
        // directly.
        if (DeviceMessageManager.getInstance() != null) {
            DeviceMessageManager.getInstance().reconnect();
        }
    }

    public void disconnectAllConnections() {
        DeviceMessageManager.getInstance().close();
    }

    public boolean isConnectingServer() {
        return DeviceMessageManager.getInstance().isLoggedIn();
    }

    public void runInBackGroud() {
        DeviceMessageManager.getInstance().start();
    }

    /**
     * Returns the raw LAN connect state; DeviceCache treats 0 as LAN-offline and 2 as an old
     * device.
     */
    public int isDeviceLanOnline(String did) {
        return DeviceMessageManager.getInstance().getConnectState(did);
    }

    public void queryDeviceStatus(String did) {
        // Builds a new query message on each call and sends it through the same path as sendMsg.
        DeviceQueryMessage msg = new DeviceQueryMessage(did);
        DeviceMessageManager.getInstance().sendMessage(msg);
    }

    public void queryAllDevStatus() {
        DeviceMessageManager.getInstance().pingOnlineDevices();
    }

    public void sendMsg(BaseMessage msg) {
        DeviceMessageManager.getInstance().sendMessage(msg);
    }

    public void operateDevice(String did, String opt, String value) {
        DeviceMessageManager.getInstance().sendOpt(did, opt, value);
    }

    public void addListener(MsgListener listener) {
        MsgListenerManager.getInstance().addListener(listener);
    }

    public void removeListener(MsgListener listener) {
        MsgListenerManager.getInstance().removeListener(listener);
    }

    /**
     * Reports whether AppSession.service is set, and logs an error when it is not.
     */
    private boolean checkInit() {
        if (null != AppSession.service) {
            return true;
        }
        Logger.error("未初始化智城云sdk");
        return false;
    }

    public void queryDeviceUpgrade(DeviceUpgrade upgrade) {
        DeviceMessageManager.getInstance().sendUpgrade(upgrade);
    }
}
