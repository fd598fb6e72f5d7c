/*
 * Edits a device condition on the condition setting screen and checks the result it hands back.
 * The screen opens with a power condition already set on heater1 and shows one row per attribute.
 * A row click opens a dialog whose relation and value pickers set that attribute's condition.
 * Setting temperature clears power, so the returned fromData holds one entry. The attribute
 * description is then replaced with a range from -10 to 10 and the screen is reopened, to check
 * that a value index counts from the range's minimum.
 */
package com.garrevan.garrevan.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.SmartConSettingActivity;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.google.gson.Gson;
import com.ixritec.machtalk.bean.export.DeviceAttributeInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class SmartConSettingJobTest extends SceneTest {

    @Test
    public void conditionIsSetOnADeviceAttributeAndReturned() throws Exception {
        // the device list loaded at login gives the heater's type, described by the stand-in
        await(() -> {
            // "heater" is the model the heater device was added with at login; the test waits
            // until its description has arrived and has conditions.
            DeviceType type = DeviceTypeManager.getInstance().findByModelId("heater");
            return type != null && !type.isConditionEmpty();
        }, "device type described");

        // opened to edit a condition: the heater is on
        Intent intent = PageIntents.createIntent("app_smart_con_setting");
        intent.putExtra("from", 1);
        // The existing condition: dvid 1 (power), opt 3, value "1", shown below as switch_on.
        intent.putExtra("result", "{\"did\":\"heater1\",\"fromData\":[{\"did\":\"heater1\",\"dvid\":1,\"opt\":3,\"value\":\"1\"}]}");
        SmartConSettingActivity setting = start(intent);
        assertEquals("Heater", ((TextView) setting.findViewById(R.id.cur_device)).getText().toString());
        ListView dvids = (ListView) setting.findViewById(R.id.dvid_list);
        assertEquals(Arrays.asList("power", "temperature"), rows(dvids, R.id.dvid_name));
        // The temperature row is blank because the given condition only sets power.
        assertEquals(Arrays.asList(setting.getString(R.string.switch_on), ""), rows(dvids, R.id.dvid_value));

        // changed to: temperature > 26
        shadowOf(dvids).performItemClick(1);
        Dialog relation = dialog();
        ((NumberPicker) relation.findViewById(R.id.relation_picker)).setValue(0);
        ((NumberPicker) relation.findViewById(R.id.value_picker)).setValue(26);
        click(relation, R.id.confirm);
        // Relation index 0 with value 26 reads ">26", and the power row is now blank.
        assertEquals(Arrays.asList("", ">26"), rows(dvids, R.id.dvid_value));
        setting.findViewById(R.id.finish_txt).performClick();

        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        JSONObject result = new JSONObject(shadowOf(setting).getResultIntent().getStringExtra("data"));
        assertEquals("heater1", result.getString("did"));
        JSONArray from = result.getJSONArray("fromData");
        assertEquals(1, from.length());
        // Temperature's dvid is 3, the aid it has in the description set below; relation index 0
        // comes back as opt 1.
        assertEquals(3, from.getJSONObject(0).getInt("dvid"));
        assertEquals(1, from.getJSONObject(0).getInt("opt"));
        assertEquals("26", from.getJSONObject(0).getString("value"));

        // described as -10..10 instead, the picker lists the numbers from index 0: the one shown, -3, is saved
        DeviceTypeManager.getInstance().findByModelId("heater").setAttrs(new Gson().fromJson("{\"attrs\":["
                + "{\"aid\":1,\"name\":\"power\",\"type\":2,\"min\":0,\"max\":1,\"cond\":3},"
                + "{\"aid\":3,\"name\":\"temperature\",\"type\":1,\"min\":-10,\"max\":10,\"cond\":3}]}",
                DeviceAttributeInfo.class).getAttrs());
        // Started again with the same intent, so the new range from setAttrs is read.
        setting = start(intent);
        dvids = (ListView) setting.findViewById(R.id.dvid_list);
        shadowOf(dvids).performItemClick(1);
        relation = dialog();
        ((NumberPicker) relation.findViewById(R.id.relation_picker)).setValue(0);
        ((NumberPicker) relation.findViewById(R.id.value_picker)).setValue(7);
        click(relation, R.id.confirm);
        // Index 7, counted from the minimum -10, gives -10 + 7 = -3.
        assertEquals(Arrays.asList("", ">-3"), rows(dvids, R.id.dvid_value));
        setting.findViewById(R.id.finish_txt).performClick();
        from = new JSONObject(shadowOf(setting).getResultIntent().getStringExtra("data")).getJSONArray("fromData");
        assertEquals("-3", from.getJSONObject(0).getString("value"));
    }
}
