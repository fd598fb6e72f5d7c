/*
 * Runs the cloud-connection service that client processes bind to through Binder: it passes their
 * calls on to the ConnectionManager singleton and sends messages from its handler back to them.
 * onCreate moves the service to the foreground, passes a CloudMessageHandler to addHandler, loads
 * saved login data from a private SharedPreferences file into AppSession.user and Server, and
 * starts or resumes ConnectionManager. onBind also starts a Watcher and, on API 21 and above,
 * JobHandleService, and restores the stored credentials when no callback is registered. onDestroy
 * clears credentials, pauses the loop, kills the callback list and stops the job service.
 */
package com.ixritec.machtalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.socket.SocketClient;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.export.Constant;
import com.zlx.processmonitor.Watcher;

public class CloudService extends Service {

    private static final String logTag = CloudService.class.getSimpleName();

    /**
     * Used by this service and CloudInnerService, and, as text, as the notification channel id on
     * Android O and later.
     */
    private final static int NOTIFICATION_ID = -1001;

    /**
     * Holds the client callbacks; getBroadcastItem is only valid between beginBroadcast and
     * finishBroadcast, which broadcastToClients and restoreCredentials place around their reads.
     */
    private final RemoteCallbackList<ICloudCallback> callbacks = new RemoteCallbackList<ICloudCallback>();

    private CloudMessageHandler messageHandler = new CloudMessageHandler();

    /**
     * onCreate sets this right after calling loadPreferences, so the onStartCommand that follows a
     * fresh creation skips a second load; later start commands reload the preferences.
     */
    private boolean skipReload = false;


    private final ICloudService.Stub binder = new ICloudService.Stub() {

        @Override
        public void registerCallback(ICloudCallback cb) {

            // A null callback is ignored rather than registered.
            if (cb != null)
                callbacks.register(cb);
        }

        @Override
        public void unregisterCallback(ICloudCallback cb){

            if (cb != null){
                callbacks.unregister(cb);
            }
        }

        @Override
        public void login(User user, int type) {

            ConnectionManager.getInstance().login(user, type);
        }

        @Override
        public void connect(String deviceId, String devicePassword, int isTemporary) {

            ConnectionManager.getInstance().addConnectRequest(deviceId, devicePassword, isTemporary, false);
        }

        @Override
        public int queryState(String deviceId) {

            // Returns 0 for an unknown or unauthenticated connection, 1 for an authenticated
            // unencrypted one and 2 for an authenticated encrypted one.
            Connection conn = ConnectionManager.getInstance().findConnection(deviceId);
            if(conn != null && conn.isAuthenticated()) {
                if(conn.isEncrypted())
                    return 2;
                else
                    return 1;
            }
            return 0;
        }

        @Override
        public boolean isConnected() {

            return ConnectionManager.getInstance().isLoginInProgress();
        }

        @Override
        public boolean isLoggedIn() {

            return ConnectionManager.getInstance().isLoggedIn();
        }

        @Override
        public void disconnect() {

            // Clears the ConnectionManager credentials and empties the static deviceKeys map.
            ConnectionManager.getInstance().clearCredentials();
            ConnectionManager.deviceKeys.clear();
        }

        @Override
        public void logout() {

            // The job service is stopped only on API 21 and above, where onBind started it;
            // System.exit(0) then ends this process, so bound clients see the binder die.
            if(Build.VERSION.SDK_INT > 20) {
                CloudService.this.stopService(new Intent(CloudService.this, JobHandleService.class));
            }
            disconnect();
            System.exit(0);
        }

        @Override
        public void reconnect() {

            ConnectionManager.getInstance().requestLogout();
        }

        @Override
        public void startService() {

            ConnectionManager.getInstance().enterBackground();
        }

        @Override
        public void stopService() {

            ConnectionManager.getInstance().enterForeground();
        }

        @Override
        public void setDebugMode(boolean isDebug) {

            ConnectionManager.getInstance().setBackground(isDebug);
        }

        @Override
        public void setCredentials(String username, String password) {
        }

        @Override
        public void removeDevice(String DeviceId) throws RemoteException {

            SocketClient.getInstance().sendRaw(DeviceId);
        }

        @Override
        public User getUser() {

            return AppSession.user;
        }

        @Override
        public boolean isOnline() {

            return ConnectionManager.getInstance().checkUnsubscribed();
        }

        @Override
        public void updateDevice(String DeviceId, String userName) {

            ConnectionManager.deviceKeys.put(DeviceId, userName + userName);
        }

        @Override
        public void deleteDevice(String DeviceId) {

            ConnectionManager.deviceKeys.remove(DeviceId);
        }

        @Override
        public void subscribe(String address) {

            String customerId = address;
            AppSession.user.setPassword(customerId);
            SharedPreferences sharedPrefs = AppSession.context.getSharedPreferences(
                    "machtalk_sp_service_file", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("userPassword", customerId);
            editor.commit();

        }

        @Override
        public void unsubscribe(String address) throws RemoteException {

            SharedPreferences sharedPrefs = AppSession.context.getSharedPreferences(
                    "machtalk_sp_service_file", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Stored as host:port text, which loadPreferences splits into Server.loginAddr and
            // Server.loginPort the next time it runs.
            editor.putString("loginAddr", address);
            editor.commit();
        }
    };


    @Override
    public IBinder onBind(Intent arg0) {

        Logger.info(logTag, "service binded...");
        try {
            // Only PackageManager.NameNotFoundException from the Watcher is caught; it is printed
            // and binding goes on.
            final Watcher watcher = new Watcher(this);
            watcher.watch();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(Build.VERSION.SDK_INT > 20) {
            startService(new Intent(this, JobHandleService.class));
        }

        // Fills AppSession.user from the saved file only when no client callback is registered
        // yet, and does so before the binder is handed out.
        restoreCredentials();

        return binder;
    }

    //================================Public override method=============================

    @Override
    public void onCreate() {

        super.onCreate();
        Logger.info(logTag, "Service create...");

        // Comes first because on Android O and later JobHandleService starts this service with
        // startForegroundService, which requires startForeground to be called soon after.
        promoteToForeground();
        messageHandler.addHandler(messageHandler);
        skipReload = true;
        loadPreferences();

        // When the ConnectionManager is not alive, the singleton is released and a new instance is
        // started; a live one only has resumeLoop called.
        if (!ConnectionManager.getInstance().isAlive()) {
            ConnectionManager.releaseInstance();
            ConnectionManager.getInstance().start();
            Logger.info(logTag, "Start message manager thread.");
        } else {
            Logger.info(logTag, "Restart message manager thread.");
            ConnectionManager.getInstance().resumeLoop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(logTag, "Received start did " + startId + ": " + intent + ",flags:" + flags);

        if (!skipReload) {
            loadPreferences();
        }
        skipReload = false;
        // START_STICKY asks the system to recreate the service after it is killed; recreation runs
        // onCreate, which loads the preferences again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.info(logTag, "================Service destroyed==================");
        super.onDestroy();
        // Credentials are cleared before the loop is paused, and callbacks.kill unregisters every
        // client so later broadcasts reach no one.
        stopForeground(true);
        ConnectionManager.getInstance().clearCredentials();
        ConnectionManager.getInstance().pauseLoop();
        callbacks.kill();
        messageHandler.removeHandler(messageHandler);
        if(Build.VERSION.SDK_INT > 20) {
            stopService(new Intent(this, JobHandleService.class));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Logger.d(logTag, "~MEMORY LOW~");
        System.gc();
    }



    //=================================private method=============================

    private void broadcastToClients(Message msg) {

        // n is the number of callbacks in this pass; with none, message 10004 is turned into a
        // system broadcast carrying msg.obj as a String extra, and every other message is dropped.
        int n = callbacks.beginBroadcast();
        Logger.info(logTag, "sendMsgToMain n:" + n);

        if (n == 0) {
            if (msg.what == 10004) {
                Intent msgIntent = new Intent();
                msgIntent.setAction("com.machtalk.sdk.msgKickout");
                msgIntent.putExtra("msgKickoutFrom", (String) msg.obj);
                sendBroadcast(msgIntent);
            }
            return;
        }

        for (int i = 0; i < n; ++i) {
            try {
                // 10001 sends the whole Message, 10000 sends msg.obj as a string and is skipped
                // when null, and any other code goes through onEvent with msg.obj cast to String,
                // so a non-String obj throws ClassCastException and is only logged below.
                if (msg.what == 10001) {
                    callbacks.getBroadcastItem(i).onMessage(msg);
                } else if (msg.what == 10000) {
                    if (msg.obj == null) {
                        Logger.d(logTag, "消息体为空，中止向UI进程发送");
                    } else {
                        callbacks.getBroadcastItem(i).onStringMessage((String) msg.obj);
                    }
                } else {
                    callbacks.getBroadcastItem(i).onEvent(msg.what, (String) msg.obj);
                }
            } catch (Exception e) {
                Logger.info(logTag, "sendMsgToMain Exception:" + e.getMessage());
                e.printStackTrace();

                // A DeadObjectException means the client process is gone, so its callback is
                // unregistered; when that leaves no callbacks on API 17 and above, enterBackground
                // is called. Any other exception is logged and the loop moves on to the next
                // client.
                if (e instanceof DeadObjectException) {
                    Logger.info(logTag, "DeadObjectException" + callbacks.getBroadcastItem(i));
                    callbacks.unregister(callbacks.getBroadcastItem(i));
                    if (Build.VERSION.SDK_INT > 16) {
                        if (callbacks.getRegisteredCallbackCount() == 0) {
                            Logger.info(logTag, "CallbackDied runInBackGroud");
                            ConnectionManager.getInstance().enterBackground();
                            continue;
                        }
                        continue;
                    }
                    continue;
                }
            }
        }
        callbacks.finishBroadcast();
    }

    private void restoreCredentials() {

        // beginBroadcast is used here only to count callbacks, and the pass is closed on both
        // branches.
        if (callbacks.beginBroadcast() == 0) {
            SharedPreferences sharedPrefs = getSharedPreferences(
                    "machtalk_sp_service_file", MODE_PRIVATE);

            // This key goes into setLoginName here, while loadPreferences puts the same key into
            // setUsername.
            String userName = sharedPrefs.getString("username", null);
            String password = sharedPrefs.getString("userPassword", null);

            AppSession.user.setLoginName(userName);
            AppSession.user.setPassword(password);
        }
        callbacks.finishBroadcast();
    }

    private void loadPreferences() {

        //IPC服务私有化的preferences
        SharedPreferences sharedPrefs = getSharedPreferences(
                "machtalk_sp_service_file", MODE_PRIVATE);

        String userName = sharedPrefs.getString("username", null);
        String password = sharedPrefs.getString("userPassword", null);
        // A missing userType falls back to 1 before USER_LOGIN_TYPE.valueOf converts it.
        int type = sharedPrefs.getInt("userType", 1);
        AppSession.user.setUsername(userName);
        AppSession.user.setType(Constant.USER_LOGIN_TYPE.valueOf(type));
        // autoLogin defaults to true; when it is false, the saved password is wiped both in memory
        // and in the file, so later loads find it empty.
        if (sharedPrefs.getBoolean("autoLogin", true)) {
            AppSession.user.setPassword(password);
        } else {
            AppSession.user.setPassword("");
            sharedPrefs.edit().putString("userPassword", "").apply();
        }

        String address = sharedPrefs.getString("loginAddr", null);
        // An address such as "host:8000" sets loginAddr to host and loginPort to 8000; a value
        // without a colon leaves Server unchanged, and a non-numeric port makes parseInt throw
        // NumberFormatException.
        if (address != null && address.contains(":")) {
            Server.loginAddr = address.split(":")[0];
            Server.loginPort = Integer.parseInt(address.split(":")[1]);
        }

    }

    private void promoteToForeground() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger.d(logTag, "startForeground notificationManager null");
            return;
        }
        Notification.Builder builder;

        Notification notification = null;
        // Android O and later needs a channel before the notification can be built; the
        // notification built here has no content set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //把自己提权至前台服务
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), "设备服务", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(this, String.valueOf(NOTIFICATION_ID));
            notification = builder.build();
        } else {
            //把自己提权至前台服务
            notification = new Notification();
        }

        // On API 18 and above, CloudInnerService is started as well, and it calls startForeground
        // with the same id before stopping itself.
        if (Build.VERSION.SDK_INT < 18) { //android 4.3以下系统直接设置通知
            startForeground(NOTIFICATION_ID, notification);

        } else { // android 4.3及以上版本使用内部 Service
            startService(new Intent(this, CloudInnerService.class));
            startForeground(NOTIFICATION_ID, notification); // 升级为前台服务
        }
    }

    //========================inner class===========================

    public static class CloudInnerService extends Service {

        @Override
        public void onCreate() {
            Log.d(logTag, "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            Logger.e(logTag, "InnerService -> onStartCommand");
            // Without a NotificationManager the foreground step is skipped, but the service still
            // stops itself below.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Logger.d("GrayInnerService", "onStartCommand notificationManager null");

            } else {
                Notification.Builder builder;
                Notification notification = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    //把自己提权至前台服务
                    NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), "设备服务", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(notificationChannel);
                    builder = new Notification.Builder(this, String.valueOf(NOTIFICATION_ID));
                    notification = builder.build();
                } else {
                    //把自己提权至前台服务
                    notification = new Notification();
                }

                startForeground(NOTIFICATION_ID, notification); // 升级为前台服务
            }
            // Uses the outer service's notification id, then stops itself
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Binding always throws, so this class is usable only through startService, as
            // promoteToForeground does.
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onDestroy() {
            Logger.e(logTag, "InnerService -> onDestroy");
            super.onDestroy();
        }
    }

    class CloudMessageHandler extends BroadcastHandler {

        /**
         * Every message dispatched to this handler goes straight to broadcastToClients on the
         * thread that dispatches it.
         */
        @Override
        public void dispatchMessage(Message msg) {

            broadcastToClients(msg);
        }
    }
}
