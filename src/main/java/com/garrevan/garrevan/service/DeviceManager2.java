/*
 * Keeps the in-memory list of the current user's devices. It loads the list from the local
 * database and merges device lists from the Machtalk SDK into both memory and the database. Every
 * read or write of the main list synchronizes on the list object itself, and that object is never
 * replaced, so the monitor stays the same for the life of the single instance. A second list holds
 * pending devices, which findDeviceById falls back to. Registered listeners are told through
 * notifyListeners when the list is cleared, filled, resorted or emptied.
 */
package com.garrevan.garrevan.service;

import android.content.ContentValues;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.util.DeviceResourceUpdater;
import com.garrevan.garrevan.adapter.DeviceStateHandler;
import com.garrevan.garrevan.helper.ActivityInitializer;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Category;
import com.ixritec.machtalk.bean.export.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager2 {
    private static final String TAG = DeviceManager2.class.getSimpleName();
    /**
     * Pending devices, kept apart from the main list. findDeviceById searches here only after a
     * miss in the main list, and clearPendingDevices clears their view containers.
     */
    private List<BaseDevice> cachedDevices;
    /**
     * Main list. It is always an ArrayList (getDevices casts it) and serves as the lock for every
     * synchronized block here.
     */
    private List<BaseDevice> devices;
    private List<DeviceListener> listeners;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation happen only once across threads.
     */
    private static class SingletonHolder {
        private static DeviceManager2 instance = new DeviceManager2();
    }

    private DeviceManager2() {
        this.listeners = new ArrayList();
        this.devices = new ArrayList();
        this.cachedDevices = new ArrayList();
    }

    public static DeviceManager2 getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Rebuilds the main list from the database for the current user. Groups are loaded first. Each
     * stored device is then copied, enriched and added one at a time, with listeners notified
     * after each one. UserSession.currentUser must be set before this runs.
     */
    public void loadDevices() {
        Logger.info(TAG, "初始化本地设备列表");
        DBUtil.getInstance().loadGroups(UserSession.currentUser.getUid());
        List<BaseDevice> bds = DBUtil.getInstance().getDevices(UserSession.currentUser.getUid());
        synchronized (this.devices) {
            this.devices.clear();
            notifyListeners();
            for (BaseDevice device : bds) {
                // Works on a copy so the objects returned by the database are not changed; fields
                // that copyDevice skips start at BaseDevice defaults.
                BaseDevice newDevice = copyDevice(device);
                // A device whose id is in AvatarCache is marked online and fed a fixed status
                // object through updateStatus, shaped as a post command from that device.
                if (AvatarCache.contains(newDevice.getDeviceId())) {
                    newDevice.setOnline(true);
                    JSONObject jSONObject = new JSONObject();
                    JSONObject jSONObject2 = new JSONObject();
                    try {
                        jSONObject2.put("101", 0);
                        jSONObject2.put("102", -1);
                        jSONObject.put("as", jSONObject2);
                        jSONObject.put("from", newDevice.getDeviceId());
                        jSONObject.put("cmd", "post");
                        newDevice.updateStatus(jSONObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Catalog data for the model overrides the firmware, product and model copied from
                // the database; without a catalog entry the stored values stay.
                Category category = ProductCatalog.getInstance().getCategoryByCode(newDevice.getModelId());
                if (category != null) {
                    newDevice.setFirmware(category.getFirm());
                    newDevice.setProduct(category.getProduct());
                    newDevice.setModel(category.getModel());
                }
                // A device whose model type is not yet registered is kept only if its resource zip
                // applies. On success a Normal type is registered with the model key as its
                // folder, so later devices of the same model take the else branch. A device whose
                // package fails is left out of the list.
                if (DeviceTypeManager.getInstance().findByModelId(newDevice.getModelId()) == null) {
                    if (DeviceResourceUpdater.applyZipPackage(newDevice.getPackageFileName(), newDevice.getModelKey(), newDevice.getModelId())) {
                        this.devices.add(newDevice);
                        DeviceType t = new DeviceType(newDevice.getModelId(), newDevice.getResVersion(), newDevice.getModelKey(), DeviceType.Status.Normal, false);
                        t.setFolder(newDevice.getModelKey());
                        DeviceTypeManager.getInstance().addDeviceType(t);
                    }
                } else {
                    this.devices.add(newDevice);
                }
                notifyListeners();
            }
        }
        // Publishes the rebuilt list to IRDeviceGlobal after the lock is released.
        IRDeviceGlobal.setDevices(this.devices);
    }

    /**
     * Copies only the twelve fields set below into a fresh BaseDevice; online state and status
     * data are not copied.
     */
    private BaseDevice copyDevice(BaseDevice device) {
        BaseDevice d = new BaseDevice();
        d.setDeviceId(device.getDeviceId());
        d.setName(device.getName());
        d.setFirmware(device.getFirmware());
        d.setProduct(device.getProduct());
        d.setModel(device.getModel());
        d.setModelId(device.getModelId());
        d.setFirstShow(device.isFirstShow());
        d.setDefaultDevice(device.isDefaultDevice());
        d.setPid(device.getPid());
        d.setResVersion(device.getResVersion());
        d.setOrder(device.getOrder());
        d.setLanPin(device.getLanPin());
        return d;
    }

    public void addPendingDevice(BaseDevice cachedDevice) {
        this.cachedDevices.add(cachedDevice);
    }

    /**
     * Clears each pending device's view containers before dropping the entries.
     */
    public void clearPendingDevices() {
        for (BaseDevice device : this.cachedDevices) {
            ViewManager.clearDeviceContainers(device);
        }
        this.cachedDevices.clear();
    }

    /**
     * Exact, case-sensitive id match. Returns null when no pending device matches, and also for a
     * null did, since equals(null) is false.
     */
    public BaseDevice findCachedDevice(String did) {
        for (BaseDevice cachedDevice : this.cachedDevices) {
            if (cachedDevice.getDeviceId().equals(did)) {
                return cachedDevice;
            }
        }
        return null;
    }

    /**
     * Copies the entries into the existing list instead of adopting the argument, which keeps the
     * lock object and the ArrayList type stable. Listeners are not notified.
     */
    public void setDevices(ArrayList<BaseDevice> devices) {
        synchronized (this.devices) {
            this.devices.clear();
            this.devices.addAll(devices);
        }
    }

    public ArrayList<BaseDevice> getDevices() {
        ArrayList<BaseDevice> devices;
        synchronized (this.devices) {
            // Shallow copy taken under the lock. Callers can iterate it freely, but the BaseDevice
            // objects are the same ones the main list holds.
            devices = (ArrayList) ((ArrayList) this.devices).clone();
        }
        return devices;
    }

    public ArrayList<BaseDevice> getDevicesByName(String name) {
        ArrayList<BaseDevice> deviceList = new ArrayList();
        synchronized (this.devices) {
            for (BaseDevice item : this.devices) {
                // Exact name match; every device with that name is returned, in list order.
                if (item.getName().equals(name)) {
                    deviceList.add(item);
                }
            }
        }
        return deviceList;
    }

    public boolean isDeviceListEmpty() {
        boolean empty;
        synchronized (this.devices) {
            empty = this.devices.size() == 0;
        }
        return empty;
    }

    /**
     * Searches the main list case-insensitively, then the pending list case-sensitively. Returns
     * null for a null id or when nothing matches.
     */
    public BaseDevice findDeviceById(String did) {
        BaseDevice tmpDevice = null;
        if (did == null) {
            return null;
        }
        synchronized (this.devices) {
            for (BaseDevice item : this.devices) {
                if (item.getDeviceId().equalsIgnoreCase(did)) {
                    tmpDevice = item;
                    break;
                }
            }
        }
        if (tmpDevice == null) {
            for (BaseDevice item2 : this.cachedDevices) {
                if (item2.getDeviceId().equals(did)) {
                    return item2;
                }
            }
        }
        return tmpDevice;
    }

    /**
     * Wraps around: for [A,B,C], C gives A. A device not in the list has index -1, which is below
     * size-1, so it yields the first element. An empty list makes get throw
     * IndexOutOfBoundsException.
     */
    public BaseDevice getNextDevice(BaseDevice device) {
        BaseDevice nextDevice;
        synchronized (this.devices) {
            int index = this.devices.indexOf(device);
            if (index < this.devices.size() - 1) {
                nextDevice = this.devices.get(index + 1);
            } else {
                nextDevice = this.devices.get(0);
            }
        }
        return nextDevice;
    }

    /**
     * Wraps the other way: for [A,B,C], A gives C. A device not in the list (index -1) also yields
     * the last element. An empty list makes get(-1) throw.
     */
    public BaseDevice getPreviousDevice(BaseDevice device) {
        BaseDevice previousDevice;
        synchronized (this.devices) {
            int index = this.devices.indexOf(device);
            if (index > 0) {
                previousDevice = this.devices.get(index - 1);
            } else {
                previousDevice = this.devices.get(this.devices.size() - 1);
            }
        }
        return previousDevice;
    }

    /**
     * Reconciles memory and the database with a full server list. Each entry is updated or
     * created. Local devices missing from result are then hidden in the database, and the main
     * list is replaced by the reconciled entries in result order. Example: memory [A,B] and result
     * [B,C] give B updated, C saved and added, A hidden, and a final list [B,C].
     */
    public void updateDevices(List<Device> result) {
        List<BaseDevice> newDevices = new ArrayList();
        BaseDevice d;
        for (Device info : result) {
            synchronized (this.devices) {
                // findDeviceById takes the same monitor again; Java monitors are reentrant, so
                // this does not block. A hit may come from the pending list, and that device then
                // joins newDevices.
                d = findDeviceById(info.getDid());
                if (d != null) {
                    ContentValues values = new ContentValues();
                    // NEW is reset to 0 on every matched device. NAME, VERSION and ORDERNO are
                    // written only when name, resource version or order differs.
                    values.put("NEW", "0");
                    if (d.getName().equals(info.getName()) && d.getResVersion().equals(info.getResVer()) && d.getOrder() == info.getOrder()) {
                        DBUtil.getInstance().updateDevice(d.getDeviceId(), values, UserSession.currentUser.getUid());
                    } else {
                        values.put("NAME", info.getName());
                        values.put("VERSION", info.getResVer());
                        values.put("ORDERNO", Integer.valueOf(info.getOrder()));
                        DBUtil.getInstance().updateDevice(d.getDeviceId(), values, UserSession.currentUser.getUid());
                        if (!d.getName().equals(info.getName())) {
                            // Only a name change marks the device dirty; a version or order change
                            // alone does not.
                            d.setDirty(true);
                        }
                    }
                    d.setName(info.getName());
                    d.setLanPin(info.getLanPin());
                    d.setResVersion(info.getResVer());
                    d.setPid(info.getPid());
                    d.setOrder(info.getOrder());
                    d.setFirstShow(false);
                    d.setChanged(info.isOld());
                    d.setLanOnline(info.isLanOnline());
                    if (info.isOnline()) {
                        DeviceStateHandler.handleDeviceOnline(info.getDid(), true);
                    } else {
                        DeviceStateHandler.handleDeviceOffline(d, true);
                    }
                } else {
                    d = new BaseDevice();
                    ActivityInitializer.copyDeviceInfo(info, d);
                    DBUtil.getInstance().saveDevice(d, UserSession.currentUser.getUid());
                    this.devices.add(d);
                    // A new device gets a status query if it is reachable over the cloud or the
                    // LAN.
                    if (info.isOnline() || info.isLanOnline()) {
                        MachtalkSDK.getMessageManager().queryDeviceStatus(info.getDid());
                    }
                }
                DeviceTypeManager.getInstance().updateDevice(d);
                // Collected in result order; this list becomes the main list below.
                newDevices.add(d);
            }
        }
        synchronized (this.devices) {
            boolean match;
            // Runs before the list is replaced, so it checks what was in memory, including devices
            // just added. Those devices are in result and are never hidden.
            for (BaseDevice device : this.devices) {
                match = false;
                for (Device device2 : result) {
                    if (device2.getDid().equals(device.getDeviceId())) {
                        match = true;
                    }
                }
                if (!match) {
                    DBUtil.getInstance().hideDevice(device.getDeviceId(), UserSession.currentUser.getUid());
                }
            }
            // Replacing the contents rather than the list keeps the lock object unchanged.
            // Listeners are not notified here.
            this.devices.clear();
            this.devices.addAll(newDevices);
        }
        DeviceTypeManager.getInstance().checkConfigPackages();
        // On the first update after initialization, each device's online state is dispatched from
        // its LAN flag, with false as the second argument. The flag is then cleared so this block
        // runs once.
        if (AppGlobals.isInitialized) {
            for (BaseDevice device3 : this.devices) {
                if (!device3.isLanOnline()) {
                    DeviceStateHandler.handleDeviceOffline(device3, false);
                } else {
                    DeviceStateHandler.handleDeviceOnline(device3.getDeviceId(), false);
                }
            }
            AppGlobals.isInitialized = false;
        }
    }

    /**
     * Single-device form of the update step. A matched device takes every field from info through
     * copyDeviceInfo, and a new one is saved and appended. Unlike updateDevices, nothing is hidden
     * or reordered, and a new device is queried only when it is cloud-online.
     */
    public void updateDevice(Device info) {
        BaseDevice d;
        synchronized (this.devices) {
            d = findDeviceById(info.getDid());
            if (d != null) {
                ContentValues values = new ContentValues();
                values.put("NEW", "0");
                if (d.getName().equals(info.getName()) && d.getResVersion().equals(info.getResVer()) && d.getOrder() == info.getOrder()) {
                    DBUtil.getInstance().updateDevice(d.getDeviceId(), values, UserSession.currentUser.getUid());
                } else {
                    values.put("NAME", info.getName());
                    values.put("VERSION", info.getResVer());
                    values.put("ORDERNO", Integer.valueOf(info.getOrder()));
                    DBUtil.getInstance().updateDevice(d.getDeviceId(), values, UserSession.currentUser.getUid());
                    if (!d.getName().equals(info.getName())) {
                        d.setDirty(true);
                    }
                }
                ActivityInitializer.copyDeviceInfo(info, d);
                if (info.isOnline()) {
                    DeviceStateHandler.handleDeviceOnline(info.getDid(), true);
                } else {
                    DeviceStateHandler.handleDeviceOffline(d, true);
                }
            } else {
                d = new BaseDevice();
                ActivityInitializer.copyDeviceInfo(info, d);
                DBUtil.getInstance().saveDevice(d, UserSession.currentUser.getUid());
                this.devices.add(d);
                if (info.isOnline()) {
                    MachtalkSDK.getMessageManager().queryDeviceStatus(info.getDid());
                }
            }
            DeviceTypeManager.getInstance().updateDevice(d);
        }
    }

    /**
     * True if any device in the main list has its id in AvatarCache.
     */
    public boolean hasUpdatingDevice() {
        synchronized (this.devices) {
            for (BaseDevice device : this.devices) {
                if (AvatarCache.contains(device.getDeviceId())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Sorts by order, highest first: orders 1, 3, 2 become 3, 2, 1. Arrays.sort on objects is
     * stable, so equal orders keep their relative positions. Listeners see the empty list, then
     * the sorted one.
     */
    public void sortDevicesByOrder() {
        synchronized (this.devices) {
            BaseDevice[] deviceArray = new BaseDevice[this.devices.size()];
            this.devices.toArray(deviceArray);
            Arrays.sort(deviceArray, new Comparator<BaseDevice>() {
                public int compare(BaseDevice o1, BaseDevice o2) {
                    return compareByOrder(o1, o2);
                }

                public int compareByOrder(BaseDevice o1, BaseDevice o2) {
                    if (o1.getOrder() > o2.getOrder()) {
                        return -1;
                    }
                    if (o1.getOrder() < o2.getOrder()) {
                        return 1;
                    }
                    return 0;
                }
            });
            this.devices.clear();
            notifyListeners();
            Collections.addAll(this.devices, deviceArray);
            notifyListeners();
        }
    }

    public void addListener(DeviceListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Runs listeners on the caller's thread, often while the devices lock is held, so a listener
     * that blocks also holds up other access to the list.
     */
    public void notifyListeners() {
        for (DeviceListener listener : this.listeners) {
            listener.onDevicesChanged();
        }
    }

    /**
     * Exact name match over the main list; false for a null name.
     */
    public boolean containsDevice(String deviceName) {
        if (deviceName != null) {
            for (BaseDevice device : this.devices) {
                if (deviceName.equals(device.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears view containers for each device and notifies after each one. It then empties the
     * list, notifies again and clears all registered device types.
     */
    public void removeAllDevices() {
        synchronized (this.devices) {
            for (BaseDevice device : this.devices) {
                ViewManager.clearDeviceContainers(device);
                notifyListeners();
            }
            this.devices.clear();
            notifyListeners();
            DeviceTypeManager.getInstance().clear();
        }
    }

    /**
     * Removes the first device with the id. If that device is pid-enabled, devices with a custom
     * pid equal to the id are removed too: removing P, whose children C1 and C2 have pid P,
     * removes all three.
     */
    public void removeDevice(String did) {
        if (did != null) {
            synchronized (this.devices) {
                boolean isShowable = false;
                Iterator<BaseDevice> it = this.devices.iterator();
                while (it.hasNext()) {
                    BaseDevice deviceObject = it.next();
                    if (deviceObject.getDeviceId().equals(did)) {
                        if (deviceObject.isPidEnabled()) {
                            isShowable = true;
                        }
                        // Removing through the list while iterating would make the iterator's next
                        // call throw ConcurrentModificationException; the break right after ends
                        // the loop before that call.
                        this.devices.remove(deviceObject);
                        break;
                    }
                }
                if (isShowable) {
                    List<BaseDevice> deleteDevices = new ArrayList();
                    for (BaseDevice item : this.devices) {
                        if (item.hasCustomPid() && item.getPid().equals(did)) {
                            deleteDevices.add(item);
                        }
                    }
                    this.devices.removeAll(deleteDevices);
                }
            }
        }
    }

    /**
     * Callback that notifyListeners runs after the main list changes.
     */
    public interface DeviceListener {
        void onDevicesChanged();
    }
}
