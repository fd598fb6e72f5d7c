package com.garrevan.garrevan.standin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.garrevan.base.TestCloudWindowApp;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.stubs.server.CloudStandIn;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.socket.ConnectionManager;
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

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Screens against the stand-in cloud on free loopback ports: the app (its Application, with the
 * host's part of binding CloudService) is pointed at it through its own settings, and a user logs in
 * the way the login page does it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCloudWindowApp.class)
public abstract class CloudScreenTest {

    protected static final String USER = "13800000012";
    protected static final String PASSWORD = "secret12";

    protected CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deleteAll(new File(Constant.rootUrl)); // a fresh install: no files from an earlier test
        cloud = CloudStandIn.start(0, 0, 0);
        MachtalkSDK.resetServer(cloud.httpAddr(), "127.0.0.1", cloud.loginPort());
        ServerEnvironment.setBaseUrl(cloud.apiBase());
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    /** The process ends with the test: the SDK's and the session's statics go with it. */
    @After
    public void stopCloud() {
        MachtalkSDK.destroy();
        ConnectionManager.releaseInstance();
        DeviceCache.getInstance().clearDevices();
        HttpProxy.instance().clearList();
        AppSession.user = new User();
        AppSession.connected = false;
        UserSession.currentUser = AppSession.user;
        AppGlobals.loginUser = new com.garrevan.base.domain.User();
        cloud.stop();
    }

    /** The user logs in (as LoginHelper does), registered first if new; the app's listener takes the session. */
    protected void logIn() {
        if (cloud.uid(USER) == null) {
            cloud.addUser(USER, PASSWORD);
        }
        await(() -> AppSession.service != null && AppSession.service.getLoginUser() != null, "service bound");
        MachtalkSDK.getMessageManager().login(new User(USER, AppUtils.digestHex(PASSWORD, 32)), 10001);
        await(UserSession::hasPassword, "login");
    }

    /** The activity Android starts for the intent: resolved through the manifest, then created. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        try {
            Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the screen started, launched. */
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return launch(intent);
    }

    /** Runs the main looper (HTTP and SDK results are posted there) until done. */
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
        shadowOf(Looper.getMainLooper()).idle();
    }
}
