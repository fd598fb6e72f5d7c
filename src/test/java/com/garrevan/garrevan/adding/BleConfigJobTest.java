/*
 * A Robolectric test of the Bluetooth setup path. It seeds BleScanner with three advertising
 * devices and checks that the search screen lists only the plug and the hub. It then taps the
 * plug, sends Wi-Fi settings from the config screen and checks that only that BleDevice receives
 * them and that the plug ends up in DeviceManager2. A second part turns location off and checks
 * that the prompt's settings button still starts the location settings screen after the home
 * activity behind it has been destroyed.
 */
package com.garrevan.garrevan.adding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BleDeviceSearchActivity;
import com.garrevan.garrevan.view.ConfigSetWifiActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.machtalk.bleconfig.BleDevice;
import com.machtalk.bleconfig.BleScanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class BleConfigJobTest extends AddingJobTest {

    @Test
    public void searchListsCatalogDevicesAndTheChosenOneGetsTheWifiSettings() throws Exception {
        // Only the plug gets a cloud record, and the bind check below looks up this id.
        cloud.addDevice("ble-plug-1", "smplug", "BLE plug", "1234");
        // Bluetooth and location are on, and the app may use them
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Permission, an enabled adapter and enabled location are all set before the search opens,
        // so it scans instead of prompting; the last part of the test turns location off to reach
        // the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // The BleDevice objects are kept so their received SSID and password can be read back
        // after the screen sends them.
        BleDevice plug = new BleDevice("MTLINK", "AA:00:00:00:00:01", "smplug", "ble-plug-1");
        BleDevice hub = new BleDevice("MTLINK", "AA:00:00:00:00:02", "irhubs", "ble-hub-2");
        BleScanner.addDevice(plug);
        BleScanner.addDevice(hub);
        // Its model is not one the search lists, so it is filtered out and the expected count is 2
        // rather than 3.
        BleScanner.addDevice(new BleDevice("MTLINK", "AA:00:00:00:00:03", "qqqqqq", "ble-unknown-3"));
        login(PHONE, 0);

        // the search lists the devices whose model the catalog holds
        BleDeviceSearchActivity search = open(new Intent(app, BleDeviceSearchActivity.class));
        RecyclerView found = search.findViewById(R.id.rv_search);
        CategoryScanBleDeviceAdapter adapter = (CategoryScanBleDeviceAdapter) found.getAdapter();
        // The order check below relies on the adapter listing the plug before the hub.
        await(() -> adapter.getData().size() == 2, "found devices");
        List<String> macs = new ArrayList<String>();
        for (CategoryScanBleDeviceBean bean : adapter.getData()) {
            macs.add(bean.getDeviceMac());
        }
        assertEquals("[AA:00:00:00:00:01, AA:00:00:00:00:02]", macs.toString());

        // choose the plug
        found.measure(0, 0);
        found.layout(0, 0, 1080, 1920);
        // Position 0 is the plug, as the MAC list above shows.
        found.findViewHolderForAdapterPosition(0).itemView.performClick();
        ConfigSetWifiActivity config = next(search);
        // With an empty network name the screen only shows a toast, and nothing is sent.
        click(config, R.id.btn_send_wifi);
        assertEquals(config.getString(R.string.adding_wifi_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) config.findViewById(R.id.et_wifi_name)).setText("HomeNet");
        ((EditText) config.findViewById(R.id.et_wifi_password)).setText("secret-3");
        click(config, R.id.btn_send_wifi);
        await(() -> DeviceManager2.getInstance().findDeviceById("ble-plug-1") != null, "configured device bound");
        assertEquals("HomeNet", plug.getSsid());
        assertEquals("secret-3", plug.getPassword());
        // The hub's SSID stays null, which shows that only the chosen device was configured.
        assertNull(hub.getSsid());
        await(config::isFinishing, "config screen done");
        // BleScanner's devices are added through static calls, so they are cleared here before the
        // location-off part opens another search.
        BleScanner.clearDevices();

        // with location off, the prompt's settings button opens the location settings, also after
        // the home screen behind it is destroyed (which points AppGlobals.appContext at the app)
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // setup() takes the home activity through create, start and resume, so it exists behind
        // the search screen.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        BleDeviceSearchActivity offSearch = open(new Intent(app, BleDeviceSearchActivity.class));
        // The home screen is destroyed while the search is still open; the prompt's button must
        // still work afterwards.
        home.pause().stop().destroy();
        // With location off, the latest alert dialog is the prompt that offSearch showed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued main-looper work run, so the activity start has happened before it is
        // checked.
        idle();
        // The intent is read from offSearch's shadow, so it must have been started by the search
        // activity itself.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(offSearch).getNextStartedActivity().getAction());
    }
}
