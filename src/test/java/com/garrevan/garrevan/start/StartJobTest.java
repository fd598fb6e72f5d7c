package com.garrevan.garrevan.start;

import android.support.v4.view.GravityCompat;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.GuideActivity;
import com.garrevan.garrevan.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The program starts: Application, launcher, guide on first use, the main screen afterwards. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w360dp-h1600dp")
public class StartJobTest {

    @After
    public void stopCloud() {
        StandInApp.cloud.stop();
    }

    /** The drawing pass that slides the drawer (Robolectric does not draw). */
    private static boolean drawerSlid(MainActivity main) {
        main.drawerLayout.computeScroll();
        return true;
    }

    @Test
    public void launcherOpensGuideOnFirstUseThenMainWithItsTabsAndDrawer() {
        AppHost host = new AppHost(false);
        host.launch();
        host.awaitScreen(GuideActivity.class);
        host.click(R.id.btn_enter);
        MainActivity main = host.awaitScreen(MainActivity.class);
        host.await(() -> AppHost.texts(main).containsAll(List.of("Home", "Mall", "Discover", "Me")), "the four tabs");
        host.click(R.id.btn_group);
        host.await(() -> drawerSlid(main) && main.drawerLayout.isDrawerOpen(GravityCompat.START), "drawer open");

        host.back(); // closes the drawer
        host.await(() -> drawerSlid(main) && !main.drawerLayout.isDrawerOpen(GravityCompat.START), "drawer closed");
        host.back(); // leaves the app
        host.await(() -> host.top() == null, "app closed");

        // started again in a new process (the splash's once-per-process flag is fresh there)
        CloudWindowApp.splashShown = false;
        host.launch();
        host.awaitScreen(MainActivity.class);
    }
}
