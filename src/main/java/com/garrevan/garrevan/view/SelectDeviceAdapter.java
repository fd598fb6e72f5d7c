/*
 * Lists the devices DeviceManager2 holds, each row showing name, model icon and a check box, and
 * keeps each row's checked state in a static list of booleans. The constructor fills that list
 * from a set of device ids. getView draws each box from the list, and setChecked changes one entry
 * and tells the listener. The device list and the state list share positions, so both must keep
 * the same length and order.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The user's devices with a check box each, for choosing the devices of a group. checkedStates
 * holds the boxes by list position; the devices are DeviceManager2's list in its order.
 */
public class SelectDeviceAdapter extends BaseAdapter {
    /**
     * Static, so every instance reads the same list. Each constructor replaces it with a fresh
     * one, and from then on an older adapter sees the new states.
     */
    public static List<Boolean> checkedStates = new ArrayList<Boolean>();

    private final LayoutInflater inflater;
    private final List<BaseDevice> devices;
    private SelectionListener selectionListener;

    /** Hears a box being checked or unchecked through setChecked. */
    public interface SelectionListener {
        void onSelectionChanged(boolean checked);
    }

    /**
     * @param selecteds ids of the devices checked at the start; null for none
     */
    public SelectDeviceAdapter(Context context, Set<String> selecteds) {
        inflater = LayoutInflater.from(context);
        // checkedStates is sized from this list once, here, so the two match only while this list
        // keeps that size.
        devices = DeviceManager2.getInstance().getDevices();
        checkedStates = new ArrayList<Boolean>();
        for (BaseDevice device : devices) {
            // A device starts checked only when its id is in the set, so a null or empty set
            // leaves every box unchecked. Ids in the set that match no device are ignored.
            checkedStates.add(selecteds != null && selecteds.contains(device.getDeviceId()));
        }
    }

    /**
     * Position must lie within the list, or set throws. The listener hears only the new value, not
     * the position. No redraw is asked for here, so a shown box changes only if it was the one
     * tapped or the list is redrawn.
     */
    public void setChecked(int position, boolean checked) {
        checkedStates.set(position, checked);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(checked);
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        // A new row is inflated only when no recycled view is given. Its views are found once and
        // kept in the tag, so reuse skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_device_adapter_item, parent, false);
            holder = new DeviceViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.select_device_icon);
            holder.name = (TextView) convertView.findViewById(R.id.select_device_name);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_device_check);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }
        BaseDevice device = devices.get(position);
        holder.name.setText(device.getName());
        // Asks for the icon with false first and, when that gives null, again with true, so a
        // model that lacks the first kind still shows the second.
        Drawable drawable = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), false);
        if (drawable == null) {
            drawable = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), true);
        }
        holder.icon.setImageDrawable(drawable);
        // Set on every bind because a recycled row still shows the box of the position it last
        // held.
        holder.checkBox.setChecked(checkedStates.get(position));
        return convertView;
    }

    public static class DeviceViewHolder {
        public ImageView icon;
        public TextView name;
        public CheckBox checkBox;
    }
}
