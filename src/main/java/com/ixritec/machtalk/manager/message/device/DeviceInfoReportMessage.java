/*
 * Handles a device's report about the appliance it guesses is attached, and builds the report
 * message sent back. handle records either the guessed key and product (result "0") or a plain
 * acknowledgement (result "1"). If the device is cached, it then broadcasts this with code 2064
 * and stores the guess on the device. getJson encodes the fields, putting from under did.
 */
package com.ixritec.machtalk.manager.message.device;

import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.manager.DeviceCache;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReportMessage extends BaseMessage {
    private String did;
    private String key;
    private String product;
    private String brand;
    private String model;
    private String result;

    public DeviceInfoReportMessage() {
        cmd = "report";
    }

    @Override
    public String getJson() {
        String str = AppUtils.buildJson(new String[]{"product", "key", "did", "cmd", "mid", "result"},
                new Object[]{product, key, from, cmd, mid, result});

        return str;
    }

    @Override
    public boolean handle(byte[] encrypt, byte[] head) {
        // Returns true without reading either byte array.
        boolean result = true;
        return result;
    }

    @Override
    public boolean handle(JSONObject json) throws JSONException {
        // Returns true whenever no JSONException is thrown, including for a null json, which
        // changes nothing.
        boolean result = true;
        Device tempDevice = null;

        if (json != null) {
            if (json.has("did")) { // 带did字段时结果为"0"
                did = json.getString("did");
                // getString throws JSONException if mid, key or product is missing; the reply's
                // mid replaces this message's own, so getJson echoes it back.
                mid = json.getString("mid");
                key = json.getString("key");
                product = json.getString("product");
                this.result = "0";

                tempDevice = DeviceCache.getInstance().findDevice(did);
                Logger.i("DeviceInfoReport", "猜测【" + did + "】上的电器为：" + product);
            } else { // 不带did字段时结果为"1"
                this.result = "1";
                Logger.i("report", "我猜数据上传成功,did=" + from);

                // Without did, the device is looked up by from, and the stored guess keeps
                // whatever key and product this message already held.
                tempDevice = DeviceCache.getInstance().findDevice(from);
            }

            if (tempDevice != null) {
                BroadcastHandler.broadcastWithObject(2064, this);
                tempDevice.setGuess(key, product, this.result);
            }
        }

        return result;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getDid() {
        return did;
    }
}
