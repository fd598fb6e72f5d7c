/*
 * Covers two Wi-Fi bind paths that run through WifiConfigDevice, a local stub device, with
 * DeviceBinder's static address and port pointed at it. First, the catalog's Wi-Fi plug is added
 * through the hotspot screen reached by skipping the scan; the stub then receives the network name
 * and the code "noScan", and the plug appears in DeviceManager2. Second, a stub presents a pin
 * that does not match the cloud's, so the bind screen shows the failure-reason button, and the
 * reasons screen shows the model name and the bind reason text.
 */
package com.garrevan.garrevan.adding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.APBindDeviceActivity;
import com.garrevan.garrevan.view.BindFailReasonActivity;
import com.garrevan.garrevan.view.CategoryListActivity;
import com.garrevan.garrevan.view.ScanCodeActivity;
import com.garrevan.garrevan.view.SmartBindStepTwo;
import com.garrevan.stubs.device.WifiConfigDevice;
import com.garrevan.util.DeviceBinder;

import org.json.JSONObject;
import org.junit.Test;

public class HotspotBindJobTest extends AddingJobTest {

    @Test
    public void hotspotScreenBindsAndAFailedBindShowsWhy() throws Exception {
        cloud.addDevice("ap-plug-5", "smplug", "Hotspot plug", "5555");
        // a device that gives a pin the cloud does not know it by
        cloud.addDevice("bad-plug-6", "smplug", "Other plug", "6666");
        // The stub's port is read back after start() and handed to DeviceBinder on the next lines.
        WifiConfigDevice hotspot = new WifiConfigDevice(0, "ap-plug-5", "smplug", "5555", "AA:BB:CC:00:00:05").start();
        // DeviceBinder's fields are static, so the app's bind traffic goes to this stub until they
        // are changed again.
        DeviceBinder.address = "127.0.0.1";
        DeviceBinder.port = hotspot.getPort();
        login(PHONE, 0);

        // the catalog's Wi-Fi plug is added by its hotspot: the scan screen's skip opens the hotspot screen
        CategoryListActivity categories = open(PageIntents.createIntent("app_category_list"));
        ListView list = categories.findViewById(R.id.category_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, "catalog");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are the catalog's JSON objects; the row whose "name" is "Wi-Fi plug" is
            // clicked.
            if ("Wi-Fi plug".equals(((JSONObject) list.getAdapter().getItem(i)).optString("name"))) {
                list.performItemClick(null, i, i);
            }
        }
        ScanCodeActivity scan = next(categories);
        // Skipping the scan is what leads to APBindDeviceActivity instead of a code-based bind.
        click(scan, R.id.btn_skip);
        APBindDeviceActivity ap = next(scan);
        ((EditText) ap.findViewById(R.id.et_wifi_name)).setText("HomeNet");
        ((EditText) ap.findViewById(R.id.et_wifi_password)).setText("secret-2");
        click(ap, R.id.btn_send_wifi);
        await(() -> DeviceManager2.getInstance().findDeviceById("ap-plug-5") != null, "hotspot device bound");
        assertEquals("HomeNet", hotspot.getSsid());
        // Because the scan was skipped, the device receives "noScan" as its code.
        assertEquals("noScan", hotspot.getCode());
        await(ap::isFinishing, "hotspot screen done");
        // The first stub is stopped before the second one is started and takes over
        // DeviceBinder.port.
        hotspot.stop();

        // the bind the cloud refuses: the bind screen offers the reasons
        WifiConfigDevice other = new WifiConfigDevice(0, "bad-plug-6", "smplug", "0000", "AA:BB:CC:00:00:06").start();
        DeviceBinder.port = other.getPort();
        Intent step = PageIntents.createIntent("app_bind_step");
        step.putExtra("bindDevice", "bind");
        step.putExtra("device_model", "smplug");
        // device_model_name is the text the reasons screen later shows as the model.
        step.putExtra("device_model_name", "Wi-Fi plug");
        SmartBindStepTwo bind = open(step);
        ((EditText) bind.findViewById(R.id.bind_wifi_name)).setText("HomeNet");
        click(bind, R.id.bind_step2_btn);
        View reason = bind.findViewById(R.id.btn_fail_reason);
        await(() -> reason.getVisibility() == View.VISIBLE, "bind failure");
        // After the refused bind the device is not in DeviceManager2.
        assertNull(DeviceManager2.getInstance().findDeviceById("bad-plug-6"));
        click(bind, R.id.btn_fail_reason);
        BindFailReasonActivity why = next(bind);
        assertEquals("Wi-Fi plug", ((TextView) why.findViewById(R.id.bind_fail_model)).getText().toString());
        assertTrue(((TextView) why.findViewById(R.id.bind_fail_reasons)).getText().toString()
                .contains(why.getString(R.string.bind_fail_reasons_bind).substring(0, 20)));
        other.stop();
    }
}
