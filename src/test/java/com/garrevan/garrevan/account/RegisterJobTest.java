package com.garrevan.garrevan.account;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.start.AppHost;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.RegConfirmActivity;
import com.garrevan.garrevan.view.RegFinishActivity;
import com.garrevan.garrevan.view.RegisterActivity;

import org.junit.Test;

public class RegisterJobTest extends AccountJobTest {

    @Test
    public void registersWithTheSmsCodeThenTheNewAccountLogsIn() {
        openLogin();
        click(R.id.register_btn);
        host.awaitScreen(RegisterActivity.class);
        type(R.id.reg_phone_edit, PHONE);
        click(R.id.done_btn);
        confirm();

        host.awaitScreen(RegConfirmActivity.class);
        type(R.id.reg_confirm_edit, cloud.lastSmsCode(PHONE));
        click(R.id.done);

        host.awaitScreen(RegFinishActivity.class);
        type(R.id.set_name_edit, "Ann");
        type(R.id.set_pwd_edit, PASSWORD);
        click(R.id.reg_finish_btn);
        host.awaitScreen(MainActivity.class);
        host.run(3000);
        System.out.println(AppHost.screen(host.top()) + " uid " + cloud.uid(PHONE));
    }
}
