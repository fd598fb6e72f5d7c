package com.garrevan.garrevan.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.view.MainActivity;

import org.junit.Test;

public class LoginJobTest extends AccountJobTest {

    @Test
    public void logsInWithPhoneAndPasswordAndShowsTheUsersDevices() {
        cloud.addUser(PHONE, PASSWORD);
        cloud.addDevice("did-21", "socket", "Desk lamp", "1234");
        cloud.bind(PHONE, "did-21");
        LoginActivity login = openLogin();

        // an empty field: the screen keeps its login button off
        type(R.id.login_name_edit, PHONE);
        type(R.id.login_pwd_edit, "");
        // Only the password is empty here, so one empty field is enough to keep the button off.
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());

        // a wrong password: the server's refusal is shown
        logIn(PHONE, "wrong21");
        assertEquals("Authentication failed", awaitToast());
        // The refusal leaves the login screen on top.
        assertTrue(host.top() instanceof LoginActivity);

        logIn(PHONE, PASSWORD);
        host.awaitScreen(MainActivity.class);
        awaitText("Desk lamp");
    }
}
