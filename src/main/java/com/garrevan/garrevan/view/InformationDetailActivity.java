/*
 * Shows one information article: the title and a formatted time/source line come from the
 * launching Intent, and the body is requested from the server by id. The server's answer arrives
 * as a message in dispatchMessage, which either loads the HTML into a WebView or shows a retry
 * view. A WebViewClient keeps followed links inside the same WebView and caps image widths once
 * each page finishes. The back key and onClick step back through WebView history before closing
 * the activity.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.InformationDetail;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ActivityInitializer;

public class InformationDetailActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout titleLayout;
    private ScrollView scrollView;
    private TextView timeText;
    private TextView titleText;
    private View loadFailView;
    private WebView webView;
    private String logTag = InformationDetailActivity.class.getSimpleName();
    private String infoId;
    private String time;
    private String source;
    private String title;

    @Override
    protected void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        switch (msg.what) {
        // Both codes land in showContent: the first as success with an InformationDetail in
        // msg.obj, the second as failure with a message in msg.obj.
        case 10032:
            showContent(msg, true);
            break;
        case 10033:
            showContent(msg, false);
            break;
        }
    }

    /**
     * On success the body HTML is widened and loaded and the header and scroll area are shown; on
     * failure the reason is toasted and only the retry view stays visible.
     */
    protected void showContent(Message msg, boolean success) {
        if (success) {
            loadFailView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            String content = ((InformationDetail) msg.obj).getContent();
            // The contains check looks for "height:auto" without a semicolon, but only
            // "height:auto;" is rewritten, e.g. style="height:auto;" becomes
            // style="width:100%;height:auto;".
            if (content.contains("height:auto")) {
                content = content.replaceAll("height:auto;", "width:100%;height:auto;");
            }
            loadHtml(content);
        } else {
            CommonUtils.showShortToast(this, msg.obj.toString());
            loadFailView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadViewLayout() {
        ActivityInitializer.init(InformationDetailActivity.this);
        setContentView(R.layout.activity_infor_detail);
    }

    @Override
    protected void findViewById() {
        loadFailView = findViewById(R.id.load_fail);
        titleText = (TextView) findViewById(R.id.info_title);
        timeText = (TextView) findViewById(R.id.time);
        webView = (WebView) findViewById(R.id.webView);
        titleLayout = (LinearLayout) findViewById(R.id.ll_title);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        infoId = intent.getStringExtra("id");
        time = intent.getStringExtra("time");
        source = intent.getStringExtra("from");
        title = intent.getStringExtra("title");
        ServerRequests.loadInformationDetail(infoId);
        titleText.setText(title);
        // The "time" extra holds seconds, so it is multiplied by 1000 for milliseconds, e.g.
        // "1500000000" becomes 1500000000000 ms; a missing or non-numeric extra makes parseLong
        // throw out of this method.
        time = CommonUtils.formatTimestamp(Long.parseLong(time) * 1000, "yyyy-MM-dd HH:mm");
        StringBuffer sb = new StringBuffer();
        sb.append(time);

        // The source is added after five spaces only when present, giving e.g. "2017-07-14 10:40
        // Source"; otherwise the line holds the time alone.
        if (source != null && !source.equals("")) {
            sb.append("     " + source);
        }

        timeText.setText(sb.toString());
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same WebView keeps it in that view's history, so the
                // back handlers below can return to the article.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, including pages reached through links, so their
                // images are capped as well.
                injectImageScaling();
            }

        });
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The image-scaling script is sent as a javascript: URL, which only runs while JavaScript
        // is enabled here.
        webView.getSettings().setJavaScriptEnabled(true);
        // Focus on the WebView lets BackKeyListener receive the back key before the activity does.
        webView.requestFocus();
    }

    @Override
    protected void setListener() {
        loadFailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding the retry view before re-requesting means a second failure shows it again
                // through showContent.
                loadFailView.setVisibility(View.GONE);
                ServerRequests.loadInformationDetail(infoId);
            }
        });
        webView.setOnKeyListener(new BackKeyListener());
    }

    @Override
    public void onClick(View v) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void loadHtml(String html) {
        // A null base URL loads the article as inline data, so relative links in it have nothing
        // to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    // 改变显示尺寸
    private void injectImageScaling() {
        // Sets max-width 100% on every img in the current document so wide images fit the screen
        // width.
        String js = "javascript:(function(){" + "var objs = document.getElementsByTagName('img'); " + "for(var i=0;i<objs.length;i++) "
                + " {var img = objs[i];       img.style.maxWidth = '100%';   }" + "})()";
        webView.loadUrl(js);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back navigates inside the WebView while it has history; any other key, or back with no
        // history, goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    class BackKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            // Only ACTION_DOWN is handled, so one back press steps back once and not again on key
            // up; returning false otherwise lets the key pass on.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                webView.goBack();
                consumed = true;
            }
            return consumed;
        }
    }
}
