/*
 * Checks the About page reached from the HTML5 device page. A heater is bound beside a socket, and
 * ShowDevice opens for the heater. The argument that the page's About button passes is read from
 * the package's index.html and handed to the JavaScript interface registered as "cloud". The
 * DeviceAboutActivity started that way must show the versions the server reports and the device
 * id.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrevan.base.CloudJsInterface;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.DeviceAboutActivity;
import com.garrevan.garrevan.view.ShowDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceAboutJobTest extends DeviceJobTest {

    @Test
    public void aboutFromTheHtml5PageShowsTheVersions() throws IOException {
        cloud.addDevice("dev-h", "heater", "Heater", "1111");
        cloud.bind(PHONE, "dev-h");
        device("dev-1", "Socket one");
        // The test expects two devices: dev-1 from device() and dev-h bound directly above.
        login(2);
        ShowDevice page = Robolectric.buildActivity(ShowDevice.class,
                PageIntents.createIntent("app_web_device").putExtra("deviceId", "dev-h")).setup().get();
        WebView web = page.findViewById(R.id.web_device);
        // the page's About button: what it passes goes through the page's "cloud" bridge
        String html = new String(ImageFileHelper.openFileStream("SCT_007_P02", "index.html").readAllBytes(), "UTF-8");
        // The lazy group captures the single-quoted argument of the first cloud.about(...) call in
        // the HTML. If the page has no such call, find() returns false and the test fails.
        Matcher button = Pattern.compile("cloud\\.about\\('(.*?)'\\)").matcher(html);
        assertTrue(button.find());
        ((CloudJsInterface) shadowOf(web).getJavascriptInterface("cloud")).about(button.group(1));
        // The looper is idled so that the activity start caused by the bridge call is recorded.
        shadowOf(Looper.getMainLooper()).idle();

        DeviceAboutActivity about = Robolectric.buildActivity(DeviceAboutActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        TextView version = about.findViewById(R.id.version_txt);
        // device firmware version "_" module version, as the server reports them
        await(() -> "Version: 1_1".equals(version.getText().toString()), "versions");
        assertEquals("Device ID: dev-h", ((TextView) about.findViewById(R.id.tv_device_id)).getText().toString());
    }
}
