/*
 * Builds a scene through the add screen and checks what the cloud stores. The condition is a
 * weather kind picked in a dialog plus a city picked from province and city pickers, and the
 * action runs another scene. Two scenes are stored first, one with the last argument 1 and one
 * with 0, and only the first is offered as an action. Each chosen item starts another screen,
 * which next() launches from the intent the app started.
 */
package com.garrevan.garrevan.scene;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.scene.SmartSceneAddActivity;
import com.garrevan.view.custom.NumberPicker;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;

public class SceneWeatherJobTest extends SceneTest {

    @Test
    public void weatherInACityStartsAnotherScene() throws Exception {
        // The id returned here is what the saved action must carry, as a string, in rid.
        int lights = cloud.addScene(PHONE, "{\"name\":\"Lights\",\"conditionType\":0,\"sceneFroms\":[{\"type\":0}],"
                + "\"sceneTos\":[{\"type\":3,\"orderNo\":0}]}", 1);
        cloud.addScene(PHONE, "{\"name\":\"Off\",\"conditionType\":0,\"sceneFroms\":[{\"type\":0}],\"sceneTos\":[]}", 0);
        Intent intent = PageIntents.createIntent("app_smart_scene_add_new");
        intent.putExtra("isAddOrLookOrEdit", SmartSceneAddActivity.MODE_ADD);
        SmartSceneAddActivity add = start(intent);

        // if: rain in the city picked from the stand-in's provinces and cities
        add.findViewById(R.id.condition_add_iv).performClick();
        Activity condition = next();
        shadowOf((ListView) condition.findViewById(R.id.common_list_view)).performItemClick(3);
        Dialog weather = dialog();
        NumberPicker kinds = (NumberPicker) weather.findViewById(R.id.numberPicker1);
        // The weather kinds are filled in after a load, so the test waits for all six before
        // picking index 3, which is saved as "rain".
        await(() -> kinds.getDisplayedValues().length == 6, "weather kinds");
        kinds.setValue(3);
        click(weather, R.id.confirm);
        Dialog city = dialog();
        NumberPicker provinces = (NumberPicker) city.findViewById(R.id.numberPicker1);
        NumberPicker cities = (NumberPicker) city.findViewById(R.id.numberPicker2);
        // Cities follow the loaded provinces, so the test waits for them. Confirming with both
        // pickers at their first entries saves cityId 101.
        await(() -> Arrays.asList(cities.getDisplayedValues()).contains("Shanghai"), "cities");
        assertEquals(Arrays.asList("Shanghai", "Guangdong", "Beijing"), Arrays.asList(provinces.getDisplayedValues()));
        click(city, R.id.confirm);

        // then: run the scene "Lights" (only scenes that are on are offered)
        add.findViewById(R.id.action_add_iv).performClick();
        Activity action = next();
        shadowOf((ListView) action.findViewById(R.id.common_list_view)).performItemClick(1);
        Activity scenes = next();
        ListView sceneList = (ListView) scenes.findViewById(R.id.scene_list_view);
        // Only "Lights" is listed, because "Off" was stored with 0.
        await(() -> sceneList.getAdapter().getCount() == 1, "scenes that are on");
        shadowOf(sceneList).performItemClick(0);
        idle();

        ((EditText) add.findViewById(R.id.name_edit)).setText("Rainy day");
        add.findViewById(R.id.btn_fun_text).performClick();
        // The test waits for the add screen to finish before reading the stored scene back from
        // the cloud.
        await(() -> add.isFinishing(), "saved");
        JsonObject saved = cloud.scene(PHONE, "Rainy day");
        JsonObject when = saved.getAsJsonArray("sceneFroms").get(0).getAsJsonObject();
        assertEquals(3, when.get("type").getAsInt());
        assertEquals("rain", when.get("value").getAsString());
        assertEquals(101, when.get("cityId").getAsInt());
        JsonObject then = saved.getAsJsonArray("sceneTos").get(0).getAsJsonObject();
        assertEquals(2, then.get("type").getAsInt());
        assertEquals(String.valueOf(lights), then.get("rid").getAsString());
    }
}
