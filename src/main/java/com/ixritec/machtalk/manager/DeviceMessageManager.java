/*
 * Routes outgoing device messages through the shared AppSession.service connection and matches
 * incoming JSON replies to the messages still waiting for an answer. sendMessage drops a
 * sub-device operation that duplicates one already pending. It then chooses LAN or backend
 * delivery from the cached Device, sends the message, and records it in pendingMessages with a
 * timestamp. dispatchMessage parses each reply, and matchPendingResponse finds the pending message
 * by mid, resends or annotates it, forwards it to MsgListenerManager and removes it. Most public
 * operations first check that AppSession.service is set, and otherwise return quietly or return a
 * default value.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceUpgrade;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.manager.message.device.CameraMessage;
import com.ixritec.machtalk.manager.message.device.DeviceQueryMessage;
import com.ixritec.machtalk.manager.message.device.SubDeviceOptMessage;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.AppSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备消息管理器
 */
public class DeviceMessageManager {
    private static final String TAG = DeviceMessageManager.class
            .getSimpleName();
    /**
     * Messages that have been sent and are waiting for a reply; each one is identified by its mid.
     * sendMessage adds to this list and matchPendingResponse removes from it, so every iteration
     * and mutation locks the list itself.
     */
    private final List<BaseMessage> pendingMessages = new ArrayList<BaseMessage>();

    private DeviceMessageManager() {

    }

    /**
     * volatile so that a thread passing the unsynchronized first null check in getInstance sees a
     * fully constructed instance.
     */
    private static volatile DeviceMessageManager instance = null;

    public static DeviceMessageManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two racing threads from both constructing one.
        if (instance == null) {
            synchronized (DeviceMessageManager.class) {
                if (instance == null) {
                    instance = new DeviceMessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * 登录.
     */
    public void login(User user, int mode) {
        if (!isSdkInitialized()) {
            return;
        }
        AppSession.service.login(user, mode);
    }

    /**
     * 注销.
     */
    public void logout() {
        if (!isSdkInitialized()) {
            return;
        }
        // The token is blanked and the socket closed before the device cache and HttpProxy's list
        // are emptied, so this user's state does not carry into the next login.
        AppSession.service.setToken("");
        AppSession.service.close();

        MachtalkSDK.getDeviceManager().clear();
        HttpProxy.instance().clearList();
    }

    /**
     * 断开连接.
     */
    public void disconnect() {
        if (!isSdkInitialized()) {
            return;
        }
        AppSession.service.disconnect();
    }

    /**
     * 自动重连.
     */
    public void setAutoReconnect(boolean autoReconnect) {
        if (!isSdkInitialized()) {
            return;
        }
        AppSession.service.setAutoReconnect(autoReconnect);
    }

    /**
     * 是否在线.
     */
    public boolean isOnline() {
        if (!isSdkInitialized()) {
            return false;
        }

        return AppSession.service.isBackendLoggedIn();
    }

    /**
     * 重连.
     */
    public void reconnect() {
        if (!isSdkInitialized()) {
            return;
        }
        AppSession.service.reconnect();
    }

    /**
     * 关闭socket连接.
     */
    public void close() {
        if (!isSdkInitialized()) {
            return;
        }

        AppSession.service.close();
    }

    /**
     * 登录状态.
     *
     * @return
     */
    public boolean isLoggedIn() {
        if (!isSdkInitialized()) {
            return false;
        }

        // The result is the service's isLoggedOnOtherDevice flag, not the isBackendLoggedIn flag
        // that isOnline reports.
        return AppSession.service.isLoggedOnOtherDevice();
    }

    /**
     * 启动服务
     */
    public void start() {
        if (!isSdkInitialized()) {
            return;
        }

        AppSession.service.start();
    }

    /**
     * 获取设备连接状态.
     *
     * @param did 设备ID
     * @return
     */
    public int getConnectState(String did) {
        if (!isSdkInitialized()) {
            // 0 is returned when the SDK has no service.
            return 0;
        }

        return AppSession.service.getConnectState(did);
    }

    /**
     * 向设备发送查询消息.
     */
    public void sendPing(String did) {
        sendMessage(new DeviceQueryMessage(did));
    }

    /**
     * 向所有在线设备发送ping请求.
     */
    public void pingOnlineDevices() {
        ArrayList<Device> devices = DeviceCache.getInstance().getDevices();

        // The cached list is locked for the whole loop, so other code that locks it cannot change
        // it mid-iteration; only devices reporting online get a DeviceQueryMessage.
        synchronized (devices) {
            for (Device device : devices) {
                if (device.isOnline()) {
                    sendPing(device.getDid());
                }
            }
        }
    }

    /**
     * 发送消息.
     *
     * @param message
     */
    public void sendMessage(BaseMessage message) {
        if (message == null) {
            return;
        }
        if (!isSdkInitialized()) {
            return;
        }

        // A SubDeviceOptMessage is dropped when a pending one has the same device id, dvids text
        // and values text. For example, sending dvids "1" with values "on" twice before the first
        // reply arrives logs the first message's mid and sends nothing. Pending entries with any
        // of those three values null are not compared.
        if (message instanceof SubDeviceOptMessage) {
            SubDeviceOptMessage to = (SubDeviceOptMessage) message;
            synchronized (pendingMessages) {
                for (BaseMessage bm : pendingMessages) {
                    if (bm instanceof SubDeviceOptMessage) {
                        SubDeviceOptMessage dm = (SubDeviceOptMessage) bm;
                        if (dm.getDvidsText() != null
                                && dm.getValuesText() != null
                                && dm.getDeviceId() != null) {
                            if (dm.getDeviceId().equals(to.getDeviceId())
                                    && dm.getDvidsText().equals(
                                    to.getDvidsText())
                                    && dm.getValuesText().equals(
                                    to.getValuesText())) {
                                Logger.debug(TAG, "相同的消息已经在发送中，请等待结果后，再尝试发送."
                                        + "mid=" + dm.getMid());
                                return;
                            }
                        }
                    }
                }
            }
        }
        // The route depends on the cached device for message.getTo(). A LAN-online device is sent
        // to directly. Otherwise the backend must be logged in and the device online. An unknown
        // device is sent to only when the backend is logged in. A message that is not sent is
        // neither tracked nor reported as an error.
        Device device = DeviceCache.getInstance().findDevice(message.getTo());
        if (device != null) {
            if (device.isLanOnline()) {
                AppSession.service.send(message.getData());
                synchronized (pendingMessages) {
                    pendingMessages.add(message);
                }
                // The timestamp is taken after sending and after the message is added to the
                // pending list.
                message.setTime(System.currentTimeMillis());
            } else {
                if (AppSession.service.isBackendLoggedIn() && device.isOnline()) {
                    AppSession.service.send(message.getData());
                    synchronized (pendingMessages) {
                        pendingMessages.add(message);
                    }
                    message.setTime(System.currentTimeMillis());
                }
            }
        } else {
            if (AppSession.service.isBackendLoggedIn()) {
                AppSession.service.send(message.getData());
                synchronized (pendingMessages) {
                    pendingMessages.add(message);
                }
                message.setTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * 处理设备返回的消息.
     *
     * @param message
     * @throws JSONException
     */
    public void dispatchMessage(String message) throws JSONException {
        // Text that is not valid JSON throws JSONException to the caller before any dispatch.
        final JSONObject jo = new JSONObject(message);

        // 处理待回复的消息

        if (!jo.has("mid") || !matchPendingResponse(jo)) {
            MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS, message);
        }
    }

    private boolean matchPendingResponse(JSONObject jo) throws JSONException {
        // Quick exit without taking the lock when nothing is pending.
        if (pendingMessages.size() == 0) {
            return false;
        }

        BaseMessage target = null;
        synchronized (pendingMessages) {
            for (BaseMessage bm : pendingMessages) {
                String msgId = bm.getMid();
                if (msgId.equals(jo.getString("mid"))) {
                    target = bm;
                    break;
                }
            }
        }

        if (target == null) {
            return false;
        } else {
            String cmd = jo.optString("cmd");

            // A reply whose cmd contains "acts" releases its pending message but returns false, so
            // dispatchMessage forwards the unmodified text instead of an annotated copy.
            if (cmd != null && (cmd.contains("acts"))) {
                synchronized (pendingMessages) {
                    pendingMessages.remove(target);
                }
                return false;
            }
        }

        String code = jo.optString("code", "");
        // 超时.
        if (code.equals(new JSONObject("{\"code\":\"-1003\",\"msg\":\"操作超时\"}").optString("code"))) {
            target.timeout();

            // Resend path: the message is reset and removed before sendMessage is called again. If
            // it stayed pending, sendMessage's duplicate check would reject a resent
            // SubDeviceOptMessage. sendMessage re-adds it with a new timestamp only if the
            // delivery conditions still hold.
            if (target.isNeedResend()) {
                Logger.debug(TAG, "消息超时需要重发" + target);

                target.reset();
                synchronized (pendingMessages) {
                    pendingMessages.remove(target);
                }

                sendMessage(target);
            } else {
                // Without a resend, the timeout reply gets from set to the sid, or to the to
                // address when sid is null. An opt command is relabelled post before dispatch.
                jo.put(
                        "from",
                        target.getSid() == null ? target.getTo() : target
                                .getSid());

                if ("opt".equals(target.getCmd())) {
                    jo.put("cmd", "post");
                }
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS,
                        jo.toString());


                synchronized (pendingMessages) {
                    pendingMessages.remove(target);
                }
            }

            // true tells dispatchMessage that the reply was already handled, so the raw text is
            // not forwarded a second time.
            return true;
        }

        // 摄像头消息，回应消息补充to字段
        if (target instanceof CameraMessage) {
            jo.put("to", target.getTo());
        }

        // Only a non-"0" code gets the from and cmd rewriting; a missing code counts as "" and is
        // rewritten too. A "0" success reply is forwarded as received, apart from the camera to
        // field.
        if (!"0".equals(code)) {
            jo.put(
                    "from",
                    target.getSid() == null ? target.getTo() : target.getSid());

            if ("opt".equals(target.getCmd())) {
                jo.put("cmd", "post");
            }
        }

        MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS,
                jo.toString());


        // The message is removed only after listeners have been called.
        synchronized (pendingMessages) {
            pendingMessages.remove(target);
        }

        return true;
    }

    /**
     * 发送操作消息.
     *
     * @param session
     * @param dvids
     * @param values
     */
    public void sendOpt(String session, String dvids, String values) {

        // The session argument is the message's constructor argument. The cmd opt and the dvids
        // and values text form the identity that sendMessage's duplicate check compares.
        SubDeviceOptMessage msg = new SubDeviceOptMessage(session);
        msg.setCmd("opt");
        msg.setDvidsText(dvids);
        msg.setValuesText(values);

        sendMessage(msg);
    }

    private boolean isSdkInitialized() {
        if (AppSession.service != null) {
            return true;
        }

        Logger.warn("未初始化示例云sdk");

        return false;
    }

    /**
     * 更新设备升级
     *
     * @param upgrade 升级信息
     */
    public void sendUpgrade(DeviceUpgrade upgrade) {
        if (null == upgrade) {
            return;
        }

        //升级消息
        UpdateMessage message = new UpdateMessage();
        // A null upgrade sends nothing. Otherwise the device id goes into the from field and the
        // OTA type is copied before routing through sendMessage.
        message.setFrom(upgrade.getDeviceId());

        message.setOtaType(upgrade.getOtaType());

        //发送消息
        sendMessage(message);
    }
}
