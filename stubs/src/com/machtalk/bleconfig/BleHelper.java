/*
 * Stand-in for the BLE device configuration library (com.machtalk.bleconfig), which Maven Central does not
 * serve: Bluetooth and location checks for the context the last BleScanner was made with.
 */
package com.machtalk.bleconfig;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

public class BleHelper {
    private static final BleHelper instance = new BleHelper();

    private Context context;

    private BleHelper() {
    }

    public static BleHelper getInstance() {
        return instance;
    }

    synchronized void setContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    synchronized Context getContext() {
        return context;
    }

    private BluetoothAdapter adapter() {
        Context ctx = getContext();
        BluetoothManager manager = ctx == null ? null : (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean hasLocationPermission() {
        Context ctx = getContext();
        return ctx != null
                && (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Switches Bluetooth on; the scanners report BLE_ON once it is on. */
    @SuppressWarnings("deprecation")
    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null && !adapter.isEnabled()) {
            adapter.enable();
        }
        if (isBluetoothEnabled()) {
            BleScanner.bluetoothStateChanged(getContext(), true);
        }
    }

    public boolean isLocationEnabled() {
        Context ctx = getContext();
        LocationManager manager = ctx == null ? null : (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }
}
