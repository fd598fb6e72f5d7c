/*
 * Checks that messages pushed through the cloud end up stored, shown as notifications, listed and
 * opened. One message is pushed before login and is held as an offline message, then an alarm, a
 * fault and an official message arrive while connected. The test then reads the device's message
 * list, reaches the official list through the Me tab and opens the first row's detail page. Two
 * helpers read what the user sees: rows reads the list rows' titles, and titles reads the titles
 * of the message notifications.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.MsgDetailActivity;
import com.garrevan.garrevan.view.MsgListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageJobTest extends DeviceJobTest {

    /**
     * Reads only the rows the ListView has laid out as children, not the whole adapter, so rows
     * scrolled out of view are not returned. A child without a txt_title view is skipped.
     */
    private static List<String> rows(MsgListActivity page) {
        ListView list = page.findViewById(R.id.msg_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txt_title);
            if (title != null) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    /** Titles of the message notifications shown (other notifications, such as a service's, left out). */
    private static List<String> titles(NotificationManager notifications) {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null", so the equals checks
            // below never meet a null.
            String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (title.equals("Socket one") || title.equals("Welcome")) {
                out.add(title);
            }
        }
        // Sorting makes the result independent of posting order. The alarm and the fault from
        // dev-1 both carry the device's name, so with Welcome the list reads [Socket one, Socket
        // one, Welcome].
        Collections.sort(out);
        return out;
    }

    @Test
    public void pushedAndOfflineMessagesAreStoredListedAndNotified() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        // sent while the app is not connected: kept by the cloud as an offline message
        assertFalse(cloud.push(PHONE, "{\"cmd\":\"message\",\"id\":\"m1\",\"type\":3,\"title\":\"Offline news\","
                + "\"intro\":\"while away\",\"param\":\"Sent while you were away\"}"));
        // Login comes after the first push, because that push returned false and the message is
        // expected to arrive as an offline message once the app connects.
        login(2);
        await(() -> MsgUtil.countMsgsByType("typeOfficial") == 1, "offline message");

        // Now that the app is logged in, each push is expected to be delivered, so push returns
        // true.
        assertTrue(cloud.push(PHONE, "{\"cmd\":\"alarm\",\"from\":\"dev-1\",\"aid\":[1,2,5],\"msg\":\"Too hot\"}"));
        assertTrue(cloud.push(PHONE, "{\"cmd\":\"fault\",\"from\":\"dev-1\",\"fids\":[1]}"));
        assertTrue(cloud.push(PHONE, "{\"cmd\":\"message\",\"id\":\"m2\",\"type\":3,\"title\":\"Welcome\","
                + "\"intro\":\"hello\",\"param\":\"Thanks for using the app\"}"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the three notifications named in titles are counted. The offline message's title is
        // filtered out by titles, so it does not affect this check.
        await(() -> "[Socket one, Socket one, Welcome]".equals(titles(notifications).toString()), "notifications");

        MsgListActivity device = Robolectric.buildActivity(MsgListActivity.class, PageIntents.createIntent("app_msg_list")
                .putExtra("msgType", "typeDevice").putExtra("deviceId", "dev-1")).setup().get();
        // With deviceId dev-1 and msgType typeDevice, the list holds exactly the two rows that
        // came from the alarm and fault pushes for dev-1.
        assertEquals("[Overload, Socket one]", rows(device).toString());
        // the official messages from the Me tab's Messages row
        MainActivity main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();
        main.findViewById(R.id.indicator_me).performClick();
        // Idling runs the posted tab switch, so the Me tab's views exist before its Messages row
        // is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.me_msg_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the list from the intent the Me tab actually started, so the extras MainActivity
        // passes are part of what is tested.
        MsgListActivity official = Robolectric.buildActivity(MsgListActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // Welcome was received after Offline news and is expected in the first row.
        assertEquals("[Welcome, Offline news]", rows(official).toString());

        ListView list = official.findViewById(R.id.msg_list);
        // Row 0 is Welcome. Clicking it starts the detail page, whose content is that message's
        // param field.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(official).getNextStartedActivity();
        MsgDetailActivity page = Robolectric.buildActivity(MsgDetailActivity.class, detail).setup().get();
        assertEquals("Thanks for using the app", ((TextView) page.findViewById(R.id.content_txt)).getText().toString());
    }
}
