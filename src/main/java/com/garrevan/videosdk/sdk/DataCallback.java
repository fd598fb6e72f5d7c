package com.garrevan.videosdk.sdk;

/**
 * Receives the data a codec produced.
 */
public interface DataCallback {
    void onData(byte[] data);
}
