package com.garrevan.garrevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.standin.CloudScreenTest;
import com.youzan.androidsdk.YouzanSDK;

import org.junit.Test;

/**
 * The main page's mall tab when the Youzan shop is configured: the shop signs the user in with the
 * cloud's token on login, and out on a kick-out.
 */
public class YouzanJobTest extends CloudScreenTest {

    @Test
    public void youzanShopSignsInOnLoginAndOutOnKickout() {
        ThirdPartyAppConfig.debugEnabled = true; // the build that shops with Youzan
        Activity host = launch(PageIntents.createIntent("app_main"));
        host.findViewById(R.id.indicator_mall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        logIn();
        await(() -> YouzanSDK.getToken() != null && cloud.uid(USER).equals(YouzanSDK.getToken().getCookieValue()),
                "shop token");

        String shop = cloud.httpAddr() + "/store/index.php";
        assertEquals(cloud.uid(USER), YouzanSDK.getToken().getCookieValue());
        assertTrue(YouzanSDK.getToken().getAccessToken().length() > 0);
        assertEquals("open_cookie=" + cloud.uid(USER), CookieManager.getInstance().getCookie(shop));
        assertEquals(shop, shadowOf((WebView) host.findViewById(R.id.view)).getLastLoadedUrl());

        cloud.kickout(USER, 2);
        await(() -> YouzanSDK.getToken() == null, "shop signed out");
    }
}
