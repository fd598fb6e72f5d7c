/*
 * Stand-in for the BLE device configuration library (com.machtalk.bleconfig), which Maven Central does not
 * serve: the scanner's state as setup, startScan, stopScan and startConfig change it.
 */
package com.machtalk.bleconfig;

public enum BleConfigState {
    /** setup got no configuration key. */
    KEY_INVALID,
    /** setup is done. */
    READY,
    SCANNING,
    SCAN_STOPPED,
    /** startConfig: the device took the Wi-Fi settings. */
    CONFIG_SUCCESS,
    /** startConfig: the device could not be reached. */
    CONFIG_FAILED
}
