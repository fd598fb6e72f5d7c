package com.garrevan.bean;

import com.ixritec.machtalk.bean.export.Category;

/**
 * A BLE device found by a scan, with the product category its model belongs to and the category
 * shown for it in the list.
 */
public class CategoryScanBleDeviceBean {

    private Category category;
    private Category parentCategory;
    private String deviceMac;
    private String deviceId;

    public CategoryScanBleDeviceBean(Category category, String deviceMac, String deviceId) {
        this.category = category;
        this.deviceMac = deviceMac;
        this.deviceId = deviceId;
    }

    public Category getCategory() {
        return category;
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(Category parentCategory) {
        this.parentCategory = parentCategory;
    }

    public String getDeviceMac() {
        return deviceMac;
    }
}
