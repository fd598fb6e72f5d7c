/*
 * Holds one smart-scene action as a mutable bean: every field is private and is read and written
 * only through its own getter and setter, with no checks, no derived values and no rule tying one
 * field to another. It carries the same device, product and value fields as SmartSceneCondition,
 * and adds delay, rid, sceneName, sceneStatus and productAttrId where the condition has its timer
 * and location fields.
 */
package com.ixritec.scene.bean;

import java.util.List;

/**
 * An action of a smart scene (type 0 device, 1 scene switch, 2 linked scene, ...).
 */
public class SmartSceneAction {

    /**
     * Left unset it reads 0, which the class comment gives as the device kind, so a freshly built
     * action counts as a device action until setType says otherwise.
     */
    private int type;

    private String deviceId;

    private String deviceName;

    private int deviceTypeId;

    private String deviceValueName;

    private int dvid;

    /**
     * value and enumValue are plain strings that nothing here parses or compares, so turning them
     * into numbers or enum entries is left to whatever reads the action.
     */
    private String value;

    private String enumValue;

    private String gid;

    private String fileId;

    private String modelName;

    private String buyAddress;

    /**
     * Defaults to 0 like every int field here, and nothing in this class keeps order numbers
     * unique across the actions of one scene.
     */
    private int orderNo;

    private String productId;

    private String productName;

    private String productFileId;

    /**
     * Null until setExtra is called, so readers of getExtra must allow for a missing list as well
     * as an empty one.
     */
    private List<ExtraDevice> extra;

    /**
     * Kept as any int, negatives included; this class applies no unit or range to it.
     */
    private int delay;

    private String rid;

    private String sceneName;

    private int sceneStatus;

    private String productAttrId;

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
        // The caller's list object itself is stored, not a copy, so adding to or removing from
        // that list afterwards changes what getExtra returns.
        this.extra = extra;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public int getSceneStatus() {
        return sceneStatus;
    }

    public void setSceneStatus(int sceneStatus) {
        this.sceneStatus = sceneStatus;
    }

    public String getProductAttrId() {
        return productAttrId;
    }

    public void setProductAttrId(String productAttrId) {
        this.productAttrId = productAttrId;
    }
}
