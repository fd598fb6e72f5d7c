/*
 * Pairs a device list with a group list in one object; both fields have getters only.
 */
package com.ixritec.machtalk.bean.export;

import java.util.List;

/**
 * The user's devices and device groups.
 */
public class DeviceAndGroup {

    private List<Device> devs;

    private List<Group> group;

    public List<Device> getDevs() {
        return devs;
    }

    public List<Group> getGroup() {
        return group;
    }
}
