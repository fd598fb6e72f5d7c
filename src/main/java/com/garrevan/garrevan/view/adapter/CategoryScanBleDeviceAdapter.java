package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;

import java.util.List;

/**
 * The grid of BLE devices found nearby: each cell shows the category the device is listed under.
 */
public class CategoryScanBleDeviceAdapter extends BaseQuickAdapter<CategoryScanBleDeviceBean, BaseViewHolder> {

    public CategoryScanBleDeviceAdapter(int layoutResId, List<CategoryScanBleDeviceBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, CategoryScanBleDeviceBean item) {
        holder.setText(R.id.tv_ble_device_name, item.getParentCategory().getName());
        holder.setText(R.id.tv_ble_device_mac, item.getDeviceMac());
    }
}
