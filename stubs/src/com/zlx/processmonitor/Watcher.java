/*
 * Stand-in for the process monitor com.zlx.processmonitor.Watcher, which Maven Central does not serve:
 * keeps a service running beyond its bindings by starting it. The service must be declared in the
 * app's manifest (else PackageManager.NameNotFoundException).
 */
package com.zlx.processmonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Watcher {
    private final Context context;
    private final ComponentName service;

    /** context: the service to keep running. */
    public Watcher(Context context) throws PackageManager.NameNotFoundException {
        this.context = context;
        this.service = new ComponentName(context, context.getClass());
        context.getPackageManager().getServiceInfo(service, 0);
    }

    /** Starts the service, so it keeps running when the last client unbinds. */
    public void watch() {
        context.startService(new Intent().setComponent(service));
    }
}
