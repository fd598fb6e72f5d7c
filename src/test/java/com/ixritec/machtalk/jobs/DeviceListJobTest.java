/*
 * Checks that the device list fetched over HTTP holds only the devices bound to the user on the
 * server, with their group, and that the DeviceCache is filled from it.
 */
package com.ixritec.machtalk.jobs;

import static org.junit.Assert.assertEquals;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.manager.DeviceCache;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DeviceListJobTest extends CloudJobTest {

    @Test
    public void deviceListHoldsTheDevicesBoundOnTheServerWithTheirGroups() {
        String phone = "13800000002";
        cloud.addUser(phone, "pw");
        cloud.addDevice("dev-a", "socket", "Socket", "1111");
        cloud.addDevice("dev-b", "heater", "Heater", "2222");
        // Registered but not bound to this user, so it must not appear in the list.
        cloud.addDevice("dev-c", "socket", "Neighbour's socket", "3333");
        cloud.bind(phone, "dev-a");
        cloud.bind(phone, "dev-b");
        cloud.addGroup(phone, "Living room", "dev-b");
        loggedIn(phone, "pw");

        MachtalkSDK.getRequestManager().getDeviceList(new Reply<DeviceAndGroup>() { });
        DeviceAndGroup result = (DeviceAndGroup) next();
        List<String> dids = new ArrayList<>();
        for (Device d : result.getDevs()) {
            dids.add(d.getDid());
        }
        // Order follows the bind order on the server.
        assertEquals("[dev-a, dev-b]", dids.toString());
        assertEquals("Living room", result.getGroup().get(0).getName());
        assertEquals("[dev-b]", result.getGroup().get(0).getDids().toString());
        // The cache is filled as a side effect of the list request, with names taken from the
        // server.
        assertEquals("Heater", DeviceCache.getInstance().findDevice("dev-b").getName());
    }
}
