package com.garrevan.garrevan.account;

import static org.junit.Assert.assertEquals;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.MyAccountActivity;
import com.garrevan.garrevan.view.NickActivity;

import org.junit.Test;

public class NickJobTest extends AccountJobTest {

    @Test
    public void nicknameEditedInMyAccountComesBackFromTheServer() {
        loggedIn();
        openMyAccount();
        click(R.id.account_nick_layout);
        host.awaitScreen(NickActivity.class);
        type(R.id.nick_edit, "Grandma");
        click(R.id.nick_finish_btn);

        host.awaitScreen(MyAccountActivity.class);
        // Waiting on the server before the screen shows the new name was sent, not just kept
        // locally.
        host.await(() -> "Grandma".equals(cloud.nickname(PHONE)), "nickname on the server");
        awaitText("Grandma");
    }
}
