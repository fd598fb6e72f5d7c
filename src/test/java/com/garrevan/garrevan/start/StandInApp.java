package com.garrevan.garrevan.start;

import android.content.Context;

import com.garrevan.base.TestCloudWindowApp;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.stubs.server.CloudStandIn;

import java.io.IOException;

/**
 * The app against the stand-in cloud: before the Application starts, its own settings ("httpAddr",
 * "loginAddr", "apiBaseUrl") are pointed at the stand-in, as a user switching the environment
 * would. The stand-in is started here on free ports, or, with -Dcloud.ports=http,login (the
 * start command), one already running is used.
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
        super.onCreate();
    }
}
