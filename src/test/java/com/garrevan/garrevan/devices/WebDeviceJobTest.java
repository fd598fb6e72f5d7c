/*
 * Checks a device whose panel is a local HTML5 page. The device is added to the cloud and bound to
 * the phone, and after login ShowDevice loads index.html from a folder on disk. Calling the page's
 * JavaScript bridge named "cloud" then sends a command that the cloud records at the device.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garrevan.base.CloudJsInterface;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.ShowDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebDeviceJobTest extends DeviceJobTest {

    @Test
    public void html5PageLoadsAndItsBridgeSendsACommand() {
        cloud.addDevice("dev-h", "heater", "Heater", "1111");
        cloud.bind(PHONE, "dev-h");
        login(1);

        Intent intent = PageIntents.createIntent("app_web_device").putExtra("deviceId", "dev-h");
        ShowDevice page = Robolectric.buildActivity(ShowDevice.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web_device);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded address ends in the panel folder's index.html. The next line checks that the
        // same folder exists on disk.
        assertTrue(url, url.endsWith("/cloudWindow/SCT_007_P02/index.html"));
        assertTrue(ImageFileHelper.hasFileInDir("SCT_007_P02", "index.html"));

        ((CloudJsInterface) shadowOf(web).getJavascriptInterface("cloud")).operate("1", "1");
        // operate("1", "1") is expected to set data point 1 of dev-h to "1" at the cloud.
        await(() -> "1".equals(cloud.value("dev-h", "1")), "command at the device");
    }
}
