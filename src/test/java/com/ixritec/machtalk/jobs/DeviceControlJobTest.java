/*
 * Binds one device, logs in and fetches the device list, then operates the device over the message
 * connection. It checks that the server stored the new value and that the device's post came back
 * to the listener.
 */
package com.ixritec.machtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;

import org.junit.Test;

public class DeviceControlJobTest extends CloudJobTest {

    @Test
    public void commandChangesTheValueOnTheServerAndThePostComesBack() {
        String phone = "13800000003";
        cloud.addUser(phone, "pw");
        cloud.addDevice("dev-a", "socket", "Socket", "1111");
        cloud.bind(phone, "dev-a");
        loggedIn(phone, "pw");
        MachtalkSDK.getRequestManager().getDeviceList(new Reply<DeviceAndGroup>() { });
        // The list reply is awaited and dropped; the command is sent only after it.
        next();

        MachtalkSDK.getMessageManager().operateDevice("dev-a", "1", "1");
        await(() -> events.stream().anyMatch(e -> e.startsWith("post dev-a")), "post");
        // The server-side attribute "1" now holds the value sent.
        assertEquals("1", cloud.value("dev-a", "1"));
        String post = events.stream().filter(e -> e.startsWith("post")).findFirst().get();
        // The post must carry the changed attribute and a code of "0".
        assertTrue(post, post.contains("\"as\":{\"1\":\"1\"}") && post.contains("\"code\":\"0\""));
    }
}
