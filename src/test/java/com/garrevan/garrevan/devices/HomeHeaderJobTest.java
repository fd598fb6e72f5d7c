/*
 * Checks the home header. The weather host is pointed at the cloud and LocationClient is given a
 * fixed place, so weather, temperature and air level must come back for that place. The step count
 * comes from today's records in DBUtil. After moving to a place added to the cloud, pulling the
 * list down must show that place's weather. The steps area must open MeHealthActivity with the
 * same step count.
 */
package com.garrevan.garrevan.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.MeHealthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeHeaderJobTest extends DeviceJobTest {

    private static String text(View header, int id) {
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherOfTheLocationAndStepsToTheHealthPage() {
        // Both settings are set before the home page is built, so the page reads them.
        ThirdPartyAppConfig.weatherHost = cloud.weatherHost();
        ThirdPartyAppConfig.callbackUrl = "appcode";
        LocationClient.setLocation(31.23, 121.47, "Huangpu");
        // Coarse location permission is granted before the home page is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        String today = CommonUtils.formatCurrentDate("yyyy-MM-dd");
        DBUtil.getInstance().recordStep(1000, today);
        // The two records for today give "3200 steps", which is 4200 - 1000, not their sum of
        // 5200.
        DBUtil.getInstance().recordStep(4200, today);
        device("dev-1", "Socket one");
        device("dev-2", "Socket two");
        login(2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, PageIntents.createIntent("app_main")).setup().get();
        View home = main.getHomeFragment().getView();
        // Weather arrives asynchronously, so the test waits for it before reading the other
        // fields.
        await(() -> "sunny".equals(text(home, R.id.txt_weather)), "weather");
        assertEquals("Huangpu", text(home, R.id.txt_location));
        assertEquals("22°", text(home, R.id.txt_temp));
        assertEquals("good", text(home, R.id.txt_air_level));
        assertEquals("3200 steps", text(home, R.id.txt_step_count));

        // moved to a place added to the stand-in: pulling the list down shows that place's weather
        cloud.addPlace("Sichuan", "Chengdu", 30.66, 104.07, "fog", 9, 120);
        LocationClient.setLocation(30.67, 104.06, "Jinjiang");
        main.getHomeFragment().onRefresh();
        await(() -> "fog".equals(text(home, R.id.txt_weather)), "weather of the second place");
        assertEquals("Jinjiang", text(home, R.id.txt_location));
        assertEquals("9°", text(home, R.id.txt_temp));
        assertEquals("moderately polluted", text(home, R.id.txt_air_level));

        home.findViewById(R.id.sport_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MeHealthActivity health = Robolectric.buildActivity(MeHealthActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The health page formats the same 3200 through the me_health_steps string.
        assertEquals(health.getString(R.string.me_health_steps, 3200), text(health.getWindow().getDecorView(), R.id.me_health_steps));
    }
}
