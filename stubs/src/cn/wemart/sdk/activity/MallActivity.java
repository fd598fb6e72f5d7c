/*
 * Stand-in for the Wemart mall SDK's MallActivity (cn.wemart.sdk.activity), which Maven Central does not serve:
 * an Activity showing the mall in its own WebView, the field "a" (the SDK's name), with the mall's JavaScript
 * bridge; it opens the page given as the intent's "url" extra when the screen shows it.
 */
package cn.wemart.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import cn.wemart.sdk.b.a_2;

public class MallActivity extends Activity {
    protected WebView a;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new WebView(this);
        a.getSettings().setJavaScriptEnabled(true);
        a.addJavascriptInterface(new a_2(this), "WebViewJavascriptBridge");
        setContentView(a);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String url = getIntent() != null ? getIntent().getStringExtra("url") : null;
        if (url != null && a.getParent() != null && a.getUrl() == null) {
            a.loadUrl(url);
        }
    }
}
