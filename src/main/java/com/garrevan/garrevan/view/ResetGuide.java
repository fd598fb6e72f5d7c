/*
 * Shows a device reset guide for the model, model name and device id taken from the launching
 * intent, and forwards them to the add-guide page when next is tapped. While open it listens for
 * message 9017 and closes itself when the referenced message belongs to this device and marks it
 * as unbound or reset.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.helper.ActivityInitializer;

public class ResetGuide extends BaseActivity implements View.OnClickListener {
    private String deviceModel;
    private String deviceModelName;
    private String deviceId;
    private View nextButton;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case 9017:
            handleDeviceDeleted(msg);
            break;
        default:
            handleExtraMessage(msg);
            break;
        }
    }

    protected void handleDeviceDeleted(Message msg) {
        // obj is a message id looked up through MsgUtil; a null deviceId, a missing message or
        // another device's message leaves the page open.
        if (msg.obj instanceof String) {
            Msg msg2 = MsgUtil.findMsgById((String) msg.obj);
            if (deviceId != null && msg2 != null && deviceId.equals(msg2.getDeviceId())) {
                // Only these two official ids close the page; any other value is ignored.
                if ("unbind".equals(msg2.getOfficialId())
                        || "reset".equals(msg2.getOfficialId())) {
                    Logger.log(TAG, "device has been deleted,finish");
                    finish();
                }
            }
        }

    }

    @Override
    protected void handleExtraMessage(Message msg) {
        // nothing to do.
    }

    @Override
    protected void loadViewLayout() {
        ActivityInitializer.initialize(this);
        setContentView(R.layout.reset_guide);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        nextButton = findViewById(R.id.next_btn);

    }

    @Override
    protected void setListener() {
        nextButton.setOnClickListener(this);

    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.device_reset);
        // Any of these extras may be null; they are forwarded unchanged in onClick.
        deviceModel = getIntent().getStringExtra("device_model");
        deviceModelName = getIntent().getStringExtra("device_model_name");
        deviceId=getIntent().getStringExtra("deviceId");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn) {
            Intent i = PageIntents.createIntent("app_add_guide");
            i.putExtra("device_model", deviceModel);
            i.putExtra("device_model_name", deviceModelName);
            i.putExtra("deviceId", deviceId);
            // Forwards the three extras under the same keys and a fixed oper_type of 4.
            i.putExtra("oper_type", 4);
            startActivity(i);
        }

    }


}
