/*
 * Lazily created singleton that exposes three native methods from the VideoSDK library, which is
 * loaded once when the class initializes.
 */
package com.garrevan.videosdk.sdk;

import android.util.Log;

public class SDKUtil {

    private static SDKUtil instance = null;

    static {
        // A failed load is only logged, so the class still initializes and later calls to its
        // native methods throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("VideoSDK");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Log.e("VideoSdk", "Native code library error.");
        }
    }

    public static SDKUtil getInstance() {
        if (instance == null) {
            instance = new SDKUtil();
        }
        return instance;
    }

    public native void initSDK(SDKParams params, SDKCallback callback);

    public native int sendData(byte[] data, int dataType);

    public native void stop();
}
