/*
 * Drives the family screens end to end against the fake cloud. PHONE accepts Carol's invitation
 * and renames her, fails to find an unknown number, invites Bob, shares its socket with Carol and
 * finally removes her. Each step is checked twice: in cloud.family(PHONE), whose entries read
 * name:number:third-field (for example "null:13800000022:2" right after accepting), and in the
 * RecyclerView rows that row() finds by their nick_name text.
 */
package com.garrevan.garrevan.adding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.AddFamilyActivity;
import com.garrevan.garrevan.view.FamilyActivity;
import com.garrevan.garrevan.view.FamilyDetailActivity;
import com.garrevan.garrevan.view.FamilyShareDeviceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FamilyJobTest extends AddingJobTest {

    /**
     * These numbers double as the text row() matches in each row's nick_name view.
     */
    private static final String BOB = "13800000021";
    private static final String CAROL = "13800000022";

    @Test
    public void listInviteAcceptRenameShareAndDelete() throws Exception {
        cloud.addUser(BOB, "pw");
        cloud.addUser(CAROL, "pw");
        // Carol's invitation to PHONE is what the list shows first; right after acceptance the
        // cloud entry's name part is "null".
        cloud.inviteFamily(CAROL, PHONE, "Aunt");
        cloud.addDevice("fam-socket", "socket", "Kitchen socket", "1111");
        // The socket is bound to PHONE so it is the device offered on the share screen later.
        cloud.bind(PHONE, "fam-socket");
        login(PHONE, 1);

        // the list shows Carol's invitation: accept it
        FamilyActivity family = open(PageIntents.createIntent("app_me_my_family"));
        RecyclerView members = family.findViewById(R.id.family_container);
        // row() lays the list out again on each call, so polling it picks up rows added later.
        await(() -> row(members, CAROL) != null, "family list");
        row(members, CAROL).findViewById(R.id.btn_confirm).performClick();
        await(() -> cloud.family(PHONE).contains("null:" + CAROL + ":2"), "accepted");

        // name her
        idle();
        row(members, CAROL).findViewById(R.id.label_name).performClick();
        // The naming dialog opened by the label tap is the latest dialog.
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.edit)).setText("Niece");
        naming.findViewById(R.id.confirm).performClick();
        await(() -> cloud.family(PHONE).contains("Niece:" + CAROL + ":2"), "renamed");
        // The cloud holding the new name is not enough; the list's label must show it too.
        await(() -> row(members, CAROL) != null && "Niece".equals(
                ((TextView) row(members, CAROL).findViewById(R.id.label_name)).getText().toString()), "new name shown");

        // invite Bob: an unknown number first
        click(family, R.id.btn_fun1);
        AddFamilyActivity add = next(family);
        ((EditText) add.findViewById(R.id.add_family_account)).setText("13899999999");
        click(add, R.id.add_family_search);
        // An unknown number only produces the not-found toast, and the screen stays open.
        await(() -> add.getString(R.string.add_family_not_found).equals(ShadowToast.getTextOfLatestToast()), "not found");
        ((EditText) add.findViewById(R.id.add_family_account)).setText(BOB);
        click(add, R.id.add_family_search);
        // The invite button is enabled only once a search has found Bob.
        await(() -> add.findViewById(R.id.add_family_invite).isEnabled(), "Bob found");
        ((EditText) add.findViewById(R.id.add_family_relation)).setText("Brother");
        click(add, R.id.add_family_invite);
        await(add::isFinishing, "invited");
        // The message argument prints the whole family list if the entry is missing.
        assertTrue(cloud.family(PHONE).toString(), cloud.family(PHONE).contains("Brother:" + BOB + ":0"));
        await(() -> row(members, BOB) != null, "Bob listed");
        // Bob's new row carries the request flag after the invitation.
        assertEquals(View.VISIBLE, row(members, BOB).findViewById(R.id.request_flag).getVisibility());

        // share the socket with Carol
        row(members, CAROL).performClick();
        FamilyDetailActivity detail = next(family);
        // The details screen loads Carol's shared devices asynchronously; sharing waits for the
        // adapter.
        await(() -> ((ListView) detail.findViewById(R.id.device_list)).getAdapter() != null, "shared devices");
        click(detail, R.id.btn_share);
        FamilyShareDeviceActivity share = next(detail);
        ListView devices = share.findViewById(R.id.device_list);
        // Laying out the list creates child 0, which is the socket, the only device bound to
        // PHONE.
        devices.measure(0, 0);
        devices.layout(0, 0, 1080, 1920);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        click(share, R.id.btn_finish);
        // Sharing succeeds once the cloud has the socket bound to Carol as well.
        await(() -> cloud.bound(CAROL, "fam-socket"), "socket shared");
        await(share::isFinishing, "share screen done");

        // remove Carol from the family
        row(members, CAROL).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView operations = menu.findViewById(R.id.dialog_listview);
        operations.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Size 1 means only Bob's entry is left.
        await(() -> cloud.family(PHONE).size() == 1, "removed");
        await(() -> row(members, CAROL) == null, "Carol gone");
        assertFalse(cloud.family(PHONE).toString().contains(CAROL));
    }

    /** The member's row as the list lays it out, or null. */
    private static View row(RecyclerView members, String nickname) {
        // Measuring at exactly 1080 by 4000 and laying out gives the list room to create views for
        // every row, so rows below a normal screen height are found too.
        members.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 1080, 4000);
        // Only rows with a visible nick_name equal to the given number count; the first such row
        // is returned, and null if the list has none.
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            TextView nick = row.findViewById(R.id.nick_name);
            if (nick != null && nick.getVisibility() == View.VISIBLE && nickname.equals(nick.getText().toString())) {
                return row;
            }
        }
        return null;
    }
}
