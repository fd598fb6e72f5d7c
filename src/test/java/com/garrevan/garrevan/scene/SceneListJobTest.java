/*
 * Seeds two scenes at the cloud, Morning and Evening, where Evening's action runs Morning by its
 * id, and opens the scene list. The steps share the list's state and run in order. A run while a
 * scene is off only shows a toast. Switching Evening on and running it switches the heater on, and
 * the recommended scene switches it off. A long press then renames Evening to Night and deletes
 * Morning. Finally, a pull-up with no network fails, yet the loaded row stays shown.
 */
package com.garrevan.garrevan.scene;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SceneListJobTest extends SceneTest {

    /**
     * %s is the scene name. The action sets data point 1 of heater1 to "1", which the later check
     * on cloud.value expects after Morning runs.
     */
    private static final String SCENE = "{\"name\":\"%s\",\"conditionType\":0,\"sceneFroms\":[{\"type\":0,\"orderNo\":0}],"
            + "\"sceneTos\":[{\"type\":4,\"orderNo\":0,\"deviceId\":\"heater1\",\"dvid\":1,\"value\":\"1\",\"deviceTypeId\":2}]}";

    @Test
    public void myAndRecommendedScenesAreListedSwitchedAppliedRenamedDeleted() throws Exception {
        // The id returned for Morning is put into Evening's action as its rid.
        int morning = cloud.addScene(PHONE, String.format(SCENE, "Morning"), 0);
        // Evening's action runs Morning
        cloud.addScene(PHONE, "{\"name\":\"Evening\",\"conditionType\":0,\"sceneFroms\":[{\"type\":0,\"orderNo\":0}],"
                + "\"sceneTos\":[{\"type\":2,\"orderNo\":0,\"rid\":\"" + morning + "\"}]}", 0);

        SmartSceneListActivity list = start(PageIntents.createIntent("app_smart_scene_list_new"));
        ListView custom = (ListView) list.findViewById(R.id.custom_scene_lv);
        ListView recommended = (ListView) list.findViewById(R.id.recommend_scene_lv);
        // Both lists load from the cloud, so the wait covers two custom scenes and one recommended
        // scene.
        await(() -> custom.getAdapter().getCount() == 2 && recommended.getAdapter().getCount() == 1, "scenes");
        assertEquals(Arrays.asList("Morning", "Evening"), rows(custom, R.id.item_scene_list_title_tv));
        assertEquals(Arrays.asList("Heater"), rows(recommended, R.id.item_scene_list_title_tv));

        // a scene that is off is not run: the app says so and sends nothing
        row(custom, 0).findViewById(R.id.item_scene_list_execute_tv).performClick();
        // Morning is off, so the app shows this hint instead of sending anything.
        assertEquals(list.getString(R.string.smart_scene_execute_scene_hint), ShadowToast.getTextOfLatestToast());

        // Evening, switched on and run, runs Morning: the heater is switched on
        row(custom, 1).findViewById(R.id.item_scene_list_switch_iv).performClick();
        // The wait compares the resource the switch icon was created from, because the list
        // redraws the row after the cloud answers.
        await(() -> switchIcon(custom, 1) == R.drawable.scene_switch_on, "switched on");
        assertEquals(1, cloud.scene(PHONE, "Evening").get("status").getAsInt());
        TextView result = (TextView) list.findViewById(R.id.result_tv);
        row(custom, 1).findViewById(R.id.item_scene_list_execute_tv).performClick();
        await(() -> result.getText().toString().contains("Evening"), "run result");
        // Running Evening ran Morning, which set the heater's data point 1 to "1".
        assertEquals("1", cloud.value("heater1", "1"));
        row(custom, 1).findViewById(R.id.item_scene_list_switch_iv).performClick();
        await(() -> switchIcon(custom, 1) == R.drawable.scene_switch_off, "switched off");
        assertEquals(0, cloud.scene(PHONE, "Evening").get("status").getAsInt());

        // the recommended scene (switch the heater off) is switched on and run
        row(recommended, 0).findViewById(R.id.item_scene_list_switch_iv).performClick();
        await(() -> switchIcon(recommended, 0) == R.drawable.scene_switch_on, "recommended switched on");
        row(recommended, 0).findViewById(R.id.item_scene_list_execute_tv).performClick();
        // The recommended scene sets the same data point back to "0".
        await(() -> "0".equals(cloud.value("heater1", "1")), "recommended run");

        // The listener is called directly with no view, for position 1, which is Evening. Menu
        // item 0 then opens the rename dialog.
        custom.getOnItemLongClickListener().onItemLongClick(custom, null, 1, 0);
        pick(R.id.dialog_listview, 0);
        Dialog rename = dialog();
        ((EditText) rename.findViewById(R.id.edit)).setText("Night");
        click(rename, R.id.confirm);
        await(() -> rows(custom, R.id.item_scene_list_title_tv).contains("Night"), "renamed");
        // The cloud keeps the order Morning, Night.
        assertEquals(Arrays.asList("Morning", "Night"), cloud.sceneNames(PHONE));

        // Position 0 is Morning. Menu item 1 deletes it, after the dialog is confirmed.
        custom.getOnItemLongClickListener().onItemLongClick(custom, null, 0, 0);
        pick(R.id.dialog_listview, 1);
        click(dialog(), R.id.confirm);
        await(() -> custom.getAdapter().getCount() == 1, "deleted");
        assertEquals(Arrays.asList("Night"), cloud.sceneNames(PHONE));

        // pulled up without a network: the load-more ends as failed and the loaded row stays shown
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved here so it can be restored when the test ends.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the load-more stops at the network check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PullToRefreshLayout pull = (PullToRefreshLayout) list.findViewById(R.id.pull_refresh_layout);
        ((ScrollView) pull.getChildAt(1)).fullScroll(View.FOCUS_DOWN);
        idle();
        long t = SystemClock.uptimeMillis();
        // The finger moves 100 dp up from y = 800. At density 1 it ends at 700, and at density 2
        // at 600.
        float to = 800 - 100 * pull.getResources().getDisplayMetrics().density;
        // All three events share the down time t, with the move at t + 50 and the release at t +
        // 100.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 800, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
        assertEquals(list.getString(R.string.tip_network_unavailable), ShadowToast.getTextOfLatestToast());
        // The layout's last child holds the load-more text, which ends as the load-failed string.
        assertEquals(list.getString(R.string.ptr_load_fail), ((TextView) pull.getChildAt(pull.getChildCount() - 1)).getText());
        assertEquals(View.VISIBLE, custom.getVisibility());
        // The failure view is shown while the list that was already loaded stays visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.custom_fail_layout).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /**
     * getCreatedFromResId gives the drawable resource the icon was loaded from, so it can be
     * compared with the on and off drawables.
     */
    private static int switchIcon(ListView list, int position) {
        ImageView icon = (ImageView) row(list, position).findViewById(R.id.item_scene_list_switch_iv);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
