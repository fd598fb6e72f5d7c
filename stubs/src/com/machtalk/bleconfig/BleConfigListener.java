/*
 * Stand-in for the BLE device configuration library (com.machtalk.bleconfig), which Maven Central does not
 * serve: what a BleScanner reports.
 */
package com.machtalk.bleconfig;

public interface BleConfigListener {
    void onConfigState(BleConfigState state);

    void onFindDevice(BleDevice device);

    void onConfigMessage(Constant.ConfigMessage message);

    void onConfigInfo(String info);
}
