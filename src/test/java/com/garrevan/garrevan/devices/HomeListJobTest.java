/*
 * Checks the home device list against the cloud and provides cards, the list reader that other
 * device tests share. Two sockets are bound, one of them offline. The list must show them newest
 * first, with the offline one marked. A pull-down refresh must pick up a third device bound later.
 * A status message for an unknown device must leave the list unchanged.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class HomeListJobTest extends DeviceJobTest {

    /** The home list's cards: name, and "offline" when the card says so. */
    static List<String> cards(MainActivity main) {
        // Only children with a title view count as cards, and other rows are skipped.
        RecyclerView list = main.getHomeFragment().getView().findViewById(R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            TextView title = card.findViewById(R.id.title_txt);
            if (title != null) {
                TextView status = card.findViewById(R.id.device_status);
                // For example, "Socket two" with a visible status "Offline" becomes "Socket two
                // Offline", while a hidden status adds nothing.
                out.add(title.getText() + (status.getVisibility() == View.VISIBLE ? " " + status.getText() : ""));
            }
        }
        return out;
    }

    @Test
    public void homeListShowsServerDevicesAndRefreshPicksUpANewOne() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        // dev-2 is marked offline before login, so the list loads it as offline.
        cloud.setOnline("dev-2", false);
        login(2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();
        await(() -> cards(main).size() == 2, "home list");
        assertEquals("[Socket two Offline, Socket one]", cards(main).toString());

        device("dev-3", "Socket three");
        main.getHomeFragment().onRefresh();
        await(() -> cards(main).size() == 3, "refreshed list");
        assertEquals("[Socket three, Socket two Offline, Socket one]", cards(main).toString());

        // a status message for a device id no card has leaves the list as it is
        HandlerRegistry.sendMsg(2005, "dev-none");
        // The looper is idled so the message is handled before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Socket three, Socket two Offline, Socket one]", cards(main).toString());
    }
}
