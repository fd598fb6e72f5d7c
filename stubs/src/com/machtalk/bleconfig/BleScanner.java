/*
 * Stand-in for the BLE device configuration library's scanner (com.machtalk.bleconfig), which Maven Central does
 * not serve. This machine has no radio, so the devices in range are the ones it is told of:
 * BleScanner.addDevice(device) / removeDevice(mac) / clearDevices(). A scan reports, on the main thread, each
 * device in range whose advertised name starts with the scan's name (ignoring case), at start and as devices
 * are added. Bluetooth switching on or off (the system's broadcast, or BleHelper.enableBluetooth) is reported
 * as Constant.ConfigMessage.BLE_ON / BLE_OFF to every scanner that was set up. startConfig hands a device in
 * range the Wi-Fi settings (BleDevice.getSsid / getPassword) and reports CONFIG_SUCCESS.
 */
package com.machtalk.bleconfig;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BleScanner {
    private static final String TAG = "BleScanner";
    /** The devices in range, by MAC (upper case). */
    private static final Map<String, BleDevice> devicesInRange = new LinkedHashMap<>();
    /** The scanners that were set up, in the application they were set up in. */
    private static final List<BleScanner> setUpScanners = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final BleConfigListener listener;
    private final Set<String> reported = new HashSet<>();
    private boolean debug;
    private boolean reportOnce = true;
    private int logLevel = Log.INFO;
    private String key;
    private String scanName;
    private boolean scanning;
    private Boolean bluetoothOn;
    private BroadcastReceiver stateReceiver;

    public BleScanner(Context context, BleConfigListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        BleHelper.getInstance().setContext(this.context);
    }

    /** A device comes in range: scanning scanners whose name it matches find it. */
    public static void addDevice(BleDevice device) {
        List<BleScanner> scanners;
        synchronized (BleScanner.class) {
            devicesInRange.put(device.getMac().toUpperCase(), device);
            scanners = new ArrayList<>(setUpScanners);
        }
        for (BleScanner scanner : scanners) {
            scanner.postFound(device);
        }
    }

    /** A device goes out of range. */
    public static synchronized void removeDevice(String mac) {
        devicesInRange.remove(mac.toUpperCase());
    }

    public static synchronized void clearDevices() {
        devicesInRange.clear();
    }

    static void bluetoothStateChanged(Context context, boolean on) {
        List<BleScanner> scanners;
        synchronized (BleScanner.class) {
            scanners = new ArrayList<>(setUpScanners);
        }
        for (BleScanner scanner : scanners) {
            if (scanner.context == context) {
                scanner.onBluetoothState(on);
            }
        }
    }

    /**
     * debug: log what the scanner does, with priority logLevel (an android.util.Log priority);
     * reportOnce: a scan reports each device once.
     */
    public void setOptions(boolean debug, boolean reportOnce, int logLevel) {
        this.debug = debug;
        this.reportOnce = reportOnce;
        this.logLevel = logLevel;
    }

    /** Sets the configuration key and starts following Bluetooth's state. */
    public void setup(Context context, String key) {
        this.key = key;
        if (key == null || key.isEmpty()) {
            listener.onConfigState(BleConfigState.KEY_INVALID);
            return;
        }
        synchronized (BleScanner.class) {
            // scanners of an application that is gone no longer hear of Bluetooth
            for (int i = setUpScanners.size() - 1; i >= 0; i--) {
                if (setUpScanners.get(i).context != this.context) {
                    setUpScanners.remove(i);
                }
            }
            if (!setUpScanners.contains(this)) {
                setUpScanners.add(this);
            }
        }
        if (stateReceiver == null) {
            stateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        onBluetoothState(state == BluetoothAdapter.STATE_ON);
                    }
                }
            };
            this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        bluetoothOn = BleHelper.getInstance().isBluetoothEnabled();
        listener.onConfigState(BleConfigState.READY);
    }

    /** Starts a scan for devices whose advertised name starts with name; null or "" finds all. */
    public void startScan(String name) {
        List<BleDevice> devices;
        synchronized (BleScanner.class) {
            scanName = name;
            scanning = true;
            reported.clear();
            devices = new ArrayList<>(devicesInRange.values());
        }
        log("scan " + name + " started");
        listener.onConfigState(BleConfigState.SCANNING);
        for (BleDevice device : devices) {
            postFound(device);
        }
    }

    public void stopScan() {
        boolean wasScanning;
        synchronized (BleScanner.class) {
            wasScanning = scanning;
            scanning = false;
        }
        if (wasScanning) {
            log("scan stopped");
            listener.onConfigState(BleConfigState.SCAN_STOPPED);
        }
    }

    /**
     * Gives the device the Wi-Fi settings over Bluetooth: a device in range takes them and CONFIG_SUCCESS is
     * reported; with Bluetooth off or the device gone, CONFIG_FAILED.
     */
    public void startConfig(final BleDevice device, final String ssid, final String password) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean reached;
                synchronized (BleScanner.class) {
                    reached = BleHelper.getInstance().isBluetoothEnabled()
                            && devicesInRange.get(device.getMac().toUpperCase()) == device;
                    if (reached) {
                        device.setWifi(ssid, password);
                    }
                }
                log("config " + device.getMac() + (reached ? " done" : " failed"));
                listener.onConfigState(reached ? BleConfigState.CONFIG_SUCCESS : BleConfigState.CONFIG_FAILED);
            }
        });
    }

    private void postFound(final BleDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleScanner.class) {
                    if (!scanning || !BleHelper.getInstance().isBluetoothEnabled()
                            || devicesInRange.get(device.getMac().toUpperCase()) != device) {
                        return;
                    }
                    String deviceName = device.getDeviceName() == null ? "" : device.getDeviceName();
                    if (scanName != null && !deviceName.toUpperCase().startsWith(scanName.toUpperCase())) {
                        return;
                    }
                    if (!reported.add(device.getMac().toUpperCase()) && reportOnce) {
                        return;
                    }
                }
                log("found " + device.getDeviceName() + " " + device.getMac());
                listener.onFindDevice(device);
            }
        });
    }

    private void onBluetoothState(boolean on) {
        synchronized (BleScanner.class) {
            if (bluetoothOn != null && bluetoothOn == on) {
                return;
            }
            bluetoothOn = on;
            if (!on) {
                scanning = false;
            }
        }
        log("bluetooth " + (on ? "on" : "off"));
        listener.onConfigMessage(on ? Constant.ConfigMessage.BLE_ON : Constant.ConfigMessage.BLE_OFF);
    }

    private void log(String message) {
        if (debug) {
            Log.println(logLevel, TAG, message);
        }
    }
}
