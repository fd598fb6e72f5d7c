package com.garrevan.garrevan.devices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.garrevan.helper.StorageHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.stubs.server.CloudStandIn;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The device jobs against the stand-in cloud on free loopback ports: the app (TestCloudWindowApp)
 * is pointed at it through its own settings, prepares its storage as the splash does and logs in
 * as LoginActivity does; the login's own path loads the device list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceJobTest {

    protected static final String PHONE = "13800000009";
    protected CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        cloud = CloudStandIn.start(0, 0, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(Looper.getMainLooper()).idle();
        ServerEnvironment.setBaseUrl(cloud.apiBase());
        MachtalkSDK.resetServer(cloud.httpAddr(), "127.0.0.1", cloud.loginPort());
        StorageHelper.prepareStorage(ThirdPartyAppConfig.appCode, ThirdPartyAppConfig.appName);
        cloud.addUser(PHONE, "pw");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Binds a demo-model device ("virm02") of the given name to the user. */
    protected void device(String did, String name) {
        cloud.addDevice(did, "virm02", name, "1111");
        cloud.bind(PHONE, did);
    }

    /** Logs in over the cloud as the login page does and waits for the device list it loads. */
    protected void login(int devices) {
        MachtalkSDK.getMessageManager().login(new User(PHONE, AppUtils.digestHex("pw", 32)), 10001);
        await(() -> UserSession.currentUser.getOpenId() != null
                && DeviceManager2.getInstance().getDevices().size() == devices, "login and device list");
    }

    /** Runs the main looper (HTTP and service results are posted there) until done. */
    protected static void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

}
