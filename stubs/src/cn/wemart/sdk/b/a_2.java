/*
 * Stand-in for the Wemart mall SDK's JavaScript bridge (cn.wemart.sdk.b.a_2, the SDK's name), which Maven
 * Central does not serve: the mall page calls it to close the mall screen.
 */
package cn.wemart.sdk.b;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class a_2 {
    private final Activity activity;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
