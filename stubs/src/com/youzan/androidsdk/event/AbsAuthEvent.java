/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * the page needs the buyer ("needLogin": the buyer must sign in first).
 */
package com.youzan.androidsdk.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsAuthEvent implements Event {
    @Override
    public String subscribe() {
        return "auth";
    }

    @Override
    public void call(Context context, String data) {
        boolean needLogin = false;
        try {
            needLogin = data != null && new JSONObject(data).optBoolean("needLogin");
        } catch (JSONException e) {
            // no data: the page asks for the buyer without a sign-in
        }
        call(context, needLogin);
    }

    public abstract void call(Context context, boolean needLogin);
}
