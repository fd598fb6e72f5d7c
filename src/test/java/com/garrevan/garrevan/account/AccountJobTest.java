package com.garrevan.garrevan.account;

import android.app.Activity;
import android.view.View;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.start.AppHost;
import com.garrevan.garrevan.start.StandInApp;
import com.garrevan.garrevan.view.GuideActivity;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.MyAccountActivity;
import com.garrevan.garrevan.view.RegConfirmActivity;
import com.garrevan.stubs.server.CloudStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The account jobs: the app started from its launcher against the stand-in cloud, driven through
 * its screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w360dp-h1600dp")
public abstract class AccountJobTest {

    protected static final String PHONE = "13800000021";
    protected static final String PASSWORD = "secret21";

    protected final AppHost host = new AppHost(false);
    protected final CloudStandIn cloud = StandInApp.cloud;

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Launcher, splash, guide, main screen; then the login screen from the main screen's tip. */
    protected LoginActivity openLogin() {
        host.launch();
        host.awaitScreen(GuideActivity.class);
        click(R.id.btn_enter);
        host.awaitScreen(MainActivity.class);
        click(R.id.nologin_txt);
        return host.awaitScreen(LoginActivity.class);
    }

    /** A registered user logged in through the login screen; the main screen on top. */
    protected void loggedIn() {
        cloud.addUser(PHONE, PASSWORD);
        openLogin();
        logIn(PHONE, PASSWORD);
        host.awaitScreen(MainActivity.class);
        host.await(UserSession::hasPassword, "login");
    }

    /** My account, from the Me tab. */
    protected MyAccountActivity openMyAccount() {
        click(R.id.indicator_me);
        click(R.id.me_account_layout);
        return host.awaitScreen(MyAccountActivity.class);
    }

    /** The phone screen's number confirmed, then the code the cloud sent typed into the code screen. */
    protected void phoneVerified(String phone) {
        type(R.id.reg_phone_edit, phone);
        click(R.id.done_btn);
        confirm();
        host.awaitScreen(RegConfirmActivity.class);
        type(R.id.reg_confirm_edit, cloud.lastSmsCode(phone));
        click(R.id.done);
    }

    /** Types the phone and the password into the login screen and taps log in. */
    protected void logIn(String phone, String password) {
        type(R.id.login_name_edit, phone);
        type(R.id.login_pwd_edit, password);
        click(R.id.login_btn);
    }

    protected void type(int id, String text) {
        host.type(id, text);
    }

    protected void click(int id) {
        host.click(id);
    }

    /** Taps the view of the top screen that shows the text. */
    protected void clickText(String text) {
        ArrayList<View> found = new ArrayList<>();
        host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        host.run(0);
    }

    /** Taps the confirm button of the dialog shown. */
    protected void confirm() {
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "a dialog");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        host.run(0);
    }

    /** Waits for a toast and returns its text. */
    protected String awaitToast() {
        host.await(() -> ShadowToast.getTextOfLatestToast() != null, "a toast");
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Waits until the top screen shows the text. */
    protected Activity awaitText(String text) {
        return host.await(() -> AppHost.texts(host.top()).contains(text), "\"" + text + "\"");
    }
}
