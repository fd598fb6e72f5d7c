package com.garrevan.garrevan.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.ModifyPwdActivity;
import com.garrevan.garrevan.view.MyAccountActivity;

import org.junit.Test;

public class PasswordJobTest extends AccountJobTest {

    @Test
    public void passwordChangedFromMyAccount() {
        loggedIn();
        openMyAccount();
        click(R.id.account_pwd_layout);
        host.awaitScreen(ModifyPwdActivity.class);
        type(R.id.modify_pwd_old, PASSWORD);
        type(R.id.modify_pwd_new, "newpass21");
        type(R.id.modify_pwd_confirm, "newpass21");
        click(R.id.modify_pwd_btn);

        assertEquals("Password changed", awaitToast());
        host.awaitScreen(MyAccountActivity.class);
        // The cloud is queried directly, so this holds only if the new password was really sent.
        assertTrue(cloud.passwordIs(PHONE, "newpass21"));
    }
}
