/*
 * Opens the demo device from the home tab with the cloud stopped. The home row starts
 * VirtualActivity, its first card starts DeviceActivity, and the panel container registered under
 * "SCT_007_P06" is read through ViewManager. The test checks the panel's initial demo values and
 * its English label. It then checks that the switch button toggles the state text between "0" and
 * "1" without a server.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.DeviceActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.VirtualActivity;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.container.XmlViewContainer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DemoDeviceJobTest extends DeviceJobTest {

    /**
     * Runs the main looper's pending work first, so a start posted by a click is recorded, then
     * returns the next intent the activity started.
     */
    private static Intent next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void demoDeviceFromTheHomeTabWorksWithoutAServer() {
        // Stopping the cloud first means every value checked below has to come without the server.
        cloud.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.getHomeFragment().getView().findViewById(R.id.experience_device_layout).performClick();

        VirtualActivity demo = Robolectric.buildActivity(VirtualActivity.class, next(main)).setup().get();
        LinearLayout cards = demo.findViewById(R.id.visual_layout);
        cards.getChildAt(0).findViewById(R.id.preview_layout).performClick();

        // Focus is given after setup, and the panel's container is polled for rather than read at
        // once.
        Robolectric.buildActivity(DeviceActivity.class, next(demo)).setup().windowFocusChanged(true);
        await(() -> ViewManager.getContainer("SCT_007_P06", true) != null, "demo panel");
        XmlViewContainer panel = ViewManager.getContainer("SCT_007_P06", true);
        TextView state = (TextView) panel.findView("switchState").getView();
        // the demo state's values and the package's English texts, from the start
        await(() -> "0".equals(state.getText().toString()), "demo values");
        assertEquals("281.2", ((TextView) panel.findView("powerValue").getView()).getText().toString());
        assertEquals("Power (W)", ((TextView) panel.findView("powerLabel").getView()).getText().toString());
        panel.findView("switchBtn").getView().performClick();
        // The toggle is checked without a wait, because the click has already changed the text
        // when it returns.
        assertEquals("1", state.getText().toString());
        panel.findView("switchBtn").getView().performClick();
        assertEquals("0", state.getText().toString());
    }
}
