/*
 * Sends Wi-Fi credentials to a device through DeviceBinder, then binds the device on the server. A
 * tap on the send button checks the Wi-Fi name, disables the button and starts DeviceBinder with
 * bindCallback. The callback moves to the UI thread and either reports that nothing answered or
 * hands the result to onDeviceAnswered, which skips devices already in DeviceManager2, records
 * addedDeviceId and sends the bind request. The server's reply arrives in dispatchMessage, which
 * acts only while addedDeviceId is set, and showFailure is the only place the send button is
 * enabled again.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.util.BindListener;
import com.garrevan.util.BindResult;
import com.garrevan.util.DeviceBinder;

/**
 * Binds a device through its own hotspot: with the phone on the device's hotspot, the Wi-Fi name
 * and password go to the device, and the id it answers with is bound to the account on the server.
 * Opened by AddGuideActivity and ScanCodeActivity with extras bindDevice and deviceCode ("noScan"
 * when nothing was scanned).
 */
public class APBindDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG27 = APBindDeviceActivity.class.getSimpleName();

    private EditText wifiNameEdit;
    private EditText wifiPasswordEdit;
    private Button sendButton;
    private TextView stateText;
    /** 绑定类型(bind,rebind,reset) */
    private String bindType;
    /** 扫描到的设备编码,未扫描时为 noScan */
    private String deviceCode;
    private String addedDeviceId;

    /**
     * Both callbacks post to the UI thread with runOnUiThread, so the views and addedDeviceId are
     * only touched there.
     */
    private BindListener bindCallback = new BindListener() {
        @Override
        public void onDeviceFound(final BindResult bindResult) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeviceAnswered(bindResult);
                }
            });
        }

        @Override
        public void onFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailure(getString(R.string.adding_no_answer));
                }
            });
        }
    };

    @Override
    protected void dispatchMessage(Message msg) {
        // 3014 finishes the page with a success toast and 3015 shows msg.obj as the failure text.
        // Each is ignored unless addedDeviceId is set, so replies that belong to no bind started
        // here are dropped; other codes go to handleExtraMessage.
        switch (msg.what) {
        case 3014:
            if (addedDeviceId != null) {
                closeDialog();
                CommonUtils.showShortToast(R.string.adding_bind_success);
                finish();
            }
            break;
        case 3015:
            if (addedDeviceId != null) {
                // Cleared first, so a repeated 3015 for the same bind does nothing.
                addedDeviceId = null;
                showFailure((String) msg.obj);
            }
            break;
        default:
            handleExtraMessage(msg);
            break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ap_bind_device);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        wifiNameEdit = (EditText) findViewById(R.id.et_wifi_name);
        wifiPasswordEdit = (EditText) findViewById(R.id.et_wifi_password);
        sendButton = (Button) findViewById(R.id.btn_send_wifi);
        stateText = (TextView) findViewById(R.id.tv_send_state);
    }

    @Override
    protected void setListener() {
        sendButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        // bindType chooses connectType in onClick, and deviceCode chooses the model in
        // onDeviceAnswered.
        bindType = getIntent().getStringExtra("bindDevice");
        deviceCode = getIntent().getStringExtra("deviceCode");
        Logger.i(TAG27, "BindType:" + bindType + " code:" + deviceCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_wifi) {
            String ssid = wifiNameEdit.getText().toString();
            // Only the name must be filled; an empty password is passed on as an empty string.
            if (TextUtils.isEmpty(ssid)) {
                wifiNameEdit.requestFocus();
                CommonUtils.showShortToast(R.string.adding_wifi_name_empty);
                return;
            }
            // The button stays disabled until showFailure, which keeps a second bind from starting
            // while one runs.
            sendButton.setEnabled(false);
            stateText.setText(R.string.adding_sending);
            showDialog(getString(R.string.adding_sending));
            // 1 binds a new device, 2 rebinds or resets, as on SmartBindStepTwo.
            int connectType = "bind".equals(bindType) ? 1 : 2;
            new DeviceBinder(this, connectType, bindCallback).bind(deviceCode, ssid,
                    wifiPasswordEdit.getText().toString());
        }
    }

    private void onDeviceAnswered(BindResult bindResult) {
        // A device id already known to DeviceManager2 stops here, before any server request, and
        // addedDeviceId keeps its old value.
        if (DeviceManager2.getInstance().findDeviceById(bindResult.getDeviceId()) != null) {
            showFailure(getString(R.string.adding_already_bound));
            return;
        }
        // Without a scanned code the model is the type the device reports.
        String deviceModel = (deviceCode == null || "noScan".equals(deviceCode)) ? bindResult.getDeviceType() : deviceCode;
        // Set before the request so that dispatchMessage accepts the reply; e.g. an answer with id
        // X while deviceCode is "noScan" binds X under the type the device reported.
        addedDeviceId = bindResult.getDeviceId();
        stateText.setText(R.string.adding_binding);
        ServerRequests.bindDeviceBasic(bindResult.getDeviceId(), deviceModel, bindResult.getPin(), bindResult.getMac());
    }

    /**
     * Closes the progress dialog, shows the reason and re-enables sending so the user can try
     * again.
     */
    private void showFailure(String message) {
        closeDialog();
        stateText.setText(message);
        sendButton.setEnabled(true);
    }
}
