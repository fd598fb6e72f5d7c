package com.ixritec.machtalk.jobs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garrevan.stubs.server.CloudStandIn;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.service.CloudService;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.MsgListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The SDK's jobs against the stand-in cloud, started on free loopback ports. The SDK is pointed at
 * it through its own preferences ("httpAddr", "loginAddr"); the test does Android's part of
 * binding CloudService. The SDK runs as a library here, under a plain Application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public abstract class CloudJobTest {

    protected CloudStandIn cloud;
    protected Application app;
    private ServiceController<CloudService> service;

    /** What the SDK tells its listeners: "login code" and "post did json". */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    protected final MsgListener listener = new MsgListener() {
        @Override
        public void onLogin(int code, boolean success, String description) {
            events.add("login " + code + " " + description);
        }

        @Override
        public void onPost(String from, String message) {
            events.add("post " + from + " " + message);
        }
    };

    @Before
    public void startCloud() throws Exception {
        cloud = CloudStandIn.start(0, 0, 0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("machtalk_sp_file", Context.MODE_PRIVATE).edit()
                .putString("httpAddr", cloud.httpAddr())
                .putString("loginAddr", "127.0.0.1:" + cloud.loginPort())
                .commit();
        service = Robolectric.buildService(CloudService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class),
                service.get().onBind(new Intent(app, CloudService.class)));
    }

    @After
    public void stopCloud() {
        MachtalkSDK.getMessageManager().removeListener(listener);
        service.destroy();
        MachtalkSDK.destroy();
        ConnectionManager.releaseInstance();
        DeviceCache.getInstance().clearDevices();
        HttpProxy.instance().clearList();
        AppSession.user = new User();
        AppSession.connected = false;
        cloud.stop();
    }

    /** MachtalkSDK.init, as the app starts it; returns once the service is bound. */
    protected void initSdk(MachtalkSDK.IInitCallback callback) {
        MachtalkSDK.init(app, "1", "3141", callback);
        MachtalkSDK.getMessageManager().addListener(listener);
        await(() -> AppSession.service.getLoginUser() != null, "service bound");
    }

    /** Logs in over TCP with the password's hash, as LoginActivity does; waits for the listener. */
    protected void login(String loginName, String password) {
        int before = events.size();
        MachtalkSDK.getMessageManager().login(new User(loginName, AppUtils.digestHex(password, 32)), 10001);
        await(() -> events.size() > before && events.get(events.size() - 1).startsWith("login"), "login result");
    }

    /** A registered user with the SDK initialised and logged in. */
    protected void loggedIn(String loginName, String password) {
        initSdk(null);
        login(loginName, password);
        assertTrue(events.toString(), events.contains("login 1007 "));
    }

    /** HTTP results: the success value or the failure body, in order. */
    protected final List<Object> replies = new CopyOnWriteArrayList<>();

    protected Object next() {
        await(() -> !replies.isEmpty(), "http reply");
        return replies.remove(0);
    }

    /** Records into replies. */
    protected abstract class Reply<T> extends HttpCallback<T> {
        @Override
        public void onSuccess(T result) {
            replies.add(result);
        }

        @Override
        public void onFailed(String error) {
            replies.add(error);
        }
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
