package com.garrevan.garrevan.devices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.garrevan.helper.StorageHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.start.StandInApp;
import com.garrevan.stubs.server.CloudStandIn;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The device jobs against the stand-in cloud on free loopback ports: the app (StandInApp) is
 * pointed at it through its own settings, prepares its storage as the splash does and logs in
 * as LoginActivity does; the login's own path loads the device list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w360dp-h2400dp")
public abstract class DeviceJobTest {

    protected static final String PHONE = "13800000009";
    protected CloudStandIn cloud;

    @Before
    public void startCloud() {
        cloud = StandInApp.cloud;
        shadowOf(Looper.getMainLooper()).idle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        cloud.addUser(PHONE, "pw");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Binds a demo-model device ("socket") of the given name to the user. */
    protected void device(String did, String name) {
        cloud.addDevice(did, "socket", name, "1111");
        cloud.bind(PHONE, did);
    }

    /**
     * Prepares the storage as the splash does (which also fetches the app's version and catalog),
     * logs in over the cloud as the login page does and waits for the device list it loads.
     */
    protected void login(int devices) {
        StorageHelper.prepareStorage(ThirdPartyAppConfig.appCode, ThirdPartyAppConfig.appName);
        MachtalkSDK.getMessageManager().login(new User(PHONE, AppUtils.digestHex("pw", 32)), 10001);
        await(() -> UserSession.currentUser.getOpenId() != null
                && DeviceManager2.getInstance().getDevices().size() == devices, "login and device list");
    }

    /** The dialog shown last. */
    protected static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a row of the list dialog shown last. */
    protected static void pick(int row) {
        ListView list = dialog().findViewById(com.garrevan.base.R.id.dialog_listview);
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the confirm button of the dialog shown last. */
    protected static void confirm() {
        dialog().findViewById(com.garrevan.base.R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (HTTP and service results are posted there) until done. */
    protected static void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 30000;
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
