package com.garrevan.garrevan.scene;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.TestCloudWindowApp;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The scene screens under the app's own Application, against the stand-in cloud on free loopback
 * ports: the SDK is pointed at it (MachtalkSDK.resetServer) and logs in over TCP as LoginActivity
 * does; the app's listener then loads the device list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCloudWindowApp.class)
public abstract class SceneTest {

    protected static final String PHONE = "13800000011";
    protected CloudStandIn cloud;
    protected Application app;

    @Before
    public void logIn() throws Exception {
        cloud = CloudStandIn.start(0, 0, 0);
        cloud.addUser(PHONE, "pw");
        cloud.addDevice("heater1", "heater", "Heater", "1234");
        cloud.bind(PHONE, "heater1");
        app = RuntimeEnvironment.getApplication();
        await(() -> AppSession.service != null && AppSession.service.getLoginUser() != null, "service bound");
        MachtalkSDK.resetServer(cloud.httpAddr(), "127.0.0.1", cloud.loginPort());
        MachtalkSDK.getMessageManager().login(new User(PHONE, AppUtils.digestHex("pw", 32)), 10001);
        await(() -> MachtalkSDK.getMessageManager().isServerConnected(), "login");
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Starts the screen the intent names (by its action through the manifest, or its class), as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(name), new Intent(intent)).setup().get();
        idle();
        return activity;
    }

    /** The next screen the app started. */
    protected <T extends Activity> T next() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            fail("no screen started");
        }
        return start(intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (HTTP and service results are posted there) until done. */
    protected static void await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 30000;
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

    /** The texts of one view of each row of the list. */
    protected static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return out;
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Picks the item of the menu dialog shown last. */
    protected static void pick(int listId, int position) {
        ListView list = (ListView) dialog().findViewById(listId);
        shadowOf(list).performItemClick(position);
        idle();
    }
}
