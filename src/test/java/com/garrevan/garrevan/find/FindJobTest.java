/*
 * Both tests open the tab through showFindTab, which keeps the main activity and the tab's list in
 * fields. In the list's adapter, position 1 holds the cards row and position 2 holds the first
 * news row. newsShown counts only the news rows. next(host) takes the activity the last click
 * started, so it must follow that click directly. Paging loads 10 news items, then 2, and the
 * short second page marks the end.
 */
package com.garrevan.garrevan.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.standin.CloudScreenTest;
import com.garrevan.garrevan.view.InformationDetailActivity;
import com.garrevan.garrevan.view.WebViewActivity;
import com.garrevan.view.custom.XListView;
import com.garrevan.garrevan.adapter.PageIntents;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The main page's "find" tab: news from the cloud, a page at a time, each opening its
 * article; the cards from the cloud's package, each opening its page.
 */
public class FindJobTest extends CloudScreenTest {

    /**
     * Set only by showFindTab, so each test must call it before using host or list.
     */
    private FragmentActivity host;
    private XListView list;

    private void showFindTab() {
        host = launch(PageIntents.createIntent("app_main"));
        host.findViewById(R.id.indicator_find).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = host.findViewById(R.id.listview);
    }

    /** News rows: the list less its header and the cards row. */
    private int newsShown() {
        // A null adapter means nothing has loaded, which counts as 0. Otherwise headers, footers
        // and the single cards row are removed from the count: an adapter holding headers,
        // footers, the cards row and 10 news rows yields 10.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount() - 1;
    }

    @Test
    public void newsIsListedPagedAndOpensItsArticle() {
        showFindTab();
        await(() -> newsShown() == 10, "first page");
        // Clicking the footer loads the next page, which adds 2 rows, giving 12.
        list.getmFooterView().performClick();
        await(() -> newsShown() == 12, "next page");
        // a short page is the end: load-more neither shows nor fetches the same page again
        await(() -> list.getmFooterView().isEnd(), "the end shown");
        list.getmFooterView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A footer click after the end must neither fetch nor append the same page again, so the
        // count stays 12.
        assertEquals(12, newsShown());

        ListAdapter rows = list.getAdapter();
        // Position 2 is the first news row, because position 1 holds the cards.
        View first = rows.getView(2, null, list);
        assertEquals("Smart home news 1", ((TextView) first.findViewById(R.id.content_tv)).getText().toString());
        list.performItemClick(first, 2, 2);
        InformationDetailActivity article = next(host);
        assertEquals("Smart home news 1", ((TextView) article.findViewById(R.id.info_title)).getText().toString());
        WebView content = article.findViewById(R.id.webView);
        // The article body arrives later and is loaded with loadDataWithBaseURL, so the wait is on
        // that call.
        await(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null, "article");
        String html = shadowOf(content).getLastLoadDataWithBaseURL().data;
        // The page must hold the article text and also the width:100%;height:auto; style.
        assertTrue(html, html.contains("Smart home news 1: the full article.")
                && html.contains("width:100%;height:auto;"));
    }

    @Test
    public void cardsFromTheCloudOpenScenesTheDemoDeviceAndAWebPage() {
        // The user logs in before the tab opens, so the cards are loaded for a signed-in user.
        logIn();
        showFindTab();
        // getView builds a fresh view on each call, so the wait rebuilds row 1 every time it
        // checks for the three cards.
        await(() -> ((ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.card_container))
                .getChildCount() == 3, "cards");
        ViewGroup cards = list.getAdapter().getView(1, null, list).findViewById(R.id.card_container);

        cards.getChildAt(0).performClick();
        // Compares the resolved class name, so the target activity is never built here.
        assertEquals("com.garrevan.garrevan.view.scene.SmartSceneListActivity",
                opened(shadowOf(host).getNextStartedActivity()));
        cards.getChildAt(1).performClick();
        assertEquals("com.garrevan.garrevan.view.VirtualActivity", opened(shadowOf(host).getNextStartedActivity()));
        cards.getChildAt(2).performClick();
        WebViewActivity web = next(host);
        // The third card opens a WebViewActivity on the cloud's mall address.
        assertEquals(cloud.apiBase() + "/mall", shadowOf((WebView) web.findViewById(R.id.progressWebView))
                .getLastLoadedUrl());
    }

    /** The activity the intent resolves to. */
    private static String opened(Intent intent) {
        // resolveActivity matches the intent against the app's manifest, and activityInfo.name is
        // the class that would open.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }
}
