/*
 * Checks a home card whose device package is still loading. After the list shows the one socket,
 * the socket's DeviceType is set to Loading and the adapter redrawn, so the card must show its
 * loading layout. DeviceResourceUpdater then downloads the package. The card must then hide the
 * loading layout and show its main preview.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.util.DeviceResourceUpdater;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.function.Supplier;

/** Beside HomeListJobTest: each device job runs in its own JVM, as the app's singletons outlive a test. */
public class HomeCardLoadingJobTest extends DeviceJobTest {

    @Test
    public void cardDrawnWhileItsPackageLoadsShowsTheDeviceOnceItArrives() {
        device("dev-1", "Socket one");
        login(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();
        await(() -> HomeListJobTest.cards(main).size() == 1, "home list");
        RecyclerView list = main.getHomeFragment().getView().findViewById(R.id.recycler_view);
        // The card is looked up again on every call, because a redraw can rebind rows. It is the
        // first child that contains a loading layout, or null when no child does.
        Supplier<View> card = () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.device_load_layout) != null) {
                    return list.getChildAt(i);
                }
            }
            return null;
        };

        DeviceType type = DeviceTypeManager.getInstance().findByModelId("socket");
        type.setStatus(DeviceType.Status.Loading);
        // The adapter is told of the change and the looper is idled, so the card is rebound with
        // the Loading status.
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.get().findViewById(R.id.device_load_layout).getVisibility());

        DeviceResourceUpdater.downloadDeviceConfig(type);
        // A loaded card hides the loading layout with GONE, not INVISIBLE.
        await(() -> card.get().findViewById(R.id.device_load_layout).getVisibility() == View.GONE,
                "card redrawn once the package is in");
        assertEquals(View.VISIBLE, card.get().findViewById(R.id.preview_layout_main).getVisibility());
    }
}
