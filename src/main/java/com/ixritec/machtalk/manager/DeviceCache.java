/*
 * Keeps the in-memory device list for the session, plus a separate list of cached devices that
 * lookups fall back to. The main list is guarded by synchronizing on the list object itself, while
 * the cached list is read and written without locking. updateDevices reconciles the main list
 * against a fresh server list: it syncs online flags, drops devices that vanished and tells
 * AppSession.service about removals and additions. The message layer then reads and mutates the
 * Device objects found here. getDevices hands out a shallow copy, so callers can iterate while the
 * cache changes, but the Device objects themselves are shared.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.util.AppSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 设备缓存
 */
public class DeviceCache {
    private static final String TAG = DeviceCache.class.getSimpleName();
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * cache to other threads.
     */
    private static volatile DeviceCache instance = null;

    public static DeviceCache getInstance() {
        if (instance == null) { // 一次判断，提高性能
            synchronized (DeviceCache.class) {
                if (instance == null) { // 二次判断，保证单例
                    instance = new DeviceCache();
                }
            }
        }
        return instance;
    }

    private DeviceCache() {
    }

    /**
     * Lock object for all main-list access; setDevices replaces it wholesale.
     */
    private ArrayList<Device> devices = new ArrayList<Device>();
    /**
     * Fallback list consulted by findDevice and findCachedDevice; no lock is taken on it.
     */
    private ArrayList<Device> cachedDevices = new ArrayList<Device>();

    /**
     * Builds a new Device carrying only the listed identity, display and ordering fields; online,
     * LAN and status values are not copied.
     */
    private Device copyDevice(Device refDevice) {
        Device device = new Device();
        device.setDid(refDevice.getDid());
        device.setName(refDevice.getName());
        device.setFirm(refDevice.getFirm());
        device.setProduct(refDevice.getProduct());
        device.setModel(refDevice.getModel());
        device.setModelId(refDevice.getModelId());
        device.setFirstShow(refDevice.isFirstShow());
        device.setDefault(refDevice.isDefault());
        device.setPid(refDevice.getPid());
        device.setResVer(refDevice.getResVer());
        device.setOrder(refDevice.getOrder());
        device.setLanPin(refDevice.getLanPin());
        return device;
    }

    public void addCachedDevice(Device device) {
        cachedDevices.add(device);
    }

    public void clearCachedDevices() {
        cachedDevices.clear();
    }

    /**
     * Exact, case-sensitive match on did; returns the first hit or null.
     */
    public Device findCachedDevice(String did) {
        for (Device device : cachedDevices) {
            if (device.getDid().equals(did)) {
                return device;
            }
        }
        return null;
    }

    /**
     * 移除某个设备
     *
     * @param did 设备id
     */
    public void removeDevice(String did) {
        if (did == null)
            return;
        synchronized (devices) {
            boolean removeSubDevices = false;
            // Stops at the first device with this did; the break right after remove keeps the loop
            // from continuing over a list it just modified.
            for (Device device : devices) {
                if (device.getDid().equals(did)) {
                    removeSubDevices = device.isGateway();
                    devices.remove(device);
                    break;
                }
            }
            // Removing a gateway also removes every sub-device whose pid equals its did. These are
            // collected first and then removed in one call.
            if (removeSubDevices) {
                List<Device> toBeRemove = new ArrayList<Device>();
                for (Device dev : devices) {
                    if (dev.isSubDevice() && dev.getPid().equals(did)) {
                        toBeRemove.add(dev);
                    }
                }
                devices.removeAll(toBeRemove);
            }
        }
    }

    /**
     * 清空设备列表
     */
    public void clearDevices() {
        synchronized (devices) {
            devices.clear();
        }
    }

    public void setDevices(ArrayList<Device> devices) {
        synchronized (this.devices) {
            this.devices = devices;
        }
    }


    public ArrayList<Device> getDevices() {
        synchronized (devices) {
            // Shallow copy: the list is new, but the Device objects are the cached ones.
            return (ArrayList<Device>) devices.clone();
        }
    }

    public ArrayList<Device> getDevicesByName(String name) {
        ArrayList<Device> deviceArrayList = new ArrayList<Device>();
        synchronized (devices) {
            Iterator iterator = devices.iterator();
            while (iterator.hasNext()) {
                Device d = (Device) iterator.next();
                // Exact, case-sensitive name match; returns an empty list when nothing matches.
                if (d.getName().equals(name)) {
                    deviceArrayList.add(d);
                }
            }
        }
        return deviceArrayList;
    }

    /**
     * 设备列表是否是空的
     *
     * @return
     */
    public boolean isEmpty() {
        synchronized (devices) {
            return devices.size() == 0;
        }
    }

    public Device findDevice(String did) {
        if (did == null)
            return null;
        Device device = null;
        synchronized (devices) {
            for (Device dev : devices) {
                // The main list matches did ignoring case, but the fallback to cachedDevices below
                // compares case-sensitively.
                if (dev.getDid().equalsIgnoreCase(did)) {
                    device = dev;
                    break;
                }
            }
        }
        if (device == null) {
            for (Device dev : cachedDevices) {
                if (dev.getDid().equals(did)) {
                    return dev;
                }
            }
        }
        return device;
    }

    public Device getNextDevice(Device device) {
        synchronized (this.devices) {
            // Wraps around: with three devices, index 2 yields element 0. A device not in the list
            // gives index -1 and therefore element 0. On an empty list, get throws
            // IndexOutOfBoundsException.
            int index = this.devices.indexOf(device);
            if (index < this.devices.size() - 1) {
                return this.devices.get(index + 1);
            } else {
                return this.devices.get(0);
            }
        }
    }

    public Device getPreviousDevice(Device device) {
        synchronized (this.devices) {
            // Mirror of getNextDevice: index 0, or a device not found (-1), yields the last
            // element, for example element 2 of three.
            int index = this.devices.indexOf(device);
            if (index > 0) {
                return this.devices.get(index - 1);
            } else {
                return this.devices.get(this.devices.size() - 1);
            }
        }
    }

    public boolean hasModel(String model) {
        synchronized (devices) {
            for (Device device : this.devices) {
                if (device.getModelId().equals(model)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateDevices(final List<Device> newDeviceList) {
        List<Device> toBeRemove = new ArrayList<Device>();
        synchronized (devices) {
            // First pass: devices still present take their online flag from the new list (true
            // becomes 1). Absent ones are collected and reported to AppSession.service for
            // removal.
            for (Device dev : this.devices) {
                boolean found = false;
                for (Device newDevice : newDeviceList) {
                    if (newDevice.getDid().equals(dev.getDid())) {
                        dev.setOnline(newDevice.isOnline() ? 1 : 0);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    toBeRemove.add(dev);
                    // 处理已经删除的设备的消息缓存
                    AppSession.service.removeDevice(dev.getDid());
                }
            }
            devices.removeAll(toBeRemove);

            // 设备上线逻辑：如果设备在原始列表中不存在才会进一次去存储
            for (Device d : newDeviceList) {
                // Reentrant call: findDevice locks the same list again, which Java monitors allow.
                // It may also return an entry from cachedDevices, which is then updated here
                // instead of being added to the main list.
                Device dev = findDevice(d.getDid());
                int connectState = DeviceMessageManager.getInstance().getConnectState(d.getDid());
                if (dev != null) {
                    // A connect state of 0 means not online on the LAN; any other value counts as
                    // LAN-online.
                    dev.setLanOnline(connectState == 0 ? false : true);
                    dev.setName(d.getName());
                    dev.setLanPin(d.getLanPin());
                    dev.setResVer(d.getResVer());
                    dev.setPid(d.getPid());
                    dev.setOrder(d.getOrder());
                    dev.setFirstShow(false);
                } else {
                    d.setLanOnline(connectState == 0 ? false : true);
                    // Only devices new to the list get the isOld flag, set when the connect state
                    // is 2. They are then registered with AppSession.service using their LAN pin.
                    d.setIsOld(connectState == 2);
                    devices.add(d);
                    AppSession.service.addDevice(d.getDid(),d.getLanPin());
                }
            }
        }
    }

    public void queryOnlineDeviceStatus() {
        synchronized (devices) {
            // The lock stays held while each status query is sent.
            for (Device device : devices) {
                if (device.isOnline()) {
                    MachtalkSDK.getMessageManager().queryDeviceStatus(device.getDid());
                }
            }
        }
    }

    public void sortDevices() {
        // The snapshot is taken without the lock; only the final clear and refill are
        // synchronized.
        Device[] array = new Device[devices.size()];
        devices.toArray(array);
        Arrays.sort(array, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareOrder((Device) o1, (Device) o2);
            }

            public int compareOrder(Device deviceA, Device deviceB) {
                // Higher order comes first, so orders 1, 5, 3 sort to 5, 3, 1. Arrays.sort on
                // objects is stable, so equal orders keep their previous relative positions.
                if (deviceA.getOrder() > deviceB.getOrder()) {
                    return -1;
                } else if (deviceA.getOrder() < deviceB.getOrder()) {
                    return 1;
                }
                return 0;
            }
        });
        synchronized (devices) {
            devices.clear();
            Collections.addAll(devices, array);
        }
    }
}
