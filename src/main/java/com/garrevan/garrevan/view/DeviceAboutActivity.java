/*
 * Shows the about page for one device, found in DeviceManager2 by the "deviceId" extra. The page
 * shows the device's icon, category name, id and firmware version, plus rows for help, common
 * problems, feedback, firmware upgrade and reset. An optional "attr" JSON extra decides which rows
 * appear and supplies the help and problem URLs. Firmware info comes from VersionCache or from a
 * server check whose result message refreshes the version row. refreshVersionInfo sets hasUpgrade,
 * which the version row's click depends on, and the screen closes itself when an unbind or reset
 * message for this device arrives.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.VersionCache;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceRecord;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.AvatarCache;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Category;

import org.json.JSONObject;

/**
 * 设备关于页面
 */
@SuppressLint("NewApi")
public class DeviceAboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView labelImage, versionImage;
    private TextView labelText, deviceIdText, versionText;
    private LinearLayout helpLayout, feedbackLayout, versionLayout, resetLayout;
    private View divider, problemLayout;
    /**
     * Firmware record for this device; it stays null until one is found in VersionCache, and null
     * means no upgrade is offered.
     */
    private DeviceRecord firmwareInfo;

    private BaseDevice device;

    @Override
    protected void dispatchMessage(Message msg) {
        // 9017 carries a message id; 9032 and 9033 go to onFirmwareInfoResult with true and false.
        switch (msg.what) {
        case 9017:
            onDeviceUnbound(msg);
            break;
        case 9032:
            onFirmwareInfoResult(msg, true);
            break;
        case 9033:
            onFirmwareInfoResult(msg, false);
            break;
        }
    }

    protected void onDeviceUnbound(Message msg) {
        // Finishes only when the Msg found by that id belongs to this device and its official id
        // is "unbind" or "reset"; other messages, or a null device, are ignored.
        if (msg.obj instanceof String) {
            String msgId = (String) msg.obj;
            Msg msgObj = MsgUtil.findMsgById(msgId);
            if (device != null && msgObj != null
                    && device.getDeviceId().equals(msgObj.getDeviceId())
                    && ("unbind".equals(msgObj.getOfficialId()) || "reset"
                            .equals(msgObj.getOfficialId()))) {
                Logger.log(TAG, "device has been deleted,finish");
                finish();
            }
        }
    }

    protected void onFirmwareInfoResult(Message msg, boolean result) {
        if (result) {
            // Nothing is read from msg on success; the record is taken from VersionCache, so it
            // must already be stored there when this message arrives.
            firmwareInfo = VersionCache.getInstance().getVersion(device.getDeviceId());
            refreshVersionInfo();
        } else {
            // The failure payload is cast to String, so the sender must put a String or null in
            // obj.
            String error = (String) msg.obj;
            if (error != null) {
                CommonUtils.showShortToast(error);
            }

        }
    }

    /**
     * Set only by refreshVersionInfo: true when the firmware record has a non-empty alias.
     */
    private boolean hasUpgrade = false;
    private JSONObject deviceAttrs = null;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_device_about);
    }

    @Override
    protected void findViewById() {
        super.findViewById();

        labelImage = (ImageView) findViewById(R.id.lable_img);
        labelText = (TextView) findViewById(R.id.lable_txt);
        helpLayout = (LinearLayout) findViewById(R.id.help_layout);
        problemLayout = findViewById(R.id.problem_layout);
        feedbackLayout = (LinearLayout) findViewById(R.id.feedback_layout);
        versionLayout = (LinearLayout) findViewById(R.id.version_layout);
        versionImage = (ImageView) findViewById(R.id.version_img);
        versionText = (TextView) findViewById(R.id.version_txt);
        resetLayout = (LinearLayout) findViewById(R.id.reset_layout);
        deviceIdText = (TextView) findViewById(R.id.tv_device_id);

    }

    @Override
    protected void setListener() {
        helpLayout.setOnClickListener(this);
        problemLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.title_device_about);
        Intent it = getIntent();
        String attrStr = it.getStringExtra("attr");
        // attr only changes the rows' layout visibility. Help and problem rows appear when their
        // URLs are non-empty. The version row hides only when showUpgrade is the string "false",
        // and the reset row appears only when showReset is "true".
        if (attrStr != null) {
            deviceAttrs = new JSONObject(attrStr);
            String url = deviceAttrs.optString("helpUrl");
            String questionUrl = deviceAttrs.optString("questionUrl");
            String updateUrl = deviceAttrs.optString("showUpgrade");
            String showReset = deviceAttrs.optString("showReset");

            if (!TextUtils.isEmpty(url)) {
                helpLayout.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(questionUrl)) {
                problemLayout.setVisibility(View.VISIBLE);
            }

            if ("false".equals(updateUrl)) {
                versionLayout.setVisibility(View.GONE);
            }

            if ("true".equals(showReset))
                resetLayout.setVisibility(View.VISIBLE);

        }
        // If the id is unknown, device stays null, the header keeps its layout defaults, and the
        // version row shows the latest-version text.
        String deviceId = it.getStringExtra("deviceId");
        device = DeviceManager2.getInstance().findDeviceById(deviceId);
        if (device != null) {
            Drawable drawable = AvatarCache.getDeviceIcon(device.getModelId(), false);

            if (drawable != null) {
                labelImage.setImageDrawable(drawable);
            }

            Category category = null;

            // The category name is looked up by model id as a code first, then by model; e.g. an
            // empty modelId goes straight to the model lookup.
            String modelId = device.getModelId();
            if (!TextUtils.isEmpty(modelId)) {
                category = ProductCatalog.getInstance().getCategoryByCode(modelId);
            }

            if (category == null) {
                String model = device.getModel();
                if (!TextUtils.isEmpty(model)) {
                    category = ProductCatalog.getInstance().getCategoryByModel(model);
                }
            }

            if (category != null) {
                labelText.setText(category.getName());
            }

            deviceIdText.setText(String.format(getString(R.string.device_id), device.getDeviceId()));

            // Cached firmware info is used at once; otherwise a check is requested, and a later
            // 9032 message reads the cache again.
            if (VersionCache.getInstance().getVersion(device.getDeviceId()) != null) {
                firmwareInfo = VersionCache.getInstance().getVersion(device.getDeviceId());
            } else {
                ServerRequests.checkDeviceVersion(deviceId);
            }

            // Devices whose category key starts with this prefix always get the problem row, even
            // without a questionUrl in attr.
            String key = ProductCatalog.getInstance().getCategoryKey(device.getModelId());
            if (key != null && key.startsWith("300SCT007P01")) {
                problemLayout.setVisibility(View.VISIBLE);
            }

        }

        // Runs even when no device was found, so the version row always gets text.
        refreshVersionInfo();

    }

    /**
     * 更新固件版本信息
     */
    private void refreshVersionInfo() {
        String version = null;

        if (null != firmwareInfo) {
            if (!TextUtils.isEmpty(firmwareInfo.getAlias())) {
                hasUpgrade = true;
                versionImage.setVisibility(View.VISIBLE);
            } else {
                hasUpgrade = false;
                versionImage.setVisibility(View.GONE);
            }
            // The display name is used when present; e.g. an empty displayName with alias "x"
            // shows the latest-version text yet still marks an upgrade.
            version = !TextUtils.isEmpty(firmwareInfo.getDisplayName()) ? firmwareInfo
                    .getDisplayName() : getString(R.string.me_latest_version);
        } else {
            hasUpgrade = false;
            versionImage.setVisibility(View.GONE);
            version = getString(R.string.me_latest_version);
        }

        String template = getString(R.string.device_latest_version);
        versionText.setText(String.format(template, version));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.version_layout) {

            // An upgrade needs both the network and a live server connection. When both are down,
            // the network tip is shown because it is checked first.
            if (NetworkUtil.isNetworkAvailable(this) && MachtalkSDK.getMessageManager().isServerConnected()) {

                if (hasUpgrade) {
                    Intent intent = PageIntents.createIntent("app_module_update");
                    Bundle bundle = new Bundle();
                    // hasUpgrade can only be true after a record was read for a found device, so
                    // device is non-null here; only its id is passed, under the key moduleInfo.
                    bundle.putSerializable("moduleInfo", device.getDeviceId());
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    CommonUtils.showShortToast(R.string.module_not_need_upgrade);
                }

            } else {
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                    CommonUtils.showShortToast(R.string.tip_server_unconnect);
                }
            }
        } else if (id == R.id.feedback_layout) {
            if (device != null) {
                Intent intent = PageIntents.createIntent("app_feedback");
                intent.putExtra("deviceModel", device.getName());
                intent.putExtra("deviceId", device.getDeviceId());
                startActivity(intent);
            }
        } else if (id == R.id.help_layout) {
            String url = deviceAttrs.optString("helpUrl");
            if (!TextUtils.isEmpty(url)) {
                Intent it = PageIntents.createIntent("app_web");
                it.putExtra("url", url);
                it.putExtra("title", getString(R.string.device_help));
                if (device != null) {
                    it.putExtra("deviceId", device.getDeviceId());
                }
                startActivity(it);
            } else {
                CommonUtils.showShortToast(R.string.no_develop);
            }
        } else if (id == R.id.reset_layout) {
            if (device == null) {
                return;
            }
            // Reset reuses the add-device guide flow: it passes the model id, name and device id,
            // with oper_type set to OPER_TYPE_RESET.
            Intent it = PageIntents.createIntent("app_reset_guide");
            it.putExtra("device_model", device.getModelId());
            it.putExtra("device_model_name", device.getName());
            it.putExtra("deviceId", device.getDeviceId());
            it.putExtra("oper_type", CategoryListActivity.OPER_TYPE_RESET);
            startActivity(it);

        } else if (id == R.id.problem_layout) {
            // 该入口也可能在没有传入attr时显示
            String url = deviceAttrs != null ? deviceAttrs.optString("questionUrl") : null;
            // An empty or missing questionUrl falls back to the not-developed toast.
            if (!TextUtils.isEmpty(url)) {
                Intent it = PageIntents.createIntent("app_web");
                it.putExtra("url", url);
                it.putExtra("title", getString(R.string.common_problem));
                if (device != null) {
                    it.putExtra("deviceId", device.getDeviceId());
                }
                startActivity(it);
            } else {
                CommonUtils.showShortToast(R.string.no_develop);
            }
        }

    }
}
