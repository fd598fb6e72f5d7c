/*
 * Builds a scene through the editor pages and checks what the cloud stored, then renames it. It
 * starts from the scene list and opens the add page. A timing condition is set at 07:30, and an
 * action sets the heater's temperature to 26 through a number input. After the name is entered,
 * the scene is saved. Each page is built from the intent the previous page started, so next() must
 * follow the click that starts it. The list page built first stays live and is checked for the
 * saved and renamed rows.
 */
package com.garrevan.garrevan.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.scene.SmartSceneAddActivity;
import com.garrevan.garrevan.view.scene.SmartSceneConditionOrActionActivity;
import com.garrevan.garrevan.view.scene.SmartSceneDeviceAttributeActivity;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.garrevan.view.custom.NumberPicker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class SceneCreateJobTest extends SceneTest {

    @Test
    public void sceneWithTimingAndDeviceNumberActionIsSavedListedAndEdited() throws Exception {
        SmartSceneListActivity list = start(PageIntents.createIntent("app_smart_scene_list_new"));
        list.findViewById(R.id.btn_fun1).performClick();
        // The save button stays disabled until the scene has a name, a condition and an action.
        SmartSceneAddActivity add = next();
        // no name, condition or action yet: the scene cannot be saved
        assertFalse(add.findViewById(R.id.btn_fun_text).isEnabled());

        // if: every day at 07:30
        add.findViewById(R.id.condition_add_iv).performClick();
        SmartSceneConditionOrActionActivity condition = next();
        // Item 1 of the condition choices opens the timing page.
        shadowOf((ListView) condition.findViewById(R.id.common_list_view)).performItemClick(1);
        Activity timing = next();
        ((NumberPicker) timing.findViewById(R.id.hour_np)).setValue(7);
        ((NumberPicker) timing.findViewById(R.id.minute_np)).setValue(30);
        timing.findViewById(R.id.time_tv2).performClick();
        timing.findViewById(R.id.btn_fun_text).performClick();
        // Idling lets both the timing page and the condition chooser finish before the add page is
        // used again.
        idle();
        assertTrue(timing.isFinishing() && condition.isFinishing());

        // then: the heater's temperature (a number attribute of its description) = 26
        add.findViewById(R.id.action_add_iv).performClick();
        SmartSceneConditionOrActionActivity action = next();
        ListView devices = (ListView) action.findViewById(R.id.user_device_list_view);
        // The bound devices load from the cloud, and exactly one is expected.
        await(() -> devices.getAdapter().getCount() == 1, "my devices");
        shadowOf(devices).performItemClick(0);
        SmartSceneDeviceAttributeActivity attribute = next();
        ListView attributes = (ListView) attribute.findViewById(R.id.device_list_view);
        // The attribute rows come from the device's description, which holds two.
        await(() -> attributes.getAdapter().getCount() == 2, "attributes");
        assertEquals(Arrays.asList("power", "temperature"), rows(attributes, R.id.name_tv));
        // Row 1 is temperature, a number attribute, so a number-input page opens for a result.
        shadowOf(attributes).performItemClick(1);
        // The request is peeked, not taken, because next() below takes the started intent, while
        // receiveResult needs the original request.
        ShadowActivity.IntentForResult forResult = shadowOf(attribute).peekNextStartedActivityForResult();
        Activity number = next();
        ((EditText) number.findViewById(R.id.value_et)).setText("26");
        number.findViewById(R.id.btn_fun_text).performClick();
        // Robolectric does not route results between activities built separately, so the number
        // page's result code and intent are handed to the attribute page by hand.
        shadowOf(attribute).receiveResult(forResult.intent, shadowOf(number).getResultCode(),
                shadowOf(number).getResultIntent());
        attribute.findViewById(R.id.btn_fun_text).performClick();
        idle();

        ((EditText) add.findViewById(R.id.name_edit)).setText("Wake up");
        assertTrue(add.findViewById(R.id.btn_fun_text).isEnabled());
        add.findViewById(R.id.btn_fun_text).performClick();
        await(() -> add.isFinishing(), "saved");
        JsonObject saved = cloud.scene(PHONE, "Wake up");
        JsonObject when = saved.getAsJsonArray("sceneFroms").get(0).getAsJsonObject();
        assertEquals(1, when.get("type").getAsInt());
        // The time is stored as seconds since midnight: (7 × 60 + 30) × 60 = 27000 for 07:30.
        assertEquals((7 * 60 + 30) * 60, when.get("time").getAsInt());
        // 0x7F is 127, with the seven low bits set, which is the value expected for every day.
        assertEquals(0x7F, when.get("period").getAsInt());
        JsonObject then = saved.getAsJsonArray("sceneTos").get(0).getAsJsonObject();
        // The action names the heater's device id, the data point dvid 3 and the value "26" as a
        // string.
        assertEquals("heater1", then.get("deviceId").getAsString());
        assertEquals(3, then.get("dvid").getAsInt());
        assertEquals("26", then.get("value").getAsString());
        ListView custom = (ListView) list.findViewById(R.id.custom_scene_lv);
        // The list page built first refreshes after the save and shows only the new scene.
        await(() -> rows(custom, R.id.item_scene_list_title_tv).equals(Arrays.asList("Wake up")), "listed");

        // edit: open it, then edit its name
        shadowOf(custom).performItemClick(0);
        // Opening a saved scene shows it read-only. The button below opens another add page for
        // editing.
        SmartSceneAddActivity view = next();
        // the stand-in named the action's device and data point
        ListView actions = (ListView) view.findViewById(R.id.action_list_view);
        // The action row shows the data point name with its value on the left, and the device name
        // on the right.
        assertEquals(Arrays.asList("temperature 26"), rows(actions, R.id.item_left_tv1));
        assertEquals(Arrays.asList("Heater"), rows(actions, R.id.item_right_tv1));
        view.findViewById(R.id.btn_fun_text).performClick();
        SmartSceneAddActivity edit = next();
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Wake up late");
        edit.findViewById(R.id.btn_fun_text).performClick();
        await(() -> rows(custom, R.id.item_scene_list_title_tv).equals(Arrays.asList("Wake up late")), "edited");
        // The rename replaces the scene at the cloud, so only one name remains.
        assertEquals(Arrays.asList("Wake up late"), cloud.sceneNames(PHONE));
        // Editing only the name keeps the action value that was saved before.
        assertEquals("26", cloud.scene(PHONE, "Wake up late").getAsJsonArray("sceneTos").get(0).getAsJsonObject()
                .get("value").getAsString());
    }
}
