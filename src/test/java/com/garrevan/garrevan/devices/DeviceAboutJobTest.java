package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.DeviceAboutActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceAboutJobTest extends DeviceJobTest {

    @Test
    public void aboutShowsTheVersions() {
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        login(2);
        DeviceAboutActivity about = Robolectric.buildActivity(DeviceAboutActivity.class,
                PageIntents.createIntent("app_device_about").putExtra("deviceId", "dev-1")).setup().get();
        TextView version = about.findViewById(R.id.version_txt);
        // device firmware version "_" module version, as the server reports them
        await(() -> "Version: 1_1".equals(version.getText().toString()), "versions");
        assertEquals("Device ID: dev-1", ((TextView) about.findViewById(R.id.tv_device_id)).getText().toString());
    }
}
