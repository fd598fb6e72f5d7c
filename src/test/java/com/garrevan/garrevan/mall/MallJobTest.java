/*
 * Two tests cover the mall. The first opens the main page's mall tab while logged in and reads the
 * address and extra headers its WebView was given. It then fetches that page itself with
 * HttpURLConnection, because Robolectric's WebView does not fetch, and checks for the greeting.
 * The second opens MallWebViewActivity on the mall address. It checks that a link to another host
 * is sent out as an activity, that a link under the mall loads in the view, and that the close
 * button finishes the page.
 */
package com.garrevan.garrevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.standin.CloudScreenTest;
import com.garrevan.garrevan.view.MallWebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The main page's mall tab (the web mall) and the Wemart mall page. */
public class MallJobTest extends CloudScreenTest {


    @Test
    public void mallTabLoadsItsPageSignedIn() throws Exception {
        logIn();
        Activity host = launch(PageIntents.createIntent("app_main"));
        host.findViewById(R.id.indicator_mall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf((WebView) host.findViewById(R.id.mall_web));

        // The tab is expected to add the signed-in user as a query parameter.
        String url = cloud.apiBase() + "/mall?user=" + USER;
        assertEquals(url, web.getLastLoadedUrl());
        // the WebView's part: the page fetched with the headers the tab gave
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Copies every header the tab passed to loadUrl, so the request matches what the WebView
        // would send.
        for (Map.Entry<String, String> h : web.getLastAdditionalHttpHeaders().entrySet()) {
            page.setRequestProperty(h.getKey(), h.getValue());
        }
        // try-with-resources closes the stream. readAllBytes reads the whole body at once.
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Welcome, " + USER));
        }
    }

    @Test
    public void wemartMallPageOpens() {
        String url = cloud.apiBase() + "/mall";
        MallWebViewActivity mall = Robolectric.buildActivity(MallWebViewActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView web = mall.findViewById(R.id.progressWebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a link to another host opens outside, not in this view with the mall's bridge
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example.org/offer");
        assertEquals("http://shop.example.org/offer", shadowOf(mall).getNextStartedActivity().getDataString());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // An address under the mall's own path is loaded in the same view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "/item");
        assertEquals(url + "/item", shadowOf(web).getLastLoadedUrl());
        mall.findViewById(R.id.close_img).performClick();
        assertTrue(mall.isFinishing());
    }
}
