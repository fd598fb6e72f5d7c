/*
 * Shows a list of two built-in demo devices that the user can open without real hardware.
 * processLogic builds each BaseDevice with fixed identifiers, a canned status JSON and a logo
 * resource id kept in its pin field, then passes it to addDeviceItem. addDeviceItem inflates a
 * row, tints it from the device's asset config, attaches an optional preview and registers the
 * device as pending with DeviceManager2. Those pending entries are shared with the rest of the app
 * while this screen lives and are cleared in onDestroy. Tapping a row opens a web or XML device
 * page, chosen by the device's lock flag.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.container.ViewManager;
import com.garrevan.view.util.UiHelper;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.DeviceStateHandler;
import com.garrevan.garrevan.service.DeviceManager2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VirtualActivity extends BaseActivity {
    /**
     * Vertical container that receives one inflated row per demo device, in the order
     * addDeviceItem is called.
     */
    protected LinearLayout visualLayout;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.virtual_device_list);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        visualLayout = (LinearLayout) findViewById(R.id.visual_layout);
    }

    /**
     * The device's pin must hold a drawable resource id as a decimal string; otherwise
     * Integer.valueOf throws NumberFormatException before the row is added.
     */
    protected void addDeviceItem(final BaseDevice device) {
        FrameLayout itemView = (FrameLayout) View.inflate(this,
                R.layout.device_list_item, null);
        RelativeLayout container = (RelativeLayout) itemView
                .findViewById(R.id.preview_layout);
        TextView title = (TextView) itemView.findViewById(R.id.title_txt);
        title.setText(device.getName());
        Drawable drawable = getResources().getDrawable(
                Integer.valueOf(device.getPin()));
        // 设置图片宽高
        int width = CommonUtils.dpToPx(this, 20);
        // setCompoundDrawables draws with the drawable's own bounds, so the 20dp square set here
        // is what sizes the icon; the null check guards only the bounds call.
        if (drawable != null) {
            drawable.setBounds(0, 0, width, width);
        }
        title.setCompoundDrawables(drawable, null, null, null);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Locked devices open the web-based device page and all others the XML-based one;
                // both pages get the same deviceId extra.
                if (device.isLocked()) {
                    intent = PageIntents.createIntent("app_web_device");
                } else {
                    intent = PageIntents.createIntent("app_xml_device");
                }
                intent.putExtra("deviceId", device.getDeviceId());
                startActivity(intent);
            }
        });
        // A device with no usable bgColor in its asset config gets 0 here, which as an ARGB value
        // is fully transparent.
        UiHelper.tintView(container, ColorStateList.valueOf(readBgColor(device.getDeviceId())));
        // The row was inflated without a parent and has no layout params until it is added; adding
        // it first lets the cast to LinearLayout params and the 5dp top margin succeed.
        visualLayout.addView(itemView);
        ((LinearLayout.LayoutParams) itemView.getLayoutParams()).topMargin = CommonUtils
                .dpToPx(this, 5);
        // device item preview
        DeviceView deviceView = ViewManager.loadConfigView(device);
        // Devices without a config view or without a preview keep an empty preview area.
        if (deviceView != null && deviceView.hasPreview()) {
            container.addView(deviceView.getPreview());
            deviceView.showPreview();
        }
        // The device is marked online and registered as pending before its status is sent to
        // DeviceStateHandler, which receives only the deviceId and the status text.
        device.setOnline(true);
        DeviceManager2.getInstance().addPendingDevice(device);
        try {
            DeviceStateHandler.handleQueryResult(device.getDeviceId(), device
                    .getStatus().toString());
        } catch (JSONException e) {
            // A status the handler cannot parse is only logged; the row stays in the list.
            e.printStackTrace();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        super.processLogic();
        BaseDevice device = new BaseDevice();
        device.setPending(true);
        device.setModelId("virm02");
        device.setFirmware("SCT");
        device.setProduct("007");
        device.setModel("P06");
        device.setDeviceId("SCT_007_P06");
        device.setName(CommonUtils
                .getString(R.string.virtual_name_kt_socket));
        // The drawable resource id is stored as text, and addDeviceItem turns it back into an int.
        device.setPin(String.valueOf(R.drawable.logo_kt_socket));
        // 模拟数据
        String status = "{\"as\":{\"0\":3,\"1\":0,\"10\":0,\"11\":24083,\"12\":3422,\"13\":3050,\"14\":0,\"15\":0,\"16\":0,\"17\":\"101\",\"18\":31,\"19\":47642576,\"2\":1,\"20\":47642576,\"22\":47642576,\"23\":47642576,\"24\":\"0\",\"25\":\"\",\"254\":-43,\"3\":24,\"4\":0,\"5\":2812,\"6\":0,\"7\":1,\"8\":1,\"9\":0}}";
        // new JSONObject throws JSONException for a malformed literal, and processLogic lets it
        // propagate, so no later device would be added.
        device.updateStatus(new JSONObject(status));
        this.addDeviceItem(device);
        device = new BaseDevice();
        device.setPending(true);
        device.setModelId("virm03");
        device.setFirmware("SCT");
        device.setProduct("007");
        device.setModel("P02");
        device.setDeviceId("SCT_007_P02");
        device.setName(CommonUtils.getString(R.string.virtual_name_wbl));
        device.setPin(String.valueOf(R.drawable.wbl_logo));
        // 模拟数据
        status = "{\"as\":{\"0\":3,\"1\":1,\"2\":0,\"3\":1,\"4\":0,\"5\":0,\"6\":59,\"7\":0,\"8\":0,\"9\":0,\"10\":0,\"11\":800,\"12\":4,\"13\":0,\"14\":0,\"15\":0,\"16\":0,\"17\":0,\"18\":0,\"19\":4,\"20\":0,\"21\":0,\"22\":59}}";
        device.updateStatus(new JSONObject(status));
        this.addDeviceItem(device);
        String title = this.getIntent().getStringExtra("title");
        if (title == null) {
            titleView.setText(R.string.experience_device);
        } else {
            titleView.setText(title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending device list that addDeviceItem filled, so the demo devices do not
        // outlive this screen.
        DeviceManager2.getInstance().clearPendingDevices();
    }

    /**
     * Reads the bgColor attribute of the root element in the asset <deviceId>/config.xml; for
     * example, SCT_007_P06 reads SCT_007_P06/config.xml. Any failure yields 0.
     */
    private int readBgColor(String deviceId) {
        InputStream is = null;
        int color = 0;
        DocumentBuilderFactory domFactory = DocumentBuilderFactory
                .newInstance();
        try {
            DocumentBuilder db = domFactory.newDocumentBuilder();
            is = AppGlobals.appContext.getResources().getAssets().open(deviceId + "/config.xml");
            // AssetManager.open throws IOException for a missing asset, which is caught below and
            // leaves color at 0.
            if (is == null) {
                Logger.d(TAG, "Device config xml load fail.");
                return color;
            }
            Document root = db.parse(is);
            Node config = root.getDocumentElement();
            // Only a root element named config is accepted; any other root returns 0.
            if (!config.getNodeName().equals("config")) {
                return color;
            }
            Node bgColor = config.getAttributes().getNamedItem("bgColor");
            if (bgColor != null) {
                String bgColorStr = bgColor.getNodeValue();
                // Only values starting with # reach Color.parseColor, which throws
                // IllegalArgumentException for a malformed value; that exception is caught below
                // and also gives 0.
                if (bgColorStr != null && bgColorStr.startsWith("#")) {
                    color = Color.parseColor(bgColorStr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path that opened it, including the early returns
            // inside try.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return color;
    }
}
