package com.garrevan.garrevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.standin.CloudScreenTest;
import com.garrevan.garrevan.view.YouzanFragment;
import com.youzan.androidsdk.YouzanSDK;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The mall tab when the Youzan shop is configured: the shop signs the user in with the cloud's token. */
public class YouzanJobTest extends CloudScreenTest {

    @Test
    public void youzanShopSignsInWithTheCloudsToken() {
        logIn();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new YouzanFragment()).commitNow();
        await(() -> YouzanSDK.getToken() != null, "shop token");

        String shop = cloud.httpAddr() + "/store/index.php";
        assertEquals(cloud.uid(USER), YouzanSDK.getToken().getCookieValue());
        assertTrue(YouzanSDK.getToken().getAccessToken().length() > 0);
        assertEquals("open_cookie=" + cloud.uid(USER), CookieManager.getInstance().getCookie(shop));
        assertEquals(shop, shadowOf((WebView) host.findViewById(R.id.view)).getLastLoadedUrl());
    }
}
