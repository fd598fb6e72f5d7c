/*
 * Stand-in for the Youzan shop SDK (com.youzan.androidsdk), which Maven Central does not serve:
 * the goods a shop page asks to share.
 */
package com.youzan.androidsdk.model.goods;

import org.json.JSONObject;

public class GoodsShareModel {
    private final String title;
    private final String desc;
    private final String link;

    public GoodsShareModel(JSONObject json) {
        this.title = json.optString("title");
        this.desc = json.optString("desc");
        this.link = json.optString("link");
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLink() {
        return link;
    }
}
