/*
 * Stand-in for the BLE device configuration library (com.machtalk.bleconfig), which Maven Central does not
 * serve: the messages a scanner reports.
 */
package com.machtalk.bleconfig;

public class Constant {
    public enum ConfigMessage {
        /** Bluetooth was switched on. */
        BLE_ON,
        /** Bluetooth was switched off. */
        BLE_OFF
    }
}
