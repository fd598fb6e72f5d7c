package com.garrevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrevan.stubs.device.WifiConfigDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceBinderTest {

    private final CountDownLatch done = new CountDownLatch(1);
    private BindResult found;
    private boolean failed;
    private WifiConfigDevice device;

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

    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void sendsWifiSettingsToTheDeviceAndReturnsItsAnswer() throws Exception {
        device = new WifiConfigDevice(0, "a1b2c3d4e5f6", "100", "654321", "AA:BB:CC:DD:EE:FF").start();
        DeviceBinder.address = "127.0.0.1";
        DeviceBinder.port = device.getPort();

        new DeviceBinder(RuntimeEnvironment.getApplication(), 1, listener).bind("noScan", "home-wifi", "secret");

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("home-wifi", device.getSsid());
        assertEquals("secret", device.getPassword());
        assertEquals("a1b2c3d4e5f6", found.getDeviceId());
        assertEquals("100", found.getDeviceType());
        assertEquals("654321", found.getPin());
        assertEquals("AA:BB:CC:DD:EE:FF", found.getMac());
    }

    @Test
    public void failsWhenNoDeviceAnswers() throws Exception {
        DatagramSocket unused = new DatagramSocket();
        int silentPort = unused.getLocalPort();
        unused.close();
        DeviceBinder.address = "127.0.0.1";
        DeviceBinder.port = silentPort;
        DeviceBinder.timeout = 1500;
        try {
            new DeviceBinder(RuntimeEnvironment.getApplication(), 2, listener).bind("noScan", "home-wifi", "secret");
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            DeviceBinder.timeout = 60 * 1000;
        }
        assertTrue(failed);
        assertNull(found);
    }
}
