/*
 * Follows the full Wi-Fi bind from the category list. The path goes through the two-page add guide
 * to SmartBindStepTwo, whose settings reach a local WifiConfigDevice stub through DeviceBinder's
 * static address and port. An empty network name only gives a toast, and the stub receives
 * nothing. With a name and password, the stub gets both and the socket appears in DeviceManager2
 * under its cloud name. Once the cloud marks the plug online and pushes an "online" message, the
 * bind screen finishes and the home list, opened at the start, shows exactly the one card.
 */
package com.garrevan.garrevan.adding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.AddGuideActivity;
import com.garrevan.garrevan.view.CategoryListActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.SmartBindStepTwo;
import com.garrevan.stubs.device.WifiConfigDevice;
import com.garrevan.util.DeviceBinder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WifiBindJobTest extends AddingJobTest {

    @Test
    public void categoryGuideAndWifiSettingsBindTheDevice() throws Exception {
        cloud.addDevice("plug-77", "socket", "Smart socket", "4321");
        // The plug starts offline in the cloud and is set online and announced by a push before
        // the bind screen is expected to finish.
        cloud.setOnline("plug-77", false);
        WifiConfigDevice device = new WifiConfigDevice(0, "plug-77", "socket", "4321", "AA:BB:CC:00:00:77").start();
        DeviceBinder.address = "127.0.0.1";
        // DeviceBinder's static fields send the bind screen's settings to the stub.
        DeviceBinder.port = device.getPort();
        login(PHONE, 0);
        // Home is opened first so its fragment's card list exists for the final check.
        MainActivity home = open(PageIntents.createIntent("app_main"));

        // pick the category
        CategoryListActivity categories = open(PageIntents.createIntent("app_category_list"));
        ListView list = categories.findViewById(R.id.category_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, "catalog");
        // plug stays -1 if no row is named "Smart socket"; if several are, the last one is
        // clicked.
        int plug = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Smart socket".equals(((JSONObject) list.getAdapter().getItem(i)).optString("name"))) {
                plug = i;
            }
        }
        list.performItemClick(null, plug, plug);

        // read the guide to its last page
        AddGuideActivity guide = next(categories);
        android.support.v4.view.ViewPager pager = guide.findViewById(R.id.viewpager);
        // The guide for this category has exactly two pages.
        await(() -> pager.getAdapter().getCount() == 2, "guide pages");
        pager.setCurrentItem(1);
        // Lets the pager settle on page 1 before its children are searched.
        idle();
        View last = null;
        // The last page is found as the pager child whose next button is visible, not by child
        // index; if none matches, last stays null and the next line fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.next_step_btn).getVisibility() == View.VISIBLE) {
                last = page;
            }
        }
        assertTrue(((TextView) last.findViewById(R.id.desc_txt)).getText().toString().startsWith("Hold its key"));
        last.findViewById(R.id.next_step_btn).performClick();

        // send the Wi-Fi settings: first without a network name
        SmartBindStepTwo bind = next(guide);
        EditText name = bind.findViewById(R.id.bind_wifi_name);
        // Clears any name the screen filled in, to reach the empty-name check.
        name.setText("");
        click(bind, R.id.bind_step2_btn);
        assertEquals(bind.getString(R.string.tip_wifi_SSID_null), ShadowToast.getTextOfLatestToast());
        // A null SSID shows that nothing reached the device after the empty-name attempt.
        assertNull(device.getSsid());

        name.setText("HomeNet");
        ((EditText) bind.findViewById(R.id.bind_wifi_password)).setText("secret-1");
        click(bind, R.id.bind_step2_btn);
        await(() -> DeviceManager2.getInstance().findDeviceById("plug-77") != null, "device in the list");
        assertEquals("HomeNet", device.getSsid());
        assertEquals("secret-1", device.getPassword());
        // The name in DeviceManager2 comes from the cloud record, "Smart socket".
        assertEquals("Smart socket", DeviceManager2.getInstance().findDeviceById("plug-77").getName());
        // the plug joins the home network and reaches the cloud
        cloud.setOnline("plug-77", true);
        // The pushed message names the plug in "from" with cmd "online".
        cloud.push(PHONE, "{\"cmd\":\"online\",\"from\":\"plug-77\"}");
        await(bind::isFinishing, "bind screen done");
        android.support.v7.widget.RecyclerView cards = home.getHomeFragment().getView().findViewById(R.id.recycler_view);
        // titles() lays the list out again on each call, so the wait picks up the card once it is
        // added.
        await(() -> titles(cards).size() == 1, "home list");
        assertEquals("[Smart socket]", titles(cards).toString());
        device.stop();
    }

    /** The names on the home list's cards, as the list lays them out. */
    private static java.util.List<String> titles(android.support.v7.widget.RecyclerView cards) {
        // Measuring at exactly 1080 by 4000 and laying out lets the list create its card views so
        // their titles can be read.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 4000);
        java.util.List<String> out = new java.util.ArrayList<String>();
        // Children without a title_txt view are skipped, so only cards count towards the list
        // size.
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView title = cards.getChildAt(i).findViewById(R.id.title_txt);
            if (title != null) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }
}
