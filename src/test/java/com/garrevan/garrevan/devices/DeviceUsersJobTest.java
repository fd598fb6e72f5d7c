/*
 * Tests the device users page for dev-1, which is bound first to the logged-in phone and then to
 * two members. The list shows only the members who are not host. Each row's menu can remove a
 * member or transfer the host role to that member. After each action the test checks both the list
 * and the cloud's member order, with the host first.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.DeviceUsersActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

public class DeviceUsersJobTest extends DeviceJobTest {

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.user_name)).getText().toString();
    }

    /**
     * Opens the row's popup menu through its operation icon and fires the given item through the
     * listener Robolectric recorded. It then confirms the dialog that follows.
     */
    private static void member(ListView list, int row, int menuItem) {
        list.getChildAt(row).findViewById(R.id.oper_flag).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        confirm();
    }

    @Test
    public void usersAreListedHostIsTransferredAndAMemberRemoved() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        // These members bind after the phone, so the phone stays host and only these two appear in
        // the list.
        for (String member : new String[] {"13800000010", "13800000011"}) {
            cloud.addUser(member, "pw");
            cloud.bind(member, "dev-1");
        }
        login(2);
        DeviceUsersActivity users = Robolectric.buildActivity(DeviceUsersActivity.class,
                PageIntents.createIntent("app_device_users").putExtra("did", "dev-1")).setup().get();
        ListView list = users.findViewById(R.id.user_list);
        TextView host = users.findViewById(R.id.host_name);
        await(() -> list.getChildCount() == 2, "members");
        assertEquals(PHONE, host.getText().toString());
        assertTrue("host name shown beside the host mark", host.getWidth() > 0);
        assertEquals("13800000010", name(list, 0));

        // Row 1 is 13800000011, so removing it leaves the phone and 13800000010 on the cloud.
        member(list, 1, R.id.cmd_unbind_user);
        await(() -> list.getChildCount() == 1, "member removed");
        assertEquals(Arrays.asList(PHONE, "13800000010"), cloud.members("dev-1"));

        // Transferring to the only remaining member swaps the roles, so the phone moves into the
        // list.
        member(list, 0, R.id.cmd_transfer_host);
        await(() -> "13800000010".equals(host.getText().toString()), "new host");
        assertEquals(PHONE, name(list, 0));
        // Once the user is no longer host, the old host's row offers no operation icon.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.oper_flag).getVisibility());
        assertEquals(Arrays.asList("13800000010", PHONE), cloud.members("dev-1"));
    }
}
