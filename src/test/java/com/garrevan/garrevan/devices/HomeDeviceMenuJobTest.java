/*
 * Exercises the long-press menu of home cards over two sockets. Renaming refuses a name another
 * device already has, and a new name is sent to the cloud. Moving a card to the top reorders the
 * list. Deleting unbinds the device when the user is its only member. The list starts in reverse
 * binding order, so "Socket two" comes first.
 */
package com.garrevan.garrevan.devices;

import static com.garrevan.garrevan.devices.HomeListJobTest.cards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeDeviceMenuJobTest extends DeviceJobTest {

    /**
     * Set by the test before menu() is used.
     */
    private MainActivity main;

    /** Long-presses the card at the given row of the device list and picks a menu row. */
    private void menu(int card, int row) {
        RecyclerView list = main.getHomeFragment().getView().findViewById(R.id.recycler_view);
        // The list's child 0 is not a device card, so card n is child n + 1.
        list.getChildAt(card + 1).findViewById(R.id.preview_layout).performLongClick();
        pick(row);
    }

    @Test
    public void renameSortAndUnbindFromTheLongPressMenu() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        login(2);
        main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();
        await(() -> cards(main).size() == 2, "home list");
        assertEquals("[Socket two, Socket one]", cards(main).toString());

        // rename: a name another device has is refused and the dialog stays; a new one is sent
        menu(1, 2);
        EditText edit = dialog().findViewById(com.garrevan.base.R.id.edit);
        edit.setText("Socket two");
        confirm();
        // The refusal shows a toast and leaves the dialog up for another try.
        assertEquals(main.getString(R.string.same_name_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        edit.setText("Lamp");
        confirm();
        await(() -> cards(main).toString().equals("[Socket two, Lamp]"), "renamed card");
        assertEquals("Lamp", cloud.deviceName("dev-1"));

        // move to top
        menu(1, 1);
        // Menu row 1 moves card 1, "Lamp", to the top.
        await(() -> cards(main).toString().equals("[Lamp, Socket two]"), "sorted list");

        // delete: the only member unbinds after confirming
        menu(1, 3);
        // Row 3 is delete, and the test waits until its confirm dialog is showing.
        await(() -> dialog().findViewById(com.garrevan.base.R.id.confirm) != null, "delete dialog");
        confirm();
        await(() -> cards(main).toString().equals("[Lamp]"), "list without the unbound device");
        // dev-2 is the one unbound, because after sorting "Socket two" was card 1.
        assertFalse(cloud.bound(PHONE, "dev-2"));
    }
}
