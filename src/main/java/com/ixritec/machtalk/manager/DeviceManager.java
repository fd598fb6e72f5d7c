/*
 * Read-only facade over the DeviceCache singleton, plus clear, which empties only the main device
 * list. getVirtualDevice looks only in the cached list, getDevice searches the main list and then
 * the cached one, and getDeviceList(type) matches on device name.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.bean.export.Device;

import java.util.ArrayList;

/**
 * 获取设备列表缓存数据
 */
public class DeviceManager {

    private static final String TAG = DeviceManager.class.getSimpleName();

    public ArrayList<Device> getDeviceList() {
        return DeviceCache.getInstance().getDevices();
    }

    public Device getVirtualDevice(String did) {
        return DeviceCache.getInstance().findCachedDevice(did);
    }

    public ArrayList<Device> getDeviceList(String type) {
        return DeviceCache.getInstance().getDevicesByName(type);
    }

    public Device getDevice(String did) {
        return DeviceCache.getInstance().findDevice(did);
    }

    public void clear() {
        DeviceCache.getInstance().clearDevices();
    }
}
