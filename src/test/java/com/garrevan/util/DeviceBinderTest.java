/*
 * Checks that the device binder reports failure when nothing answers where it sends. The test
 * points the binder's static address, port and timeout at a local UDP port no one holds, then
 * starts a bind. It waits on a latch that either listener callback releases, and the fields those
 * callbacks set tell which outcome came.
 */
package com.garrevan.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The binder gives up when no device answers (the settings reaching a device: the adding job tests). */
@RunWith(RobolectricTestRunner.class)
public class DeviceBinderTest {

    private final CountDownLatch done = new CountDownLatch(1);
    private BindResult found;
    private boolean failed;

    /**
     * Both callbacks release the same latch, so the wait ends on either outcome, and found or
     * failed records which one it was.
     */
    private final BindListener listener = new BindListener() {
        @Override
        public void onDeviceFound(BindResult bindResult) {
            found = bindResult;
            done.countDown();
        }

        @Override
        public void onFailed() {
            failed = true;
            done.countDown();
        }
    };

    @Test
    public void failsWhenNoDeviceAnswers() throws Exception {
        // Opening a socket and closing it at once gives a port the system just handed out and
        // nothing now listens on.
        DatagramSocket unused = new DatagramSocket();
        int silentPort = unused.getLocalPort();
        unused.close();
        DeviceBinder.address = "127.0.0.1";
        DeviceBinder.port = silentPort;
        DeviceBinder.timeout = 1500;
        try {
            new DeviceBinder(RuntimeEnvironment.getApplication(), 2, listener).bind("noScan", "home-wifi", "secret");
            // Ten seconds leaves room over the 1500 ms timeout; false here means neither callback
            // came.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            // The timeout is static, so it is put back even when the bind or the wait throws.
            DeviceBinder.timeout = 60 * 1000;
        }
        assertTrue(failed);
        assertNull(found);
    }
}
