/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * the page asks to share goods ({"title", "desc", "link"}).
 */
package com.youzan.androidsdk.event;

import android.content.Context;

import com.youzan.androidsdk.model.goods.GoodsShareModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsShareEvent implements Event {
    @Override
    public String subscribe() {
        return "share";
    }

    @Override
    public void call(Context context, String data) {
        try {
            call(context, new GoodsShareModel(new JSONObject(data)));
        } catch (JSONException | NullPointerException e) {
            // not a goods description: nothing to share
        }
    }

    public abstract void call(Context context, GoodsShareModel model);
}
