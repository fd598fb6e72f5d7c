/*
 * Exercises a device's XML panel end to end. Two sockets are bound, DeviceActivity opens for
 * dev-1, and its container is fetched from ViewManager under the device id. A state pushed by the
 * cloud must show in the panel. A tap on the switch must set the device's value "1" on the cloud
 * and then show in the panel. The more button must open a PageView whose window holds the panel's
 * detail views.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.DeviceActivity;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.widget.PageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DevicePanelJobTest extends DeviceJobTest {

    /**
     * Reads the text of a named panel view; the view must be a TextView or the cast throws.
     */
    private static String text(XmlViewContainer panel, String name) {
        return ((TextView) panel.findView(name).getView()).getText().toString();
    }

    @Test
    public void panelSwitchReachesTheDeviceAndPushedStateShows() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        login(2);

        Intent intent = PageIntents.createIntent("app_xml_device").putExtra("deviceId", "dev-1");
        Robolectric.buildActivity(DeviceActivity.class, intent).setup().windowFocusChanged(true);
        await(() -> ViewManager.getContainer("dev-1", true) != null, "panel");
        XmlViewContainer panel = ViewManager.getContainer("dev-1", true);

        // A "post" message from dev-1 that sets attribute "1" to "0"; the panel shows it in
        // switchState.
        cloud.push(PHONE, "{\"cmd\":\"post\",\"from\":\"dev-1\",\"as\":{\"1\":\"0\"}}");
        await(() -> "0".equals(text(panel, "switchState")), "pushed state");

        panel.findView("switchBtn").getView().performClick();
        // There are two waits: first for the command to reach the device's value on the cloud,
        // then for the panel's text to show the new state.
        await(() -> "1".equals(cloud.value("dev-1", "1")), "command at the device");
        await(() -> "1".equals(text(panel, "switchState")), "new state");

        panel.findView("moreBtn").getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PageView.class.getName(), next.getComponent().getClassName());
        PageView page = Robolectric.buildActivity(PageView.class, next).setup().get();
        // detailTitle is drawn in the new PageView's window, yet it is still found through the
        // same panel container.
        assertSame(page.getWindow().getDecorView(), panel.findView("detailTitle").getView().getRootView());
        assertEquals("Power (W)", text(panel, "detailTitle"));
    }
}
