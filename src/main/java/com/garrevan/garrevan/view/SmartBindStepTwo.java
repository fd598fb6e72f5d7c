/*
 * Drives the second step of adding, re-binding or resetting a device: the user confirms the Wi-Fi
 * SSID and password, presses the action button, and a DeviceCodeHelper is started with those
 * credentials while a progress bar ticks once a second. Results arrive two ways: the BindListener
 * callback posts code 3019 or 3022 through HandlerRegistry, and dispatchMessage routes those and
 * other numeric codes to the on* handlers. A newly found device is bound on the server, then
 * success is confirmed by an online or status message, or assumed after a ten-second delay.
 * isBinding, elapsedSeconds, addedDeviceId and bindTask are shared by these handlers;
 * showAddFailure restores the form after a failed attempt and onAddSuccess closes the screen after
 * a successful one. operType picks titles and failure texts, and bindType chooses among bind,
 * rebind and reset.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationHelper;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.util.BindListener;
import com.garrevan.util.BindResult;
import com.garrevan.view.custom.TextProgressBar;
import com.garrevan.view.util.UiHelper;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.DeviceCodeHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;

public class SmartBindStepTwo extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag used by every Logger call in this class.
     */
    protected static final String TAG22 = SmartBindStepTwo.class.getSimpleName();
    /** 进度条总时长 */
    protected static final int BIND_TIMEOUT = 60 * 1000;
    /** SSID编辑框 */
    protected EditText wifiNameEdit;
    /** 密码编辑 */
    protected EditText wifiPasswordEdit;
    /** 进度条 */
    protected TextProgressBar progressBar;
    /** 底部按钮 */
    protected Button actionButton;
    /** 失败按钮 */
    protected TextView failReasonButton;
    /** 失败提示 */
    private TextView failReasonText;
    /**
     * Made visible by showAddFailure when operType is 3; nothing in this class hides it again.
     */
    private TextView updateWifiFailText;

    /**
     * Icon swapped between pwd_off and pwd_on by updatePasswordVisibility.
     */
    private ImageView hidePwdIcon;
    /** 操作类型 */
    protected int operType;
    /** 设备模型 */
    protected String deviceModel;
    /** 添加设备ID */
    protected String addedDeviceId;
    /**
     * Tap target for toggling password masking; the click is handled in onClick.
     */
    private View hidePwdContainer;
    /** 手机WiFi工具 */
    private WifiUtil wifiUtil = null;
    /** 设备所属机类型编码 */
    protected String deviceCode = null;
    /**
     * Flipped on each tap of hidePwdContainer and passed to updatePasswordVisibility, where true
     * selects the masked input type.
     */
    private boolean passwordVisible = false;
    /** 绑定类型(bind,rebind,reset) */
    protected String bindType = "bind";
    /** 是否正在绑定中 */
    protected boolean isBinding = false;
    /** 已计时秒数 */
    protected int elapsedSeconds = 0;
    /** 绑定任务 */
    protected DeviceCodeHelper bindTask = null;
    /** 重绑或重置的设备ID */
    private String boundDeviceId;
    /** 位置工具,用于获取设备所在经度和纬度 */
    protected LocationHelper locationHelper;
    /** 接收WIFI连接广播 */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        // processLogic registers this after initWifiInfo has created wifiUtil, so wifiUtil is set
        // when a broadcast arrives; each time Wi-Fi reports CONNECTED the SSID field is
        // overwritten with the current SSID, even if the user typed another one.
        public void onReceive(Context context, Intent intent) {
            //获取网络连接管理器   
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            //WIFI状态
            NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (state != null && NetworkInfo.State.CONNECTED == state) {
                String SSID = wifiUtil.getSSID();
                if (SSID != null) {
                    wifiNameEdit.setText(SSID);
                }
            }
        }
    };
    /** 主界面交互,使用定时器 */
    protected Handler handler = new Handler();
    /** 进度条计时 */
    protected Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            try {
                // The tick reschedules itself only while isBinding is true, so any code that
                // clears isBinding stops the chain at its next run without removing the callback.
                if (isBinding) {
                    elapsedSeconds++;
                    // Rescheduling comes before the progress update, so an exception from
                    // setProgress is caught below without ending the chain. Progress is in
                    // milliseconds against a max of BIND_TIMEOUT: after 30 ticks it reads 30000 of
                    // 60000, half the bar.
                    handler.postDelayed(this, 1000);
                    progressBar.setProgress(elapsedSeconds * 1000);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /** 添加成功任务 */
    private Runnable addSuccessTask = new Runnable() {
        @Override
        public void run() {
            // Posted by onBindStatusCheck with a ten-second delay; onAddSuccess removes it first,
            // so an earlier online message and this delayed run do not both complete the add.
            onAddSuccess();
        }
    };
    /** 绑定回调监听 */
    private BindListener bindCallback = new BindListener() {
        @Override
        public void onDeviceFound(BindResult bindResult) {
            // An id not yet known to DeviceManager2 is posted as 3019, which dispatchMessage hands
            // to onScanResult to bind it on the server; an id already in the list is posted as
            // 3022, handled by onBindSuccess.
            final String deviceId = bindResult.getDeviceId();
            BaseDevice device = DeviceManager2.getInstance().findDeviceById(deviceId);
            if (device == null) {
                //先发广播，待云端反馈有绑定结果再做界面处理
                HandlerRegistry.sendMsg(3019, bindResult);
            } else {
                //设备已存在
                HandlerRegistry.sendMsg(3022, bindResult);
            }
        }

        @Override
        public void onFailed() {
            // showAddFailure changes views, so the failure path is moved onto the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAddFailure();
                }
            });
        }
    };

    @Override
    protected void dispatchMessage(Message message) {
        // Each listed code maps to one handler; any other code goes to handleExtraMessage.
        switch (message.what) {
            case 2003:
                onBindStatusCheck(message);
                break;
            case 2005:
                onDeviceOnline(message);
                break;
            case 3015:
                onBindFailed(message);
                break;
            case 3018:
                onBindError(message);
                break;
            case 3019:
                onScanResult(message);
                break;
            case 3022:
                onBindSuccess(message);
                break;
            case 9027:
                // 9027 and 9028 share handleResult: 9027 finishes the screen, 9028 shows the
                // failure state.
                handleResult(message, true);
                break;
            case 9028:
                handleResult(message, false);
                break;
            case 9017:
                onDeviceDeleted(message);
                break;
            case 9001:
                onCancelBind(message);
                break;
            default:
                handleExtraMessage(message);
        }
    }

    protected void onBindFailed(Message message) {
        showAddFailure();
    }

    protected void onBindError(Message message) {
        showAddFailure();
    }

    protected void onCancelBind(Message message) {
        // The helper is reset even when no bind is running; the failure UI appears only if an
        // attempt was still in progress, so a cancel on an idle screen changes nothing visible.
        if (bindTask != null) bindTask.reset();
        if (isBinding) {
            showAddFailure();
        }
    }

    protected void onBindStatusCheck(Message message) {
        // addedDeviceId is set only in onScanResult once a bind request has been sent, so this
        // status message does nothing before that point.
        if (addedDeviceId != null) {
            // Clearing isBinding stops the progress ticker at its next run and lets back
            // navigation work again while the outcome is decided.
            isBinding = false;
            BaseDevice device = DeviceManager2.getInstance().findDeviceById(addedDeviceId);
            if (device != null && (device.isOnline() || device.isLanOnline())) {
                //添加成功
                this.onAddSuccess();
            } else {
                //设备状态未确认时, 10秒后按添加成功处理
                this.handler.postDelayed(addSuccessTask, 10000);
            }
        }
    }

    protected void onDeviceOnline(Message message) {
        // Success here needs both the device record and an online or LAN-online flag; otherwise
        // the message is ignored and later messages decide.
        final BaseDevice device = DeviceManager2.getInstance().findDeviceById(addedDeviceId);
        if (device != null && (device.isOnline() || device.isLanOnline())) {
            onAddSuccess();
        }
    }

    protected void onScanResult(Message message) {
        // The ticker stops and the bar jumps to 54000 of 60000, 90 percent, while the server bind
        // is pending.
        this.handler.removeCallbacks(progressTicker);
        elapsedSeconds = 0;
        this.progressBar.setProgress(54000);
        BindResult bindResult = (BindResult) message.obj;
        // Proceeds when the result carries an id whose device type is a known category, or when
        // deviceCode is "noScan", in which case id and type are not checked here.
        if ((bindResult.getDeviceId() != null && DeviceCodeHelper.isKnownCategory(bindResult.getDeviceType()))||"noScan".equals(deviceCode)) {
            // deviceCode is still null when processLogic saw a bindType other than bind, rebind or
            // reset; the model from the intent is used then.
            if (deviceCode == null) {
                deviceCode = deviceModel;
            }
            // This local deviceModel shadows the field; it is the model resolved from the scanned
            // code and the reported type, and null means the two do not match.
            String deviceModel = DeviceCodeHelper.resolveRealCode(deviceCode, bindResult.getDeviceType());
            if (deviceModel != null) {
                // Stored before the server request so later 2003 and 2005 messages can look the
                // device up.
                addedDeviceId = bindResult.getDeviceId();
                ServerRequests.bindDeviceBasic(bindResult.getDeviceId(), deviceModel, bindResult.getPin(), bindResult.getMac());
            } else {
                this.showAddFailure();
                CommonUtils.showShortToast(context, R.string.tip_device_type_not_matching);
                Logger.e(TAG22, "扫码信息与设备信息不匹配");
            }
        } else {
            this.showAddFailure();
        }
        // The helper is told the scan outcome on every branch, success or failure, whenever one
        // exists.
        if (this.bindTask != null) {
            this.bindTask.onDeviceEvent(deviceCode, bindResult.getDeviceId());
        }
    }

    protected void onBindSuccess(Message message) {
        BindResult bindResult = (BindResult) message.obj;
        // Code 3022 means the device was already in the local list: a plain bind treats that as a
        // failure and says it is already bound, a rebind reports success through code 3005, and a
        // reset sends the server reset only when the id matches the device this screen was opened
        // for.
        if ("bind".equals(bindType)) {
            showAddFailure();
            CommonUtils.showShortToast(R.string.tip_user_device_binded);
        } else if ("rebind".equals(bindType)) {
            HandlerRegistry.sendMsg(3005);
            CommonUtils.showShortToast(R.string.tip_update_wifi_success);
        } else if ("reset".equals(bindType) && bindResult.getDeviceId() != null && bindResult.getDeviceId().equals(boundDeviceId)) {
            ServerRequests.resetDevice(bindResult.getDeviceId(), bindResult.getPin(), bindResult.getMac());
        }
        //上传结果通知
        if (bindResult != null && bindTask != null) {
            this.bindTask.onDeviceEvent(deviceCode, bindResult.getDeviceId());
        }
        // A reset leaves the screen open; onDeviceDeleted can finish it once a matching unbind or
        // reset message arrives.
        if (!"reset".equals(bindType)) {
            this.finish();
        }
    }

    protected void handleResult(Message message, boolean isSuccess) {
        if (isSuccess) {
            this.finish();
        } else {
            this.showAddFailure();
        }
    }

    protected void onDeviceDeleted(Message message) {
        // message.obj carries a message id that is looked up with MsgUtil; other payloads are
        // ignored.
        if (!(message.obj instanceof String)) return;
        Msg msg = MsgUtil.findMsgById((String) message.obj);
        if (msg == null || boundDeviceId == null) return;
        // Only operType 3 and 4 react, and only to a message for the device id they were opened
        // with whose official id is unbind or reset.
        if ((this.operType == 4 || this.operType == 3) && this.boundDeviceId.equals(msg.getDeviceId())) {
            if ("unbind".equals(msg.getOfficialId()) || "reset".equals(msg.getOfficialId())) {
                //设备解绑成功
                Logger.i(TAG22, "device has been deleted,finish");
                this.finish();
            }
        }
    }

    private void onAddSuccess() {
        // Removing the delayed task first keeps this from running a second time when an online
        // message triggered it.
        this.handler.removeCallbacks(addSuccessTask);
        progressBar.setProgress(BIND_TIMEOUT);
        progressBar.setText(this.getString(R.string.add_ok));
        BaseDevice newBaseDevice = DeviceManager2.getInstance().findDeviceById(addedDeviceId);
        // When UiHelper.isSpecialDevice accepts the new device, the type-match page is opened with
        // its id and launchFrom set to addDevice before this screen finishes.
        if (UiHelper.isSpecialDevice(newBaseDevice)) {
            Intent intent = PageIntents.createIntent("app_device_type_match");
            intent.putExtra("deviceId", addedDeviceId);
            intent.putExtra("launchFrom", "addDevice");
            startActivity(intent);
        }
        CommonUtils.showShortToast(R.string.share_device_success);
        this.finish();
        // Clearing the id makes any later 2003 status message a no-op, since onBindStatusCheck
        // checks it for null.
        addedDeviceId = null;
    }

    /**
     * 显示添加失败提示
     */
    protected void showAddFailure() {
        // The ticker callback is not removed here; with isBinding false its next run returns
        // without rescheduling.
        isBinding = false;
        elapsedSeconds = 0;
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.again);
        // Re-enables the password field that onClick locked when the attempt started.
        wifiPasswordEdit.setFocusable(true);
        wifiPasswordEdit.setFocusableInTouchMode(true);
        wifiPasswordEdit.setCursorVisible(true);
        // operType 3 shows an inline text and toast, operType 4 relabels the retry button and
        // shows the reset fail-reason link, and every other value shows the add-device fail-reason
        // link.
        if (operType == 3) {
            updateWifiFailText.setVisibility(View.VISIBLE);
            CommonUtils.showShortToast(R.string.tip_update_wifi_fail);
        } else if (operType == 4) {
            actionButton.setText(R.string.again_reset);
            failReasonButton.setText(getResources().getString(R.string.txt_reset_fail_reason));
            failReasonButton.setVisibility(View.VISIBLE);
            CommonUtils.showShortToast(R.string.tip_reset_device_fail);
        } else {
            failReasonButton.setText(getResources().getString(R.string.txt_fail_reason));
            failReasonButton.setVisibility(View.VISIBLE);
            CommonUtils.showShortToast(R.string.tip_add_device_fail);
        }
        progressBar.setVisibility(View.GONE);
        // The field is left in the same input type updatePasswordVisibility uses for its unmasked
        // state.
        wifiPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.device_bind_step_2);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        wifiNameEdit = (EditText) findViewById(R.id.bind_wifi_name);
        wifiPasswordEdit = (EditText) findViewById(R.id.bind_wifi_password);
        progressBar = (TextProgressBar) findViewById(R.id.add_device_progress);
        failReasonButton = (TextView) findViewById(R.id.btn_fail_reason);
        failReasonText = (TextView) findViewById(R.id.txt_fail_reason);
        updateWifiFailText = (TextView) findViewById(R.id.txt_update_wifi_fail);
        actionButton = (Button) findViewById(R.id.bind_step2_btn);
        hidePwdIcon = (ImageView) findViewById(R.id.bind_device_hide_pwd);
        hidePwdContainer = findViewById(R.id.hide_pwd_container);
    }

    @Override
    protected void setListener() {
        // The progress bar itself is clickable and acts as a cancel control in onClick.
        hidePwdContainer.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        progressBar.setOnClickListener(this);
        failReasonButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = this.getIntent();
        // Missing extras fall back to operType 1, the add-device title; bindType comes from the
        // bindDevice extra and replaces the field's default, so it can be null.
        this.operType = intent.getIntExtra("oper_type", 1);
        this.deviceModel = intent.getStringExtra("device_model");
        this.bindType = intent.getStringExtra("bindDevice");
        if (this.operType == 3) {
            titleView.setText(R.string.menu_update_wifi);
            actionButton.setText(R.string.start_update);
        } else if (this.operType == 4) {
            titleView.setText(R.string.device_reset);
            actionButton.setText(R.string.start_reset);
        } else {
            titleView.setText(R.string.add_device);
        }
        Logger.i(TAG22, "BindType:" + bindType);
        // For a bind the scanned deviceCode extra is used, falling back to the model; rebind and
        // reset use the model and also record the id of the device being changed, which
        // onBindSuccess and onDeviceDeleted compare against.
        if (bindType != null && bindType.equals("bind")) {
            deviceCode = intent.getStringExtra("deviceCode");
            if (deviceCode == null) {
                deviceCode = deviceModel;
            }
            Logger.i(TAG22, "Scan code:" + deviceCode);
        } else if (bindType != null && (bindType.equals("rebind") || bindType.equals("reset"))) {
            deviceCode = deviceModel;
            boundDeviceId = intent.getStringExtra("deviceId");
        }
        initWifiInfo();
        // passwordVisible is false at this point, so the field starts with the unmasked input type
        // and the pwd_on icon.
        updatePasswordVisibility(passwordVisible);
        //进度条实际时间
        progressBar.setMax(BIND_TIMEOUT);
        //接受连接变化广播
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, filter);
        // 定位
        locationHelper = ((CloudWindowApp) this.getApplication()).locationHelper;
        // On API levels above 26 without coarse location permission, permission is requested only
        // when the SSID field came back empty; onRequestPermissionsResult then retries
        // initWifiInfo.
        if (Build.VERSION.SDK_INT > 26) {
            //判断定位权限
            if (!PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            	if(TextUtils.isEmpty(wifiNameEdit.getText().toString())){
            		 PermissionUtil.requestPermission(this);
            	}
               
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // Only request code 4 is handled here; on a grant the Wi-Fi info is read again so
                // the SSID field can be filled, and a denial leaves the field as it was.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initWifiInfo();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initWifiInfo() {
        // A new WifiUtil replaces the previous one each time this runs, including after a
        // permission grant.
        wifiUtil = new WifiUtil(context);
        wifiUtil.init();
        wifiUtil.refreshWifiInfo();
        String routeWifiSSID = wifiUtil.getSSID();
        Logger.i(TAG22, "RouteWifiSSID:" + routeWifiSSID);
        // A known SSID is made non-focusable so the user cannot change it; with no SSID the field
        // stays focusable for manual entry.
        if (routeWifiSSID != null) {
            wifiNameEdit.setText(routeWifiSSID);
            wifiNameEdit.setFocusable(false);
            CommonUtils.restrictInput(wifiNameEdit, 0);
        } else {
            wifiNameEdit.setFocusable(true);
            CommonUtils.restrictInput(wifiNameEdit, 0);
        }
    }

    @Override
    public void back(View v) {
        // While an attempt runs, the title-bar back action only shows a toast matching operType;
        // onBackPressed applies the same rule to the system back key.
        if (isBinding) {
            if (operType == 3) {
                CommonUtils.showShortToast(R.string.tip_device_updateing);
            } else if (operType == 4) {
                CommonUtils.showShortToast(R.string.tip_device_resetting);
            } else {
                CommonUtils.showShortToast(R.string.tip_device_adding);
            }
        } else {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.hide_pwd_container) {
            if (passwordVisible) {
                passwordVisible = false;
                updatePasswordVisibility(passwordVisible);
            } else {
                passwordVisible = true;
                updatePasswordVisibility(passwordVisible);
            }
        } else if (id == R.id.bind_step2_btn) {
            // Checks run in order and stop at the first problem: Wi-Fi off, no network, then no
            // server connection, the last skipped when operType is 3.
            if (!NetworkUtil.isWifiEnabled(this)) {
                CommonUtils.showShortToast(R.string.tip_wifi_not_open);
            } else if (!NetworkUtil.isNetworkAvailable(this)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
            } else if (!MachtalkSDK.getMessageManager().isServerConnected() && operType != 3) {
                //非切换WIFI模式时,需要连接服务器
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                String SSID = wifiNameEdit.getText().toString();
                String password = wifiPasswordEdit.getText().toString();
                if (TextUtils.isEmpty(SSID)) {
                    wifiNameEdit.requestFocus();
                    CommonUtils.showShortToast(context, R.string.tip_wifi_SSID_null);
                } else {
                    // Locks the field and masks a non-empty password for the attempt; an empty
                    // password keeps its current input type.
                    wifiPasswordEdit.setFocusable(false);
                    if (!TextUtils.isEmpty(password)) {
                        wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    wifiPasswordEdit.setCursorVisible(false);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    //显示进度条,关闭按钮
                    progressBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                    isBinding = true;
                    elapsedSeconds = 0;
                    progressBar.setProgress(0);
                    // Removing before posting keeps at most one ticker chain running if the button
                    // is pressed again; the first tick lands one second later.
                    this.handler.removeCallbacks(progressTicker);
                    this.handler.postDelayed(progressTicker, 1000);
                    // A fresh helper per attempt; its reset() is what the cancel tap and
                    // onCancelBind call.
                    bindTask = new DeviceCodeHelper(this, SSID, password);
                    // Only bindType "bind" uses connect type 1; rebind, reset and a null bindType
                    // all use 2.
                    int connectType = "bind".equals(bindType) ? 1 : 2;
                    //绑定失败跳转原因页面按钮隐藏到绑定失败后在显示
                    failReasonButton.setVisibility(View.GONE);
                    //开始连接设备
                    bindTask.connect(this, deviceCode, connectType, bindCallback);
                    //开启位置
                    locationHelper.registerListener(new BDAbstractLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation bdLocation) {
                            if (bdLocation != null && bdLocation.getLocType() != 167) {
                                AppGlobals.channelName = String.valueOf(bdLocation.getLongitude());
                                AppGlobals.languageCode = String.valueOf(bdLocation.getLatitude());
                                Logger.i(TAG22, "设备添加时所在位置：lon=" + AppGlobals.channelName + " lat=" + AppGlobals.languageCode);
                                locationHelper.stop();
                            }
                        }
                    });
                    locationHelper.start();
                }
            }
        } else if (id == R.id.add_device_progress) {
            // Tapping the progress bar cancels: the ticker stops, the helper is reset and the form
            // is re-enabled, but no failure toast or fail-reason link is shown.
            this.handler.removeCallbacks(progressTicker);
            actionButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            wifiPasswordEdit.setFocusable(true);
            wifiPasswordEdit.setFocusableInTouchMode(true);
            wifiPasswordEdit.setCursorVisible(true);
            wifiPasswordEdit.requestFocus();
            isBinding = false;
            if (bindTask != null) {
                bindTask.reset();
            }
            elapsedSeconds = 0;
            String psw = wifiPasswordEdit.getText().toString();
            // The password returns to the unmasked input type and the cursor is placed after the
            // last character.
            wifiPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            if (!TextUtils.isEmpty(psw)) {
                wifiPasswordEdit.setSelection(psw.length());
            }
        } else if (id == R.id.btn_fail_reason) {
            // Passes the bind type, code, model and the model name from this screen's own intent
            // on to the fail-reason page.
            Intent jumpIntent = PageIntents.createIntent("app_bind_fail_reason");
            jumpIntent.putExtra("bindDevice", bindType);
            jumpIntent.putExtra("deviceCode", deviceCode);
            jumpIntent.putExtra("device_model", deviceModel);
            jumpIntent.putExtra("device_model_name", getIntent().getStringExtra("device_model_name"));
            startActivity(jumpIntent);
        }
    }

    private void updatePasswordVisibility(boolean visible) {
        // true applies the masked password type with the pwd_off icon; false applies the
        // visible-password type with pwd_on.
        if (visible) {
            // 密码隐藏显示
            wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdIcon.setImageResource(R.drawable.pwd_off);
        } else {
            // 密码明文显示
            wifiPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdIcon.setImageResource(R.drawable.pwd_on);
        }
        // After the input type changes the cursor is moved to the end so typing continues after
        // the existing text.
        wifiPasswordEdit.setSelection(wifiPasswordEdit.getText().length());
    }

    @Override
    public void onBackPressed() {
        if (isBinding) {
            if (operType == 3) {
                CommonUtils.showShortToast(R.string.tip_device_updateing);
            } else if (operType == 4) {
                CommonUtils.showShortToast(R.string.tip_device_resetting);
            } else {
                CommonUtils.showShortToast(R.string.tip_device_adding);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Both pending runnables are removed so neither touches views after the activity is gone.
        super.onDestroy();
        this.handler.removeCallbacks(progressTicker);
        this.handler.removeCallbacks(addSuccessTask);
        //注销广播
        if (this.wifiReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is logged, and the field is nulled so the null check skips this on
            // any later call.
            try {
                unregisterReceiver(this.wifiReceiver);
            } catch (IllegalArgumentException ex) {
                Logger.e(TAG22, ex.getMessage());
            }
            wifiReceiver = null;
        }
    }
}
