/*
 * Hands out one shared RequestManager, created lazily on the first request; the method is
 * synchronized, so concurrent first calls still create only one.
 */
package com.ixritec.scene;

import com.ixritec.scene.manager.RequestManager;

/**
 * Entry of the scene SDK.
 */
public class SceneSDK {

    private static RequestManager requestManager = null;

    public static synchronized RequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = new RequestManager();
        }
        return requestManager;
    }
}
