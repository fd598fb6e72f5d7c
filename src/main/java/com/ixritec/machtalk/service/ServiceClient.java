/*
 * Bridges the app process to the separately bound CloudService. Calls go through the ICloudService
 * interface held in service, and messages come back through the registered ICloudCallback, which
 * turns them into AppSession state and MsgListenerManager notifications. The expected order is
 * init, then bindCloudService, then the asynchronous onServiceConnected. That callback assigns
 * service, registers the callback, fetches server time to finish initCallback, and then logs in or
 * reports an existing login. Until then, service is null and most methods return defaults or do
 * nothing. A DeadObjectException means the remote process has died, so most wrappers start and
 * bind the service again.
 */
package com.ixritec.machtalk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.ServerTime;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.DeviceMessageManager;
import com.ixritec.machtalk.manager.MsgListenerManager;
import com.ixritec.machtalk.manager.MsgListenerManager.MsgType;
import com.ixritec.machtalk.manager.message.device.AddDeviceMessage;
import com.ixritec.machtalk.socket.result.BroadcastResult;
import com.ixritec.machtalk.socket.result.ConnectResult;
import com.ixritec.machtalk.socket.result.LocalLoginResult;
import com.ixritec.machtalk.socket.result.LoginResult;
import com.ixritec.machtalk.socket.result.Result;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.EnumData.ClientType;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;

public class ServiceClient {

    private static final String TAG = ServiceClient.class.getSimpleName();

    /**
     * 服务接口
     */
    private ICloudService service;

    /**
     * 是否绑定了监听
     */
    private boolean bound;

    /**
     * May be null; bindCloudService and unbindCloudService then do nothing.
     */
    private Context context;

    /**
     * 工程初始化回调接口
     */
    private MachtalkSDK.IInitCallback initCallback;

    /**
     * Set when disconnect runs before the service is bound. Cleared and acted on in
     * onServiceConnected.
     */
    private boolean pendingSync = false;

    public ServiceClient(Context context) {
        this.context = context;
    }

    /**
     * The callback is stored before binding so the server-time request started in
     * onServiceConnected can find it; it fires only after the connection comes up.
     */
    public void init(MachtalkSDK.IInitCallback callback) {
        this.initCallback = callback;
        bindCloudService();
    }

    public void bindCloudService() {
        if (context == null) {
            return;
        }
        // On these brands the running service is stopped before it is started and bound again
        if (Build.BRAND.equalsIgnoreCase("htc") || Build.BRAND.equalsIgnoreCase("motorola")) {
            Logger.info(TAG, "bindService stopService");
            context.stopService(new Intent(context, CloudService.class));
        } else if (Build.BRAND.equalsIgnoreCase("T607F")) {
            Logger.info(TAG, "bindService stopService");
            context.stopService(new Intent(context, CloudService.class));
        }
        // From Android O a background app must use startForegroundService, and the service must
        // then promote itself to the foreground. Starting the service as well as binding keeps it
        // alive after the last unbind until stopService is called.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, CloudService.class));
        } else {
            context.startService(new Intent(context, CloudService.class));
        }
        // BIND_AUTO_CREATE creates the service if needed. Each call issues another bind request,
        // and many methods call this again whenever the remote process is found dead.
        context.bindService(new Intent(context, CloudService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the remote side to disconnect but keeps the binding, so service stays usable for a
     * later reconnect.
     */
    public void close() {
        if (service != null) {
            try {
                service.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Unregisters the callback before logout so no more events arrive for a session being ended.
     * Android does not call onServiceDisconnected for an explicit unbind, which is why service and
     * bound are reset here by hand.
     */
    public void unbindCloudService() {
        if (!bound || context == null) {
            return;
        }
        if (service != null) {
            try {
                service.unregisterCallback(callback);
                service.logout();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        context.unbindService(connection);
        context.stopService(new Intent(context, CloudService.class));
        bound = false;
        service = null;
    }

    /**
     * Calls the remote login only when both remote checks report false. If the backend is already
     * logged in, it marks the session connected and sends notifyLogin(1007, false, "") instead. If
     * only isLoggedOnOtherDevice is true, nothing happens. Each check is its own remote call, and
     * isBackendLoggedIn may run twice.
     */
    public void login(User user, int loginType) {
        if (service == null) {
            return;
        }
        if (!isLoggedOnOtherDevice() && !isBackendLoggedIn()) {
            try {
                service.login(user, loginType);
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        } else {
            if (isBackendLoggedIn()) {
                AppSession.connected = true;
                MsgListenerManager.getInstance().notifyLogin(1007, false, "");
            }
        }
    }

    /**
     * Returns 0 both when no service is bound and when the remote call fails, so a caller cannot
     * tell those cases from a real state of 0.
     */
    public int getConnectState(String json) {
        int resultCode = 0;
        if (service != null) {
            try {
                resultCode = service.queryState(json);
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
        return resultCode;
    }

    /**
     * Returns the remote isConnected flag. It returns false when the call fails or no service is
     * bound, and in the unbound case it also starts a bind.
     */
    public boolean isLoggedOnOtherDevice() {
        boolean isConnected = false;
        if (service != null) {
            try {
                isConnected = service.isConnected();
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        } else {
            bindCloudService();
        }
        return isConnected;
    }

    /**
     * Returns the remote isLoggedIn flag, with the same fallbacks as isLoggedOnOtherDevice: false
     * on failure, and a bind started when service is null.
     */
    public boolean isBackendLoggedIn() {
        boolean isLoggedIn = false;
        if (service != null) {
            try {
                isLoggedIn = service.isLoggedIn();
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        } else {
            bindCloudService();
        }
        return isLoggedIn;
    }

    public void reconnect() {
        if (service != null) {
            try {
                service.reconnect();
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Empty or null requests are dropped before any remote work. A non-empty req is logged and
     * handed to the remote removeDevice.
     */
    public void send(String req) {
        if (TextUtils.isEmpty(req)) {
            return;
        }
        if (service != null) {
            try {
                Logger.info(TAG, "待发送消息：" + req);
                service.removeDevice(req);
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    // Rebinds through the ServiceClient instance stored in AppSession.service
                    // rather than through this instance.
                    AppSession.service.bindCloudService();
                }
            }
        } else {
            // With no service, the request is not queued; only a bind is started, and the caller
            // must send again after connecting.
            bindCloudService();
        }
    }

    /**
     * Forwards both strings unchanged to the remote setCredentials; it does nothing while unbound.
     */
    public void sendEvent(String e, String message) {
        if (service != null) {
            try {
                service.setCredentials(e, message);
            } catch (RemoteException remoteException) {
                Logger.d(TAG, "消息进程未启动，error=" + remoteException.getMessage());
                remoteException.printStackTrace();
                if (remoteException instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Forwards deviceId and message to the remote updateDevice; it does nothing while unbound.
     */
    public void addDevice(String deviceId, String message) {
        if (service != null) {
            try {
                service.updateDevice(deviceId, message);
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Forwards the JSON unchanged to the remote deleteDevice.
     */
    public void removeDevice(String json) {
        if (service != null) {
            try {
                service.deleteDevice(json);
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Calls the remote startService; it does nothing until onServiceConnected has assigned
     * service.
     */
    public void start() {
        if (service != null) {
            try {
                service.startService();
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * If the service is not bound yet, the work is deferred: pendingSync makes onServiceConnected
     * run refreshDevices once it connects. Repeated calls before that still give a single run.
     */
    public void disconnect() {
        if (service != null) {
            refreshDevices();
        } else {
            pendingSync = true;
        }
    }

    /**
     * Requires a non-null service; both callers check it first. The remote stopService runs first,
     * and the pings to online cached devices are sent only if isLocalConnected then reports true.
     * If stopService throws, no pings are sent.
     */
    private void refreshDevices() {
        try {
            service.stopService();
            if (isLocalConnected()) {
                for (Device device : DeviceCache.getInstance().getDevices()) {
                    if (device.isOnline()) {
                        DeviceMessageManager.getInstance().sendPing(device.getDid());
                    }
                }
            }
        } catch (RemoteException e) {
            Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                bindCloudService();
            }
        }
    }

    /**
     * Passes the flag straight to the remote setDebugMode.
     */
    public void setAutoReconnect(boolean is_back) {
        if (service != null) {
            try {
                service.setDebugMode(is_back);
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Returns null when unbound or when the remote call fails; onServiceConnected relies on this
     * to keep the existing session user.
     */
    public User getLoginUser() {
        User user = null;
        if (service != null) {
            try {
                user = service.getUser();
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
        return user;
    }

    /**
     * Returns the remote isOnline flag, or false if unbound or if the call fails.
     */
    public boolean isLocalConnected() {
        boolean isonline = false;
        if (service != null) {
            try {
                isonline = service.isOnline();
            } catch (RemoteException e) {
                Logger.d(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
        return isonline;
    }

    /**
     * Subscribes the remote side to the given topic.
     */
    public void setToken(String topic) {
        if (service != null) {
            try {
                service.subscribe(topic);
            } catch (RemoteException remoteException) {
                Logger.d(TAG, "消息进程未启动，error=" + remoteException.getMessage());
                remoteException.printStackTrace();
                if (remoteException instanceof DeadObjectException) {
                    bindCloudService();
                }
            }
        }
    }

    /**
     * Unsubscribes the topic. Unlike the other wrappers, a dead remote process is only logged here
     * and no rebind is started.
     */
    public void sendQuery(String topic) {
        if (service != null) {
            try {
                service.unsubscribe(topic);
            } catch (RemoteException remoteException) {
                Logger.d(TAG, "消息进程未启动，error=" + remoteException.getMessage());
                remoteException.printStackTrace();
            }
        }
    }

    /**
     * Public so callers can pass the same connection object to unbindService; Android needs the
     * exact instance that was bound.
     */
    public ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "================Service disconnected.================");
            // Only service is cleared; bound stays true, so unbindCloudService will still unbind.
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.info(TAG, "================Service connected.================");
            Logger.info("Service Connected", "pid:" + android.os.Process.myPid());
            // The server-time request is started before service is assigned, and the outcome of
            // initCallback depends only on this request, not on the login steps below.
            MachtalkSDK.getRequestManager().getServerTime(new HttpCallback<ServerTime>() {
                @Override
                public void onSuccess(ServerTime obj) {
                    handleServerTime(obj);
                }

                public void handleServerTime(ServerTime serverTime) {
                    Logger.e(TAG, "获取服务器时间成功");
                    if (serverTime != null) {
                        long serverTime_long = serverTime.getTs();
                        long localTime = System.currentTimeMillis();
                        // Stores the offset between server and local clocks. For example, ts
                        // 1000500 and a local reading of 1000000 give 500, which assumes getTs
                        // uses the same unit as currentTimeMillis.
                        AppSession.lastActiveTime = serverTime_long - localTime;
                        if (initCallback != null) {
                            initCallback.onSuccess();
                            initCallback = null;
                        }
                    } else {
                        // A null body goes through onFailed with a synthetic JSON error, so
                        // initCallback gets one failure path either way.
                        String json0002 = "{\"code\":\"-1002\",\"msg\":\"获取服务器时间失败\"}";
                        onFailed(json0002);
                    }
                }

                @Override
                public void onFailed(String result) {
                    Logger.error("获取服务器时间出错：" + result);
                    if (initCallback != null) {
                        initCallback.onFailed(result);
                        initCallback = null;
                    }
                }
            });
            // Turns the raw binder into the typed proxy; every later call on service crosses the
            // process boundary.
            service = ICloudService.Stub.asInterface(binder);
            try {
                bound = true;
                // The callback is registered before any login step so results of the login below
                // are not missed.
                service.registerCallback(callback);
                // The three outcomes are, in order: logged in elsewhere (notifyOther 9004),
                // already logged in on the backend (mark connected, refresh the user, notifyLogin
                // 1007 true), or a fresh login with type 10002.
                if (AppSession.user.canLogin()) {
                    if (isLoggedOnOtherDevice()) {
                        MsgListenerManager.getInstance().notifyOther(MsgType.OTHER, 9004, "");
                    } else if (isBackendLoggedIn()) {
                        Logger.info(TAG, "用户后台已登录");
                        AppSession.connected = true;
                        // getLoginUser returns null if the remote call fails, in which case the
                        // session user is kept.
                        User loginUser = getLoginUser();
                        if (loginUser != null) {
                            AppSession.user = loginUser;
                        }
                        MsgListenerManager.getInstance().notifyLogin(1007, true, "");
                        Logger.info(TAG, "长连接服务器登录成功！");
                    } else {
                        login(AppSession.user, 10002);
                    }
                }
                // Runs the refresh deferred by disconnect; the flag is cleared first so it runs
                // once per deferral.
                if (pendingSync) {
                    pendingSync = false;
                    refreshDevices();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs when the remote process calls back. Every branch updates shared AppSession, DeviceCache
     * or MsgListenerManager state.
     */
    private ICloudCallback callback = new ICloudCallback.CloudCallbackStub() {

        @Override
        public void onStringMessage(String json) {
            // Raw JSON goes to DeviceMessageManager; on a JSONException the message is printed and
            // dropped.
            try {
                DeviceMessageManager.getInstance().dispatchMessage(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(Message msg) {
            Bundle data = msg.getData();
            //判断回调动作
            data.setClassLoader(this.getClass().getClassLoader());
            Parcelable result = data.getParcelable("message");

            // LoginResult and ConnectResult are passed to checkResult as Result, so the generic
            // Result branch must stay last or it would catch them first.
            if (result instanceof LoginResult) {
                LoginResult loginResult = (LoginResult) result;
                if (checkResult(loginResult)) {
                    Logger.info(TAG, "登录服务器登录成功！");
                    // The results are copied into the session user only when checkResult reports
                    // success; on failure checkResult has already notified the listeners.
                    AppSession.user.setLoginName(loginResult.getOpenId());
                    AppSession.user.setPassword(loginResult.getAccessToken());
                    AppSession.user.setAPIkey(loginResult.getUserName());
                    AppSession.user.setOpenId(loginResult.getRefreshToken());
                    AppSession.user.setType(loginResult.getLoginType());
                }
            } else if (result instanceof ConnectResult) {
                ConnectResult connectResult = (ConnectResult) result;
                if (checkResult(connectResult)) {
                    AppSession.connected = true;
                    // The boolean passed to listeners is whether the connect code is 10002, and
                    // notifyOther 9019 carries whether the connect flag equals 1.
                    MsgListenerManager.getInstance().notifyLogin(1007,
                            connectResult.getConnectCode() == 10002, "");
                    MsgListenerManager.getInstance().notifyOther(MsgType.OTHER,
                            9019, Boolean.valueOf(connectResult.getConnectFlag() == 1));
                    Logger.info(TAG, "长连接服务器登录成功！,是否有离线消息:" + (connectResult.getConnectFlag() == 1));
                }
            } else if (result instanceof BroadcastResult) {
                BroadcastResult broadcastResult = (BroadcastResult) result;
                new AddDeviceMessage(broadcastResult.getDeviceId(), broadcastResult.getDeviceIp(),
                        broadcastResult.getDevicePort(), broadcastResult.getDeviceData());
                // The token is used as the device id for the cache lookup. Even if no cached
                // device is found, LANONLINE is still sent.
                DeviceCache.getInstance().findDevice(broadcastResult.getDeviceId());
            } else if (result instanceof LocalLoginResult) {
                LocalLoginResult localLoginResult = (LocalLoginResult) result;
                Device device = DeviceCache.getInstance().findDevice(localLoginResult.getToken());
                if (device != null) {
                    device.setIsOld(localLoginResult.isLoggedIn());
                }
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.LANONLINE,
                        localLoginResult.getToken());
                Logger.info(TAG, "LocalLoginResult deviceId:" + localLoginResult.getToken() + ",device:" + device);
            } else if (result instanceof Result) {
                Result r = (Result) result;
                // Only result code 10006 is acted on here, and only by logging; any other code is
                // ignored.
                if (r.getResultCode() == 10006) {
                    Logger.info(TAG, "ChannelMessage timeout...");
                }
            }
        }

        /**
         * 消息传递中响应
         *
         * @param result Result
         * @return boolean 响应是否成功
         */
        private boolean checkResult(Result result) {
            // Returns true only for result code 0, and notifies listeners only when a failing
            // result carries a nonzero message code. For example, code 9992 with message code 1009
            // dispatches KICKOUT with IOS and returns false. Code 5 with message code 0 notifies
            // nothing and returns false.
            boolean success = false;
            int code = result.getResultCode();
            if (code == 0) {
                success = true;
            } else if (result.getMessageCode() != 0) {
                if (result.getMessageCode() == 1009) {
                    ClientType clientType = null;
                    switch (code) {
                        case 9991:
                            clientType = ClientType.ANDROID;
                            break;
                        case 9992:
                            clientType = ClientType.IOS;
                            break;
                        case 9993:
                            clientType = ClientType.WINDOW;
                            break;
                        case 9994:
                            clientType = ClientType.WEB;
                            break;
                        case 9995:
                            clientType = ClientType.WEIXIN;
                            break;
                    }

                    if (clientType != null) {
                        MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.KICKOUT, clientType);
                    } else {
                        MsgListenerManager.getInstance().notifyLogin(1009,
                                false, Integer.valueOf(code));
                    }

                } else {
                    boolean hasLoginTimeout = false;
                    if (result instanceof LoginResult) {
                        hasLoginTimeout = (((LoginResult) result).getLoginCode() == 10002);
                    } else if (result instanceof ConnectResult) {
                        hasLoginTimeout = (((ConnectResult) result).getConnectCode() == 10002);
                    }
                    // Listeners get the content if there is any, otherwise the numeric result
                    // code, plus whether a login or connect code was 10002.
                    if (result.getContent() != null) {
                        MsgListenerManager.getInstance().notifyLogin(result.getMessageCode(), hasLoginTimeout, result.getContent());
                    } else {
                        MsgListenerManager.getInstance().notifyLogin(result.getMessageCode(), hasLoginTimeout,
                                Integer.valueOf(result.getResultCode()));
                    }
                }
            }
            return success;
        }

        @Override
        public void onEvent(int et, String ed) {
            if (et == 10002) {
                AppSession.connected = false;
                MsgListenerManager.getInstance().dispatch(MsgType.WANALLOFFLINE, null);
            } else if (et == 10003) {
                MsgListenerManager.getInstance().dispatch(MsgType.LANOFFLINE, ed);
            } else if (et == 10004) {
                Logger.info(TAG, "登录类型：" + ed);

                // A non-numeric ed is only logged. For example, ed "abc" dispatches nothing, while
                // "1" is parsed and passed to ClientType.valueOf.
                if (!AppUtils.isNumeric(ed)) {
                    Logger.info(TAG, "登录类型错误：无此登录类型。");
                } else {
                    int type = Integer.valueOf(ed);
                    MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.KICKOUT, ClientType.valueOf(type));
                }
            } else if (et != 10005) {
                Logger.info(TAG, "收到消息进程普通消息：" + et + "\t\tcontent:" + ed);
                MsgListenerManager.getInstance().notifyOther(MsgType.OTHER, et, ed);
            }
        }
    };
}
