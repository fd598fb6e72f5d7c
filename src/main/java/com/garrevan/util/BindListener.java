package com.garrevan.util;

/**
 * Hears how sending the Wi-Fi settings to a device ended. Called on the binder's own thread.
 */
public interface BindListener {

    void onDeviceFound(BindResult bindResult);

    void onFailed();
}
