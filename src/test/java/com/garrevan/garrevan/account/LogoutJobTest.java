package com.garrevan.garrevan.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.view.MainActivity;

import org.junit.Test;

public class LogoutJobTest extends AccountJobTest {

    @Test
    public void logoutFromMyAccountAndKickoutByTheServerBringBackTheLoginScreen() {
        loggedIn();
        openMyAccount();
        click(R.id.logout_btn);
        confirm();
        host.awaitScreen(LoginActivity.class);
        assertFalse(UserSession.hasPassword());

        logIn(PHONE, PASSWORD);
        host.awaitScreen(MainActivity.class);
        // Waits for the saved password so the kickout hits a finished login rather than one still
        // in progress.
        host.await(UserSession::hasPassword, "login");
        cloud.kickout(PHONE, 2);
        host.awaitScreen(LoginActivity.class);
        assertEquals("Your account has logged in on another client (iOS). Please log in again.", awaitToast());
    }
}
