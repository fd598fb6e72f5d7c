/*
 * Resets a forgotten password from the login screen's link through the phone and SMS code screens
 * to the new-password screen, then shows the old password refused and the new one logging in.
 */
package com.garrevan.garrevan.account;

import static org.junit.Assert.assertEquals;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.FindPwdActivity;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.RegisterActivity;

import org.junit.Test;

public class ResetPasswordJobTest extends AccountJobTest {

    @Test
    public void forgottenPasswordResetWithTheSmsCode() {
        cloud.addUser(PHONE, PASSWORD);
        openLogin();
        click(R.id.find_pwd_txt);
        // The reset starts on the same phone screen as registration.
        host.awaitScreen(RegisterActivity.class);
        phoneVerified(PHONE);
        host.awaitScreen(FindPwdActivity.class);
        type(R.id.pwd_input, "reset21");
        type(R.id.pwd_again_input, "reset21");
        click(R.id.btn_forgot_update);
        assertEquals("Password changed", awaitToast());

        host.awaitScreen(LoginActivity.class);
        // The old password must now fail.
        logIn(PHONE, PASSWORD);
        assertEquals("Authentication failed", awaitToast());
        logIn(PHONE, "reset21");
        host.awaitScreen(MainActivity.class);
        host.await(UserSession::hasPassword, "login");
    }
}
