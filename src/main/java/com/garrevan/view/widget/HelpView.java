/*
 * Shows a device model's help page by loading a local HTML file into the WebView of the help
 * layout. Clicks on the back image and on its text label both call finish(). The file's location
 * comes from the container that ViewManager returns for the intent's deviceId extra, so the
 * WebView stays empty when no container is found.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garrevan.base.define.Constant;
import com.garrevan.view.R;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.container.XmlViewContainer;

/**
 * 显示帮助信息的界面.
 */
public class HelpView extends BaseContainer implements View.OnClickListener {

    @Override
    @SuppressLint("SdCardPath")
    protected void loadViewLayout() {
        setContentView(R.layout.help_page);
        LinearLayout parent = (LinearLayout) findViewById(R.id.page_help);
        android.webkit.WebView helpWebView = (android.webkit.WebView) parent.findViewById(R.id.help_content);
        ImageButton backBut = (ImageButton) parent.findViewById(R.id.btn_help_back);
        android.widget.TextView backButText = (android.widget.TextView) parent.findViewById(R.id.text_help_back);
        backBut.setOnClickListener(this);
        backButText.setOnClickListener(this);
        String sid = getIntent().getStringExtra("deviceId");
        XmlViewContainer xmlContainer = ViewManager.getContainer(sid, true);
        if (xmlContainer != null) {
            String aid = xmlContainer.getPageInfo().getModelKey();
            WebSettings webSettings = helpWebView.getSettings();
            String url = "file://" + Constant.cloudWindowUrl + "/" + aid + "/help/help.html";
            webSettings.setDefaultTextEncodingName("utf-8");
            helpWebView.setWebViewClient(new WebViewClient());
            helpWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

}
