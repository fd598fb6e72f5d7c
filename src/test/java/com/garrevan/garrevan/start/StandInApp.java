package com.garrevan.garrevan.start;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.garrevan.base.TestCloudWindowApp;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.stubs.server.CloudStandIn;

import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.BroadcastReceiverData;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * The app against the stand-in cloud: before the Application starts, its own settings ("httpAddr",
 * "loginAddr", "apiBaseUrl", the weather host) are pointed at the stand-in, as a user switching the environment
 * would. The stand-in is started here on free ports, or, with -Dcloud.ports=http,login (the
 * start command), one already running is used. Android delivers broadcasts to the receivers the
 * manifest declares; here they are registered with their declared actions.
 */
public class StandInApp extends TestCloudWindowApp {

    public static CloudStandIn cloud;

    @Override
    public void onCreate() {
        String ports = System.getProperty("cloud.ports");
        int httpPort;
        int loginPort;
        if (ports != null) {
            httpPort = Integer.parseInt(ports.split(",")[0]);
            loginPort = Integer.parseInt(ports.split(",")[1]);
        } else {
            try {
                cloud = CloudStandIn.start(0, 0, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            httpPort = cloud.httpPort();
            loginPort = cloud.loginPort();
        }
        getSharedPreferences("machtalk_sp_file", Context.MODE_PRIVATE).edit()
                .putString("httpAddr", "http://127.0.0.1:" + httpPort)
                .putString("loginAddr", "127.0.0.1:" + loginPort).commit();
        getSharedPreferences(ServerEnvironment.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ServerEnvironment.KEY_API_BASE_URL, "http://127.0.0.1:" + httpPort + "/api").commit();
        ThirdPartyAppConfig.weatherHost = "http://127.0.0.1:" + httpPort + "/weather";
        ThirdPartyAppConfig.callbackUrl = "stand-in"; // the weather service's app code: the stand-in takes any
        super.onCreate();
        for (BroadcastReceiverData data : new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null)
                .getBroadcastReceivers()) {
            IntentFilter filter = new IntentFilter();
            data.getActions().forEach(filter::addAction);
            Class<? extends BroadcastReceiver> type = ReflectionHelpers.loadClass(getClassLoader(), data.getName())
                    .asSubclass(BroadcastReceiver.class);
            registerReceiver(ReflectionHelpers.callConstructor(type), filter);
        }
    }
}
