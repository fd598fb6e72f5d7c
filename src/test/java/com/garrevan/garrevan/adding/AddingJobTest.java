package com.garrevan.garrevan.adding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.garrevan.base.TestCloudWindowApp;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.garrevan.helper.StorageHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.stubs.server.CloudStandIn;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The adding, BLE, IR and family jobs against the stand-in cloud on free loopback ports: the app
 * is pointed at it through its own settings, prepares its storage (and so its product catalog) as
 * the splash does and logs in as the login page does; screens are opened by the intents the app
 * sends, resolved through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCloudWindowApp.class)
public abstract class AddingJobTest {

    protected static final String PHONE = "13800000010";
    protected CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0, 0, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // the phone's Wi-Fi is on; it is on silent (the scanner only vibrates)
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(true);
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ServerEnvironment.setBaseUrl(cloud.apiBase());
        MachtalkSDK.resetServer(cloud.httpAddr(), "127.0.0.1", cloud.loginPort());
        cloud.addUser(PHONE, "pw");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Logs in as the login page does (which also prepares the storage) and waits for the device list. */
    protected void login(String phone, int devices) {
        StorageHelper.prepareStorage(ThirdPartyAppConfig.appCode, ThirdPartyAppConfig.appName);
        await(() -> AppSession.service.getLoginUser() != null, "cloud service bound");
        MachtalkSDK.getMessageManager().login(new User(phone, AppUtils.digestHex("pw", 32)), 10001);
        await(() -> AppGlobals.loginUser != null && MachtalkSDK.getMessageManager().isServerConnected()
                && DeviceManager2.getInstance().getDevices().size() == devices, "login and device list");
    }

    /** Starts the activity the manifest gives for the intent, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            return (T) Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen the activity started last. */
    protected <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        return open(intent);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull(v);
        v.performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (HTTP, device and service results are posted there) until done. */
    protected static void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
