/*
 * Runs one long flow: an app upgrade, then a module (firmware) upgrade, then a second app download
 * from an address with a query. For the app, the home tab offers version 3.2.0 in a dialog, and
 * confirming starts UpdateService. The test then runs the service by hand, and it saves the apk in
 * the files dir and starts the installer. For the module, a newer socket firmware is released, and
 * the device's about page offers it and opens the module page. Confirming there shows progress on
 * the home card and ends with the new version on the about page. The main activity, the about page
 * and the captured download intent are reused across the parts, so the steps must run in this
 * order.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.UpdateService;
import com.garrevan.garrevan.view.DeviceAboutActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.ModuleUpdateActivity;
import com.garrevan.view.custom.RoundProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

public class UpgradeJobTest extends DeviceJobTest {

    @Test
    public void newerAppIsOfferedAndDownloadedAndModuleUpgradeRunsToTheNewVersion() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        cloud.releaseApp("3.2.0", 3100, "Faster panels");
        login(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();

        // the home tab checks the version a few seconds after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The dialog appears only after the delayed check above has run and the server has
        // answered.
        await(() -> dialog() != null && dialog().isShowing(), "upgrade offer");
        String offer = ((TextView) dialog().findViewById(com.garrevan.base.R.id.content)).getText().toString();
        // The offer text is passed as the message, so a failure shows what the dialog actually
        // said.
        assertTrue(offer, offer.contains("3.2.0") && offer.contains("Faster panels"));
        confirm();
        Intent download;
        // getNextStartedService removes started services in order. The loop skips any service
        // started before UpdateService and stops at the download intent.
        do {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UpdateService.class.getName().equals(download.getComponent().getClassName()));
        // Makes canRequestPackageInstalls report true, so the service can go on to start the
        // installer.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // The service does not run on its own under Robolectric, so it is created and started with
        // the captured intent and start id 1.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        await(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            // The installer is recognized by the apk MIME type on the started activity's intent.
            return started != null && "application/vnd.android.package-archive".equals(started.getType());
        }, "install of the downloaded file");
        // The file is named after the released version, so 3.2.0 gives garrevan-3.2.0.apk. A
        // length above zero shows the download wrote content.
        assertTrue(new File(main.getFilesDir(), "garrevan-3.2.0.apk").length() > 0);

        // module upgrade: the socket's model gets a newer firmware, which the device's about screen offers
        cloud.releaseFirmware("socket", "1.1");
        DeviceAboutActivity about = Robolectric.buildActivity(DeviceAboutActivity.class,
                PageIntents.createIntent("app_device_about").putExtra("deviceId", "dev-1")).setup().get();
        TextView version = about.findViewById(R.id.version_txt);
        await(() -> about.findViewById(R.id.version_img).getVisibility() == View.VISIBLE, "upgrade offered");
        // The about page shows this text while the offer badge is visible. After the upgrade the
        // same view is expected to read Version: 1.1_1.1.
        assertEquals("Version: 1_1", version.getText().toString());
        about.findViewById(R.id.version_layout).performClick();
        ModuleUpdateActivity module = Robolectric.buildActivity(ModuleUpdateActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals("1.1", ((TextView) module.findViewById(R.id.version_txt)).getText().toString());
        module.findViewById(R.id.update_btn).performClick();
        confirm();
        // the device reports its progress on the home card, up to done; then it runs the new version
        RecyclerView list = main.getHomeFragment().getView().findViewById(R.id.recycler_view);
        // The third card is used, and the title check below confirms it is dev-1's card before its
        // progress is read.
        View card = list.getChildAt(2);
        assertEquals("Socket one", ((TextView) card.findViewById(R.id.title_txt)).getText().toString());
        await(() -> card.findViewById(R.id.device_upgrade_layout).getVisibility() == View.VISIBLE, "upgrade progress");
        assertTrue(((RoundProgressBar) card.findViewById(R.id.device_upgrade_percent)).getProgress() > 0);
        // The about page built earlier is still live, so this waits for it to refresh itself once
        // the device reports the new version.
        await(() -> "Version: 1.1_1.1".equals(version.getText().toString()), "new version");
        // With no newer firmware left to offer, the badge is hidden.
        assertEquals(View.GONE, about.findViewById(R.id.version_img).getVisibility());

        // an app address with a '/' after ".apk" (in its query) still names the file and fetches it
        File apk = new File(main.getFilesDir(), "garrevan-3.2.0.apk");
        // Deleting the file first means the length check at the end can pass only if the second
        // run fetched the file again.
        assertTrue(apk.delete());
        Intent odd = new Intent(main, UpdateService.class).putExtra(UpdateService.EXTRA_UPDATE_URL,
                download.getStringExtra(UpdateService.EXTRA_UPDATE_URL) + "?src=a/b");
        Robolectric.buildService(UpdateService.class, odd).create().startCommand(0, 2);
        await(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            return started != null && "application/vnd.android.package-archive".equals(started.getType());
        }, "install of the file from the address with a query");
        assertTrue(apk.length() > 0);
    }
}
