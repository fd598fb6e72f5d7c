/*
 * Has the cloud push an alarm to a logged-in user and checks that the SDK rebroadcasts it as an
 * Intent whose extra holds the message JSON.
 */
package com.ixritec.machtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class PushJobTest extends CloudJobTest {

    @Test
    public void alarmPushedByTheServerIsBroadcastUnderItsAction() throws Exception {
        String phone = "13800000004";
        cloud.addUser(phone, "pw");
        loggedIn(phone, "pw");

        // push returns true when the cloud delivered the message to a connected session.
        assertEquals(true, cloud.push(phone, "{\"cmd\":\"alarm\",\"from\":\"dev-a\",\"content\":\"smoke\"}"));
        await(() -> alarm() != null, "alarm broadcast");
        JSONObject detail = new JSONObject(alarm().getStringExtra("msgDetailInfo"));
        assertEquals("smoke", detail.getString("content"));
        assertEquals("dev-a", detail.getString("from"));
    }

    /**
     * Scans every broadcast recorded so far and returns the first with the alarm action, or null,
     * which keeps await polling.
     */
    private Intent alarm() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.machtalk.sdk.msgAlarm".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
