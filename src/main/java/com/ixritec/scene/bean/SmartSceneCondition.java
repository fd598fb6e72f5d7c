/*
 * Holds one smart-scene condition as a mutable bean: each private field has a plain getter and
 * setter that store and return the value unchanged, with no validation and no link between fields.
 * Its device, product and value fields match SmartSceneAction's one for one, while optTypeId,
 * timerType, time, period, provinceId and cityId take the place of the action's delay and scene
 * fields.
 */
package com.ixritec.scene.bean;

import java.util.List;

/**
 * A condition of a smart scene (type 0 device, 1 timer, ...).
 */
public class SmartSceneCondition {

    /**
     * An unset condition reads type 0, the device kind per the class comment, because int fields
     * start at 0.
     */
    private int type;

    private String deviceId;

    private String deviceName;

    private int deviceTypeId;

    private String deviceValueName;

    private int dvid;

    /**
     * Kept as text whatever it holds; this class never converts it or checks it against enumValue.
     */
    private String value;

    private String enumValue;

    private String gid;

    private String fileId;

    private String modelName;

    private String buyAddress;

    private int orderNo;

    private String productId;

    private String productName;

    private String productFileId;

    /**
     * Null until setExtra runs, so code that loops over getExtra has to handle null separately
     * from an empty list.
     */
    private List<ExtraDevice> extra;

    /**
     * optTypeId, timerType, time and period are raw ints stored exactly as given, each 0 when
     * never set, with no range checks anywhere in this class.
     */
    private int optTypeId;

    private int timerType;

    private int time;

    private int period;

    /**
     * provinceId and cityId are set independently, so nothing here stops a cityId from being
     * stored without a provinceId, or 0 from being kept for either.
     */
    private int provinceId;

    private int cityId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getDeviceValueName() {
        return deviceValueName;
    }

    public void setDeviceValueName(String deviceValueName) {
        this.deviceValueName = deviceValueName;
    }

    public int getDvid() {
        return dvid;
    }

    public void setDvid(int dvid) {
        this.dvid = dvid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getEnumValue() {
        return enumValue;
    }

    public void setEnumValue(String enumValue) {
        this.enumValue = enumValue;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getBuyAddress() {
        return buyAddress;
    }

    public void setBuyAddress(String buyAddress) {
        this.buyAddress = buyAddress;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductFileId() {
        return productFileId;
    }

    public void setProductFileId(String productFileId) {
        this.productFileId = productFileId;
    }

    public List<ExtraDevice> getExtra() {
        return extra;
    }

    public void setExtra(List<ExtraDevice> extra) {
        // Stores the caller's list reference itself, so later edits to that list are seen through
        // getExtra and both holders share the same list.
        this.extra = extra;
    }

    public int getOptTypeId() {
        return optTypeId;
    }

    public void setOptTypeId(int optTypeId) {
        this.optTypeId = optTypeId;
    }

    public int getTimerType() {
        return timerType;
    }

    public void setTimerType(int timerType) {
        this.timerType = timerType;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
}
