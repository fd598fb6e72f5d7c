package com.garrevan.garrevan.start;

import android.app.Activity;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.GuideActivity;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (start.sh), not part of the test suite (surefire does not pick this name): the
 * app from its launcher under Robolectric, against the stand-in cloud already running
 * (-Dcloud.ports=http,login), printing each screen it reaches. The user passes the guide, logs in
 * from the main screen with -Dstart.phone and -Dstart.password, then looks at the Me tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w360dp-h1600dp")
public class StartApp {

    @Test
    public void run() {
        AppHost host = new AppHost(true);
        host.launch();
        Activity first = host.await(() -> host.top() instanceof GuideActivity || host.top() instanceof MainActivity,
                "guide or main screen");
        if (first instanceof GuideActivity) {
            host.run(1000);
            host.click(R.id.btn_enter);
        }
        host.awaitScreen(MainActivity.class);
        host.click(R.id.nologin_txt);
        host.awaitScreen(LoginActivity.class);
        host.type(R.id.login_name_edit, System.getProperty("start.phone"));
        host.type(R.id.login_pwd_edit, System.getProperty("start.password"));
        host.click(R.id.login_btn);
        host.awaitScreen(MainActivity.class);
        host.await(UserSession::hasPassword, "login");
        host.run(3000);
        host.click(R.id.indicator_me);
        host.run(1000);
    }
}
