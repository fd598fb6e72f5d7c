/*
 * Checks start-up wiring through the app itself: the Robolectric application must be a
 * CloudWindowApp held in AppSession.context, and a message sent through MsgListenerManager must
 * reach a HandlerRegistry callback on the main looper.
 */
package com.garrevan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrevan.base.core.HandlerRegistry;
import com.ixritec.machtalk.manager.MsgListenerManager;
import com.ixritec.machtalk.util.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The Application named in the manifest starts the SDK and registers the app's SDK event listener. */
@RunWith(RobolectricTestRunner.class)
public class CloudWindowAppTest {

    @Test
    public void appStartsSdkAndRegistersEventListener() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CloudWindowApp);
        assertSame(app, AppSession.context);

        final List<Object> received = new ArrayList<Object>();
        // The callback records only what == 2011 yet returns true for every message, so other
        // messages are consumed but never counted.
        HandlerRegistry registry = new HandlerRegistry(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 2011) {
                    received.add(msg.obj);
                }
                return true;
            }
        });
        registry.addSelf(registry);
        MsgListenerManager.getInstance().notifyOther(MsgListenerManager.MsgType.OTHER, 2011, "Desk lamp");
        // Runs the messages queued on the main looper so the one sent by notifyOther reaches the
        // callback before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered before the asserts so the registry stops receiving once this test is done
        // with it.
        registry.removeSelf(registry);

        assertEquals(1, received.size());
        assertEquals("Desk lamp", received.get(0));
    }
}
