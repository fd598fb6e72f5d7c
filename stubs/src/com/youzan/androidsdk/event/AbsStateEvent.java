/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * the page has loaded and reports its state.
 */
package com.youzan.androidsdk.event;

import android.content.Context;

public abstract class AbsStateEvent implements Event {
    @Override
    public String subscribe() {
        return "state";
    }

    @Override
    public void call(Context context, String data) {
        call(context);
    }

    public abstract void call(Context context);
}
