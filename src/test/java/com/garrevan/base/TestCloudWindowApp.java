package com.garrevan.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.machtalk.service.CloudService;

import org.robolectric.Robolectric;

/**
 * Host's part under Robolectric (used in place of CloudWindowApp in tests): Android would hand the
 * bound CloudService's binder to ServiceClient; here the service is created and its binder given
 * to the bind before the app starts.
 */
public class TestCloudWindowApp extends CloudWindowApp {
    @Override
    public void onCreate() {
        CloudService service = Robolectric.setupService(CloudService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CloudService.class),
                service.onBind(new Intent(this, CloudService.class)));
        super.onCreate();
    }
}
