/*
 * Checks that scene run records are listed ten at a time: twelve records are stored in the cloud,
 * the scene list screen is opened, title2 is clicked, and the first ten groups appear. A pull-up
 * at the end of the list loads the last two. A further pull-up leaves the layout's last child
 * showing the no-more text. The SceneTest helpers start the screen and run the main looper, and
 * pullUp fakes the gesture with touch events.
 */
package com.garrevan.garrevan.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.scene.SmartSceneListActivity;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;

import org.junit.Test;

public class SceneRecordJobTest extends SceneTest {

    @Test
    public void recordsAreListedPageByPage() throws Exception {
        // Twelve records, one minute apart, so a page of ten leaves two for the second page.
        for (int i = 1; i <= 12; i++) {
            cloud.addSceneRecord(PHONE, "Run " + i, 1500000000000L + i * 60000L);
        }
        SmartSceneListActivity list = start(PageIntents.createIntent("app_smart_scene_list_new"));
        list.findViewById(R.id.title2).performClick();
        idle();
        ExpandableListView records = (ExpandableListView) list.findViewById(R.id.listView);
        // Records come over HTTP and are posted to the main looper, so the test waits for them;
        // the count of 10 fixes the page size.
        await(() -> records.getExpandableListAdapter().getGroupCount() == 10, "first page");
        assertEquals("Run 1", name(records, 0));
        // the first record's date heads the list
        TextView date = (TextView) records.getChildAt(0).findViewById(R.id.date_tv);
        // getChildAt(0) is the first laid-out child, so this reads the date row as the user sees
        // it, not a view built from the adapter.
        assertTrue(date.isShown() && date.getText().length() > 0);

        // pull up at the end of the list: the next page
        PullToRefreshLayout pull = (PullToRefreshLayout) records.getParent();
        pullUp(pull);
        await(() -> records.getExpandableListAdapter().getGroupCount() == 12, "second page");
        assertEquals("Run 12", name(records, 11));
        // everything is shown: a further pull asks for nothing more
        pullUp(pull);
        assertEquals(list.getString(R.string.ptr_load_no_more), ((TextView) pull.getChildAt(pull.getChildCount() - 1)).getText());
    }

    /**
     * Builds a fresh group view with no view to reuse, so groups that are not laid out on screen
     * can be read too.
     */
    private static String name(ExpandableListView list, int group) {
        return ((TextView) list.getExpandableListAdapter().getGroupView(group, true, null, list)
                .findViewById(R.id.name_tv)).getText().toString();
    }

    /** Scrolls to the end of the list and pulls up. */
    private static void pullUp(PullToRefreshLayout layout) {
        ExpandableListView list = (ExpandableListView) layout.findViewById(R.id.listView);
        list.setSelection(list.getCount() - 1);
        idle();
        long t = SystemClock.uptimeMillis();
        float from = 800;
        // The move goes up by 100 dp: at density 2.0 it runs from 800 to 600 px.
        float to = from - 100 * layout.getResources().getDisplayMetrics().density;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, to, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, to, 0));
        // Runs the load that the release sets off.
        idle();
    }
}
