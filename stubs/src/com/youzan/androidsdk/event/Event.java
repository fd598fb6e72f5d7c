/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * an event a shop page sends to the app through the browser's bridge.
 */
package com.youzan.androidsdk.event;

import android.content.Context;

public interface Event {
    /** The name of the event as the page sends it. */
    String subscribe();

    /** Called with the page's data (JSON text). */
    void call(Context context, String data);
}
