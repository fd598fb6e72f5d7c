package com.garrevan.garrevan.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.RegFinishActivity;
import com.garrevan.garrevan.view.RegisterActivity;

import org.junit.Test;

public class RegisterJobTest extends AccountJobTest {

    @Test
    public void registersANewPhoneWithTheSmsCodeAndLogsIn() {
        openLogin();
        click(R.id.register_btn);
        host.awaitScreen(RegisterActivity.class);
        // Twelve digits; the same number without its final 1 passes below.
        type(R.id.reg_phone_edit, "139777788881");
        click(R.id.done_btn);
        assertEquals("Bad phone number", awaitToast());

        phoneVerified("13977778888");
        host.awaitScreen(RegFinishActivity.class);
        type(R.id.set_name_edit, "Newcomer");
        // One bad password has a space, the other only five characters, and both draw the same
        // rule toast.
        for (String bad : new String[] {"pass 21", "pass2"}) {
            type(R.id.set_pwd_edit, bad);
            click(R.id.reg_finish_btn);
            assertEquals("Password: 6 to 16 letters or digits", awaitToast());
        }
        type(R.id.set_pwd_edit, "newpass21");
        click(R.id.reg_finish_btn);

        host.awaitScreen(MainActivity.class);
        host.await(UserSession::hasPassword, "login");
        assertTrue(cloud.passwordIs("13977778888", "newpass21"));
        assertEquals("Newcomer", cloud.nickname("13977778888"));
    }
}
