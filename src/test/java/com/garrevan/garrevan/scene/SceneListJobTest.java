package com.garrevan.garrevan.scene;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SceneListJobTest extends SceneTest {

    private static final String SCENE = "{\"name\":\"%s\",\"conditionType\":0,\"sceneFroms\":[{\"type\":0,\"orderNo\":0}],"
            + "\"sceneTos\":[{\"type\":4,\"orderNo\":0,\"deviceId\":\"heater1\",\"dvid\":1,\"value\":\"1\",\"deviceTypeId\":2}]}";

    @Test
    public void myAndRecommendedScenesAreListedSwitchedAppliedRenamedDeleted() throws Exception {
        int morning = cloud.addScene(PHONE, String.format(SCENE, "Morning"), 0);
        // Evening's action runs Morning
        cloud.addScene(PHONE, "{\"name\":\"Evening\",\"conditionType\":0,\"sceneFroms\":[{\"type\":0,\"orderNo\":0}],"
                + "\"sceneTos\":[{\"type\":2,\"orderNo\":0,\"rid\":\"" + morning + "\"}]}", 0);

        SmartSceneListActivity list = start(PageIntents.createIntent("app_smart_scene_list_new"));
        ListView custom = (ListView) list.findViewById(R.id.custom_scene_lv);
        ListView recommended = (ListView) list.findViewById(R.id.recommend_scene_lv);
        await(() -> custom.getAdapter().getCount() == 2 && recommended.getAdapter().getCount() == 1, "scenes");
        assertEquals(Arrays.asList("Morning", "Evening"), rows(custom, R.id.item_scene_list_title_tv));
        assertEquals(Arrays.asList("Heater"), rows(recommended, R.id.item_scene_list_title_tv));

        // a scene that is off is not run: the app says so and sends nothing
        row(custom, 0).findViewById(R.id.item_scene_list_execute_tv).performClick();
        assertEquals(list.getString(R.string.smart_scene_execute_scene_hint), ShadowToast.getTextOfLatestToast());

        // Evening, switched on and run, runs Morning: the heater is switched on
        row(custom, 1).findViewById(R.id.item_scene_list_switch_iv).performClick();
        await(() -> switchIcon(custom, 1) == R.drawable.scene_switch_on, "switched on");
        assertEquals(1, cloud.scene(PHONE, "Evening").get("status").getAsInt());
        TextView result = (TextView) list.findViewById(R.id.result_tv);
        row(custom, 1).findViewById(R.id.item_scene_list_execute_tv).performClick();
        await(() -> result.getText().toString().contains("Evening"), "run result");
        assertEquals("1", cloud.value("heater1", "1"));
        row(custom, 1).findViewById(R.id.item_scene_list_switch_iv).performClick();
        await(() -> switchIcon(custom, 1) == R.drawable.scene_switch_off, "switched off");
        assertEquals(0, cloud.scene(PHONE, "Evening").get("status").getAsInt());

        // the recommended scene (switch the heater off) is switched on and run
        row(recommended, 0).findViewById(R.id.item_scene_list_switch_iv).performClick();
        await(() -> switchIcon(recommended, 0) == R.drawable.scene_switch_on, "recommended switched on");
        row(recommended, 0).findViewById(R.id.item_scene_list_execute_tv).performClick();
        await(() -> "0".equals(cloud.value("heater1", "1")), "recommended run");

        custom.getOnItemLongClickListener().onItemLongClick(custom, null, 1, 0);
        pick(R.id.dialog_listview, 0);
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.edit)).setText("Night");
        click(rename, R.id.confirm);
        await(() -> rows(custom, R.id.item_scene_list_title_tv).contains("Night"), "renamed");
        assertEquals(Arrays.asList("Morning", "Night"), cloud.sceneNames(PHONE));

        custom.getOnItemLongClickListener().onItemLongClick(custom, null, 0, 0);
        pick(R.id.dialog_listview, 1);
        click(dialog(), R.id.confirm);
        await(() -> custom.getAdapter().getCount() == 1, "deleted");
        assertEquals(Arrays.asList("Night"), cloud.sceneNames(PHONE));
    }

    private static int switchIcon(ListView list, int position) {
        ImageView icon = (ImageView) row(list, position).findViewById(R.id.item_scene_list_switch_iv);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
