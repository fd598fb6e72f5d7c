/*
 * Static entry point that sets up the SDK. init stores the app's details in AppSession and builds
 * the storage directories in Config2. It also reads manifest metadata. Outside the ":CloudService"
 * process it then creates the managers, applies any saved server address, installs an OkHttp-based
 * HttpProxy and starts a ServiceClient that reports to the callback. Each getter creates its
 * manager on demand, with a warning, when init hasn't created it in this process. destroy stops
 * the service through the message manager and clears the message, request and device managers.
 * resetServer changes the Server settings and forwards the new host and port to a running service.
 */
package com.ixritec.machtalk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.OKHttpProcessor;
import com.ixritec.machtalk.http.RequestManager;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.manager.CloudApi;
import com.ixritec.machtalk.manager.DeviceManager;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.service.ServiceClient;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.Server;

import java.io.File;
import java.util.List;

public class MachtalkSDK {
    /**
     * The managers stay null until init runs in the app process, or until the matching getter
     * creates one.
     */
    private static MessageManager mMessageManager = null;
    private static RequestManager mRequestManager = null;
    private static DeviceManager mDeviceManager = null;
    private static CloudApi mMenuManager = null;


    /**
     * onFailed receives a JSON string with code and msg fields. init builds such a string itself
     * only when the context is null. Any other result depends on ServiceClient.init.
     */
    public interface IInitCallback {
        void onFailed(String error);
        void onSuccess();
    }

    public static void init(Context context, String appId, String appVer, IInitCallback callback) {
        // A null context is logged and fails the callback with code -1001. init then returns
        // without touching AppSession or Config2.
        if(context == null) {
            Logger.error("MachtalkSDK","context is null");
            if(callback != null)
                callback.onFailed("{\"code\":\"-1001\",\"msg\":\"SDK初始化失败\"}");
            return;
        }

        // appId is stored in AppSession.heartbeatInterval, under that field name, next to the
        // version and the context.
        AppSession.version = appVer;
        AppSession.heartbeatInterval = appId;
        AppSession.context = context;

        // Derived paths, e.g. with external storage at /sdcard: /sdcard/garrevan/cloudWindow/log and
        // /sdcard/garrevan/cloudWindow/cache.
        Config2.rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "garrevan";
        Config2.cloudWindowDir = Config2.rootDir + File.separator + "cloudWindow";
        Config2.logDir = Config2.cloudWindowDir + File.separator + "log";
        Config2.cacheDir = Config2.cloudWindowDir + File.separator + "cache";

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            // If the package lookup throws NameNotFoundException, the exception is printed and
            // applicationInfo stays null, so the metadata block is skipped.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(applicationInfo != null && applicationInfo.metaData != null) {
            // pushToken is null when the sendMsgPermission key is absent. The isForOutside flag
            // defaults to true when its key is missing.
            AppSession.pushToken = applicationInfo.metaData.getString("com.machtalk.sdk.sendMsgPermission");
            Logger.info("MachtalkSDk","broadcastPermission:" + AppSession.pushToken);
            Config2.sendMsgPermissionIsForOutside = applicationInfo.metaData.getBoolean("com.machtalk.sdk.sendMsgPermission.isForOutside",true);
            Logger.info("MachtalkSDk","broadcastPermission_isForOutside:" + Config2.sendMsgPermissionIsForOutside);

        }

        // Managers and the service connection are only set up outside the cloud service process
        if (!AppUtils.getProcessName(context, Process.myPid()).contains(":CloudService")) {
            mMessageManager = new MessageManager();
            mRequestManager = new RequestManager();
            mDeviceManager = new DeviceManager();
            mMenuManager = new CloudApi();

            // The addresses saved in "machtalk_sp_file" are used only when httpAddr is present.
            // loginAddr is split on ":" into host and port, so a value of "h:8000" gives host h
            // and port 8000.
            SharedPreferences sp = context.getSharedPreferences("machtalk_sp_file", Context.MODE_PRIVATE);
            String httpAddr = sp.getString("httpAddr",null);
            String hostAddr = sp.getString("loginAddr",null);
            if (null != httpAddr){
                String[] split = null;
                if (hostAddr != null && hostAddr.contains(":")){
                    split = hostAddr.split(":");
                }
                if (null != split){
                    // A port that isn't a number, or a value like "h:" whose split has no second
                    // part, throws. The error is logged and the saved server is not applied.
                    try{
                        com.ixritec.machtalk.util.Server.resetServer(httpAddr,split[0],Integer.parseInt(split[1]));
                    }catch (Exception e){
                        Logger.error("MachtalkSDK","init reset server error:"+e.getMessage());
                        e.printStackTrace();
                    }
                }else {
                    // If loginAddr is missing or has no colon, only the HTTP address is reset,
                    // with a null host and port 0.
                    com.ixritec.machtalk.util.Server.resetServer(httpAddr,null,0);
                }
            }

            HttpProxy.init(new OKHttpProcessor());
            ServiceClient service = new ServiceClient(context.getApplicationContext());
            // From this point the callback's outcome depends on ServiceClient.init. The client is
            // created on the application context, not on the context that was passed in.
            service.init(callback);
            AppSession.service = service;
        } else {
            // In the service process init reports success at once, without creating managers or a
            // service.
            if (callback != null)
                callback.onSuccess();
        }
    }


    public static MessageManager getMessageManager() {
        // If init has not created this manager, a warning is logged and a new one is created and
        // kept, so the getter never returns null. The other three getters work the same way.
        if(mMessageManager == null) {
            Logger.warn("未初始化示例平台sdk");
            mMessageManager = new MessageManager();
        }
        return mMessageManager;
    }

    public static RequestManager getRequestManager() {
        if(mRequestManager == null) {
            Logger.warn("未初始化示例平台sdk");
            mRequestManager = new RequestManager();
        }
        return mRequestManager;
    }


    public static CloudApi getMenuManager(){
        if(mMenuManager == null) {
            Logger.warn("未初始化示例平台sdk");
            mMenuManager = new CloudApi();
        }
        return mMenuManager;
    }

    public static DeviceManager getDeviceManager() {
        if(mDeviceManager == null) {
            Logger.warn("未初始化示例平台sdk");
            mDeviceManager = new DeviceManager();
        }

        return mDeviceManager;
    }

    public static User getCurrentUser() {
        // Returns whatever AppSession.user currently holds. Nothing in this class sets that field.
        return AppSession.user;
    }

    public static void destroy() {
        // stopService runs only when both a service and a message manager exist. mMenuManager is
        // left as it is.
        if(AppSession.service != null && mMessageManager != null) {
            mMessageManager.stopService();
            AppSession.service = null;
        }
        mMessageManager = null;
        mRequestManager = null;
        mDeviceManager = null;
        AppSession.context = null;
    }

    public static void resetServer(String httpAddr, String hostName, int port){
        // Server is updated first, and the new address is then sent to the running service as
        // "host:port". For example, ("h", 8000) sends "h:8000". If no service is running, only
        // Server changes.
        com.ixritec.machtalk.util.Server.resetServer(httpAddr, hostName, port);
        if (AppSession.service != null){
            AppSession.service.sendQuery(hostName + ":" + port);
        }


    }

    /**
     * Returns false for a null context or an unknown process name. It finds the name through
     * ActivityManager rather than through AppUtils, which init uses.
     */
    public static boolean isServerProgress(Context context) {
        boolean result = false;

        if(context != null) {
            String currentProcessName = getProcessName(context);
            if(currentProcessName != null) {
                result = currentProcessName.contains(":CloudService");
            }
        }

        return result;
    }

    public static boolean checkInit() {
        // Init counts as done only while AppSession.service is set. init sets it only in the app
        // process, and destroy clears it.
        if(AppSession.service == null) {
            Logger.warn("未初始化示例平台sdk");
            return false;
        }

        return true;
    }


    public static void enableLog(boolean bEnable) {
        Logger.setEnabled(bEnable);
    }

    public static void setLogPath(Context context, String logPath) {
        Logger.setLogPath(context, logPath);
    }


    /**
     * Finds the running process entry whose pid matches this process. Returns null when
     * ActivityManager or its process list is unavailable, or when no entry matches.
     */
    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

            if (processInfoList == null) {
                return null;
            }

            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.pid == Process.myPid()) {
                    return processInfo.processName;
                }
            }
        }

        return null;
    }
}
