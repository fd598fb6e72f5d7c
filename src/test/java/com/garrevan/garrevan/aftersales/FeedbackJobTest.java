/*
 * Tests the feedback page against the cloud. Setup registers a user bound to one device, logs in,
 * waits until DeviceManager2 holds that device and opens the page by its "app_feedback" action.
 * One test checks that the send button follows whether the text is blank, and that app feedback
 * arrives with its content and contact. The other test picks the device in the target dialog and
 * checks that the device feedback carries the device's id and name.
 */
package com.garrevan.garrevan.aftersales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.standin.CloudScreenTest;
import com.garrevan.garrevan.view.Feedback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The feedback page: a blank text is refused; app and device feedback reach the cloud. */
public class FeedbackJobTest extends CloudScreenTest {

    private Feedback page;

    /**
     * The device list must be loaded before launch, because the target dialog lists "APP" first
     * and then the devices.
     */
    @Before
    public void openFeedback() {
        cloud.addUser(USER, PASSWORD);
        cloud.addDevice("fb01", "socket", "Desk socket", "1234");
        cloud.bind(USER, "fb01");
        logIn();
        // The null check comes before isEmpty because the list can still be absent right after
        // login.
        await(() -> DeviceManager2.getInstance().getDevices() != null
                && !DeviceManager2.getInstance().getDevices().isEmpty(), "device list");
        page = launch(PageIntents.createIntent("app_feedback"));
    }

    private void type(String contact, String text) {
        ((EditText) page.findViewById(R.id.contact_edit)).setText(contact);
        ((EditText) page.findViewById(R.id.feedback_edit)).setText(text);
    }

    @Test
    public void blankFeedbackIsRefusedAndAppFeedbackReachesTheCloud() throws Exception {
        type("13800000012", "Timer");
        assertTrue(page.findViewById(R.id.btn_fun_text).isEnabled());
        // Text of spaces alone counts as blank, so the button turns disabled even though the field
        // is not empty.
        type("13800000012", "   ");
        assertFalse(page.findViewById(R.id.btn_fun_text).isEnabled());

        type("13800000012", "The timer page is hard to find");
        page.findViewById(R.id.btn_fun_text).performClick();

        // Sending happens asynchronously, so the test polls the cloud's "app" feedback list; each
        // entry is the request body as JSON text.
        await(() -> !cloud.feedback("app").isEmpty(), "app feedback");
        JSONObject sent = new JSONObject(cloud.feedback("app").get(0));
        assertEquals("The timer page is hard to find", sent.getString("content"));
        assertEquals("13800000012", sent.getString("contact"));
        // A successful send closes the page.
        await(page::isFinishing, "page closed");
    }

    @Test
    public void deviceFeedbackNamesTheDevicePicked() throws Exception {
        page.findViewById(R.id.arrow_more).performClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        assertEquals("APP", options.getAdapter().getItem(0));
        // Position 1 is the first device, after the "APP" entry at 0.
        options.performItemClick(null, 1, 1);
        type("13800000012", "It switches off by itself");
        page.findViewById(R.id.btn_fun_text).performClick();

        await(() -> !cloud.feedback("device").isEmpty(), "device feedback");
        JSONObject sent = new JSONObject(cloud.feedback("device").get(0));
        assertEquals("It switches off by itself", sent.getString("opinion"));
        assertEquals("fb01", sent.getString("deviceId"));
        // The device's name travels in the "gid" field.
        assertEquals("Desk socket", sent.getString("gid"));
        // Device feedback goes only to the device list and never to the app list.
        assertTrue(cloud.feedback("app").isEmpty());
    }
}
