/*
 * Walks an IR hub through appliance matching. From the hub's Home card and panel, the match
 * screen's automatic match hears no remote and falls back to the brand list. Choosing Midea leads
 * to a screen that sends a match code, which the cloud stores under the hub's key "103", and to a
 * brand report whose commit button needs both fields. Then, with cloud.pointRemote set to "1002",
 * an automatic match opened directly by intent stores "1002" under key "101" and in
 * IRDeviceGlobal.currentCodeId, and the result screen shows success. smartMatch() shares the
 * tap-and-follow step between both automatic matches.
 */
package com.garrevan.garrevan.adding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.CommitDeviceTypeActivity;
import com.garrevan.garrevan.view.DeviceActivity;
import com.garrevan.garrevan.view.DeviceTypeMatchActivity;
import com.garrevan.garrevan.view.DeviceTypeSmartMatchActivity;
import com.garrevan.garrevan.view.DeviceTypeSmartMatchResultActivity;
import com.garrevan.garrevan.view.IRSendMatchCodeActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.ValueItem;
import com.garrevan.garrevan.view.YaoKanDeviceTypeListActivity;
import com.garrevan.view.container.ViewManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class IrMatchJobTest extends AddingJobTest {

    private static final String HUB = "ir-hub-1";

    @Test
    public void applianceTypeFromTheBrandListThenAutomatically() throws Exception {
        cloud.addDevice(HUB, "irhubs", "IR remote hub", "1111");
        cloud.bind(PHONE, HUB);
        login(PHONE, 1);
        // The panel's controls are used only after the hub is known to be online.
        await(() -> DeviceManager2.getInstance().findDeviceById(HUB).isOnline(), "hub online");

        // the hub's card on the Home tab opens its panel, whose button opens the match screens
        MainActivity home = open(PageIntents.createIntent("app_main"));
        RecyclerView cards = home.getHomeFragment().getView().findViewById(R.id.recycler_view);
        // The hub's card is the second child of the Home list; the wait ends once its preview
        // layout is visible.
        await(() -> cards.getChildCount() > 1
                && cards.getChildAt(1).findViewById(R.id.preview_layout_main).getVisibility() == View.VISIBLE, "hub card");
        cards.getChildAt(1).findViewById(R.id.preview_layout).performClick();
        DeviceActivity panel = next(home);
        // Window focus is given to the panel by hand; the next wait needs the hub's container from
        // ViewManager.
        panel.onWindowFocusChanged(true);
        await(() -> ViewManager.getContainer(HUB, true) != null, "hub panel");
        // The panel's views are reached through the container by name; "matchBtn" opens the match
        // screen.
        ViewManager.getContainer(HUB, true).findView("matchBtn").getView().performClick();
        idle();

        // the hub hears no remote: the automatic match falls back to the brand list
        DeviceTypeSmartMatchActivity smart = smartMatch(next(panel));
        // With no remote pointed at the hub yet, the automatic match finishes and starts the brand
        // list.
        await(smart::isFinishing, "no remote heard");
        YaoKanDeviceTypeListActivity brands = next(smart);
        ListView list = brands.findViewById(R.id.list_view);
        await(() -> list.getAdapter() != null, "brand list");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ValueItem) list.getAdapter().getItem(i)).getLabel());
        }
        // The message prints every label if any of the four brands is missing.
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Gree", "Midea", "Haier", "Daikin")));
        int midea = names.indexOf("Midea");
        // Midea's index serves as both position and id of the click.
        list.performItemClick(null, midea, midea);

        // send the brand's first match code to the hub
        IRSendMatchCodeActivity send = next(brands);
        View main = send.findViewById(R.id.main_layout);
        // The send screen's main layout becomes visible only once its match codes are ready.
        await(() -> main.getVisibility() == View.VISIBLE, "match codes");
        click(send, R.id.img_bt_send_match_code);
        await(() -> cloud.value(HUB, "103") != null, "match code at the hub");
        // The stored value must contain "38000,2001,1"; the message prints the whole value on
        // failure.
        assertTrue(cloud.value(HUB, "103"), cloud.value(HUB, "103").contains("38000,2001,1"));

        // none fits: report the brand; commit waits for both fields
        click(send, R.id.bt_report_device_type);
        CommitDeviceTypeActivity report = next(send);
        ((EditText) report.findViewById(R.id.edit_brand_name)).setText("Acme");
        // With only the brand filled in, commit stays disabled.
        assertFalse(report.findViewById(R.id.btn_commit).isEnabled());
        ((EditText) report.findViewById(R.id.edit_device_model)).setText("AC-9");
        click(report, R.id.btn_commit);
        await(report::isFinishing, "brand reported");
        // The cloud records the report as brand and model joined by a space.
        assertEquals("[Acme AC-9]", cloud.brandReports().toString());

        // now a Gree remote is pointed at the hub: matched automatically, the hub takes the code
        cloud.pointRemote(HUB, "1002");
        Intent intent = PageIntents.createIntent("app_device_type_match");
        intent.putExtra("deviceId", HUB);
        // This time the match screen is opened by intent with the hub's id instead of through the
        // panel.
        DeviceTypeSmartMatchActivity again = smartMatch(open(intent));
        await(again::isFinishing, "automatic match");
        assertEquals("1002", cloud.value(HUB, "101"));
        // The matched code id is written both to the hub's key "101" and to the app-wide
        // IRDeviceGlobal.
        assertEquals("1002", IRDeviceGlobal.currentCodeId);
        DeviceTypeSmartMatchResultActivity result = next(again);
        assertEquals(View.VISIBLE, result.findViewById(R.id.success_layout).getVisibility());
    }

    /**
     * Taps the smart-match button on the given match screen and returns the activity it started.
     */
    private DeviceTypeSmartMatchActivity smartMatch(DeviceTypeMatchActivity match) {
        click(match, R.id.btn_smart_match);
        return next(match);
    }
}
