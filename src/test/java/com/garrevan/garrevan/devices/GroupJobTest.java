/*
 * Runs a group through its whole life from the home page of three sockets. The group is created
 * through EditGroupNameActivity and SelectDeviceActivity. The home list is then filtered through
 * the drawer, and the group is renamed and deleted from its row's menu. Cloud groups are read as
 * strings made of a name, a colon and a comma-separated device part, so "Bedroom:" is a group with
 * no devices. The inherited pick, confirm and dialog helpers drive the dialogs, and cards reads
 * the home list.
 */
package com.garrevan.garrevan.devices;

import static com.garrevan.garrevan.devices.HomeListJobTest.cards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.EditGroupNameActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.SelectDeviceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class GroupJobTest extends DeviceJobTest {

    /**
     * Idles the main looper so a posted start is recorded, then returns the next intent the
     * activity started.
     */
    private Intent next(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void createFilterRenameAndDeleteAGroup() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        device("dev-3", "Socket three");
        login(3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();
        await(() -> cards(main).size() == 3, "home list");

        // create: the name page refuses an empty name, then the devices are picked
        main.addGroup(null);
        // The name page is the activity that addGroup started.
        EditGroupNameActivity name = Robolectric.buildActivity(EditGroupNameActivity.class, next(main)).setup().get();
        Button nextStep = name.findViewById(R.id.add_group_btn);
        EditText nameEdit = name.findViewById(R.id.group_name);
        nameEdit.requestFocus();
        nameEdit.setText("   ");
        // A name of spaces alone is treated as empty, so the next step stays disabled.
        assertFalse(nextStep.isEnabled());
        nameEdit.setText("Bedroom");
        assertTrue(nextStep.isEnabled());
        nextStep.performClick();
        await(name::isFinishing, "group made");
        // The group exists on the cloud before any devices are picked, with an empty device part.
        assertEquals(Collections.singletonList("Bedroom:"), cloud.groups(PHONE));

        SelectDeviceActivity select = Robolectric.buildActivity(SelectDeviceActivity.class, next(name)).setup().get();
        ListView devices = select.findViewById(R.id.device_list);
        // Picks rows 0 and 2 of the three devices, so the saved group holds two.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        devices.performItemClick(devices.getChildAt(2), 2, 2);
        select.findViewById(R.id.btn_fun_text).performClick();
        await(select::isFinishing, "devices of the group saved");
        assertEquals(1, cloud.groups(PHONE).size());
        // Splitting on commas counts the devices: for example, "Bedroom:x,y" gives two pieces,
        // while "Bedroom:x" would give one.
        assertEquals(2, cloud.groups(PHONE).get(0).split(",").length);

        // filter: the drawer's group row shows only its devices, "all devices" all of them
        ListView drawer = main.findViewById(R.id.group_list);
        // Drawer row 0 is "all devices" and row 1 is the new group.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        await(() -> cards(main).size() == 2, "filtered list");
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        await(() -> cards(main).size() == 3, "whole list");

        // rename and delete from the group row's menu
        drawer.getChildAt(1).findViewById(R.id.group_menu_icon).performClick();
        // Row 0 of the group menu is rename and row 2 is delete.
        pick(0);
        ((EditText) dialog().findViewById(com.garrevan.base.R.id.edit)).setText("Kids");
        confirm();
        // The rename is checked on the cloud first and then on the drawer row.
        await(() -> cloud.groups(PHONE).get(0).startsWith("Kids:"), "renamed group");
        await(() -> "Kids".equals(((android.widget.TextView) drawer.getChildAt(1).findViewById(R.id.group_name))
                .getText().toString()), "renamed row");

        drawer.getChildAt(1).findViewById(R.id.group_menu_icon).performClick();
        pick(2);
        confirm();
        await(() -> cloud.groups(PHONE).isEmpty(), "deleted group");
        // Only the "all devices" row is left.
        await(() -> drawer.getAdapter().getCount() == 1, "drawer without the group");
    }
}
