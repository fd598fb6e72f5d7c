/*
 * Finds a BLE device of the model from the intent, sends it the Wi-Fi name and password through
 * BleScanner, and binds it on the server. A tap starts a scan and a 60 s timeout; bleListener
 * takes the first matching device into configDevice, stops the scan and starts the config. On
 * success onDeviceConfigured checks for an existing binding and sends the bind request, whose
 * reply comes to dispatchMessage. configDevice and the disabled send button together mark an
 * attempt in progress, and every failure path goes through showFailure, which cancels the timeout
 * and re-enables sending.
 */
package com.garrevan.garrevan.view;

import android.os.Handler;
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
import com.machtalk.bleconfig.BleConfigListener;
import com.machtalk.bleconfig.BleConfigState;
import com.machtalk.bleconfig.BleDevice;
import com.machtalk.bleconfig.BleScanner;
import com.machtalk.bleconfig.Constant;

/**
 * Gives a BLE device its Wi-Fi settings (action app_config_set_wifi, opened by
 * BleDeviceSearchActivity with extra deviceModel): finds the nearby device of that model, sends it
 * the Wi-Fi name and password over Bluetooth, then binds it to the account on the server.
 */
public class ConfigSetWifiActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG28 = ConfigSetWifiActivity.class.getSimpleName();

    private EditText wifiNameEdit;
    private EditText wifiPasswordEdit;
    private Button sendButton;
    private TextView stateText;
    private String deviceModel;
    private BleScanner bleScanner;
    /** 正在配置的设备 */
    private BleDevice configDevice;
    private String addedDeviceId;
    /**
     * Created with the activity on the UI thread, so the timeout runs there alongside the listener
     * work.
     */
    private Handler handler = new Handler();
    /** After 60 s without the device the search stops. */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // A found device means the scan was already stopped, so the timeout then does nothing.
            if (configDevice == null) {
                bleScanner.stopScan();
                showFailure(getString(R.string.adding_no_answer));
            }
        }
    };

    private BleConfigListener bleListener = new BleConfigListener() {
        @Override
        public void onConfigState(final BleConfigState state) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // States arriving while no device is being configured, after a failure or a
                    // timeout, are dropped.
                    if (configDevice == null) {
                        return;
                    }
                    if (state == BleConfigState.CONFIG_SUCCESS) {
                        onDeviceConfigured();
                    } else if (state == BleConfigState.CONFIG_FAILED) {
                        // Cleared so later states for this device are ignored.
                        configDevice = null;
                        showFailure(getString(R.string.adding_ble_config_failed));
                    }
                }
            });
        }

        @Override
        public void onFindDevice(final BleDevice device) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first device of the chosen model is the one configured.
                    if (configDevice == null && !sendButton.isEnabled()
                            && device.getModelId() != null && device.getModelId().equalsIgnoreCase(deviceModel)) {
                        configDevice = device;
                        bleScanner.stopScan();
                        stateText.setText(R.string.adding_sending);
                        // The Wi-Fi fields are read when the device is found, not at the tap.
                        bleScanner.startConfig(device, wifiNameEdit.getText().toString(),
                                wifiPasswordEdit.getText().toString());
                    }
                }
            });
        }

        @Override
        public void onConfigMessage(final Constant.ConfigMessage configMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Bluetooth turning off fails only an attempt in progress; other config
                    // messages are ignored.
                    if (configMessage == Constant.ConfigMessage.BLE_OFF && !sendButton.isEnabled()) {
                        configDevice = null;
                        showFailure(getString(R.string.adding_ble_config_failed));
                    }
                }
            });
        }

        @Override
        public void onConfigInfo(String s) {
            Logger.i(TAG28, "config info:" + s);
        }
    };

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        // Replies act only while addedDeviceId is set: 3014 ends with a success toast, and 3015
        // shows msg.obj and clears the id so repeats are ignored.
        case 3014:
            if (addedDeviceId != null) {
                closeDialog();
                CommonUtils.showShortToast(R.string.adding_bind_success);
                finish();
            }
            break;
        case 3015:
            if (addedDeviceId != null) {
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
        setContentView(R.layout.activity_config_set_wifi);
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
        deviceModel = getIntent().getStringExtra("deviceModel");
        // The scanner is set up once here with the listener and the app's key, and reused by every
        // tap.
        bleScanner = new BleScanner(this, bleListener);
        bleScanner.setup(this, com.garrevan.base.define.Constant.BLE_CONFIG_KEY);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_wifi) {
            if (TextUtils.isEmpty(wifiNameEdit.getText().toString())) {
                wifiNameEdit.requestFocus();
                CommonUtils.showShortToast(R.string.adding_wifi_name_empty);
                return;
            }
            sendButton.setEnabled(false);
            // Cleared so a device from an earlier attempt does not block the new match.
            configDevice = null;
            stateText.setText(R.string.adding_ble_searching);
            showDialog(getString(R.string.adding_ble_searching));
            bleScanner.startScan("MTLINK");
            // Removing first keeps only one timeout pending.
            handler.removeCallbacks(scanTimeoutTask);
            handler.postDelayed(scanTimeoutTask, 60 * 1000);
        }
    }

    private void onDeviceConfigured() {
        // A device already in DeviceManager2 is not bound again, although the Wi-Fi settings have
        // already been sent to it.
        if (DeviceManager2.getInstance().findDeviceById(configDevice.getDeviceId()) != null) {
            showFailure(getString(R.string.adding_already_bound));
            return;
        }
        addedDeviceId = configDevice.getDeviceId();
        stateText.setText(R.string.adding_binding);
        // The pin argument is null on this path; only id, model and MAC are sent.
        ServerRequests.bindDeviceBasic(configDevice.getDeviceId(), deviceModel, null, configDevice.getMac());
    }

    private void showFailure(String message) {
        handler.removeCallbacks(scanTimeoutTask);
        closeDialog();
        stateText.setText(message);
        sendButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout and stops scanning, so the timeout cannot run after the page
        // is gone and the scan does not keep going.
        handler.removeCallbacks(scanTimeoutTask);
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
    }
}
