/*
 * Shows one family member's header and the devices shared with them, newest first. processLogic
 * reads fuid, nickName and avatar from the intent, requests the shared-device list and opens a
 * dialog. dispatchMessage closes that dialog on 3049, which carries the list, or on 3050. The
 * device ids from the list are also joined into a comma-separated string, which the share button
 * passes on as "dids" together with the member's uid.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.FamilySharedDevice;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 请求家庭成员所共享的设备列表
 */
public class FamilyDetailActivity extends BaseActivity implements View.OnClickListener {
    private View shareButton;
    private TextView nickNameView;
    private ImageView headPhoto;
    private ListView deviceList;
    private BaseAdapter adapter;
    private String familyUid;
    /**
     * Comma-separated ids of the listed devices. It stays null until the first 3049 reply, so the
     * share button then omits dids.
     */
    private StringBuilder sharedDeviceIds;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            // Refreshes the family list, shows tip_family_requested and closes this page.
            case 3035:
                ServerRequests.loadFamilies();
                CommonUtils.showLongToast(this, R.string.tip_family_requested);
                this.finish();
                break;
            // 获取共享设备列表
            case 3049:
                closeDialog();
                List<FamilySharedDevice> sharedDevices = (List<FamilySharedDevice>) msg.obj;
                List<BaseDevice> families = new ArrayList<BaseDevice>();
                sharedDeviceIds = new StringBuilder();
                for (int i = 0; i < sharedDevices.size(); i++) {
                    BaseDevice device = new BaseDevice();
                    device.setName(sharedDevices.get(i).getDeviceName());
                    // The share time is stored as a decimal string in bindTime and parsed back
                    // with Long.valueOf for sorting and for display.
                    device.setBindTime(String.valueOf(sharedDevices.get(i).getShareTime()));
                    device.setDeviceId(sharedDevices.get(i).getDeviceId());
                    device.setModelId(sharedDevices.get(i).getModelId());
                    sharedDeviceIds.append(sharedDevices.get(i).getDeviceId())
                        .append(",");
                    families.add(device);
                }
                // Drops the trailing comma; for example, ids a and b give "a,b". With no devices
                // the builder stays empty, and no character is removed.
                if (sharedDeviceIds.length() > 0) {
                    sharedDeviceIds.deleteCharAt(sharedDeviceIds.length() - 1);
                }
                // Compares rhs to lhs, so bindTime sorts in descending order; for example, 200
                // comes before 100, putting the most recent share first.
                Collections.sort(families, new Comparator<Object>() {

                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareDevices((BaseDevice) lhs, (BaseDevice) rhs);
                    }

                    public int compareDevices(BaseDevice lhs, BaseDevice rhs) {
                        return Long.valueOf(rhs.getBindTime()).compareTo(Long.valueOf(lhs.getBindTime()));
                    }

                });
                // Each reply builds a new adapter, which replaces the previous list.
                adapter = new DeviceAdapter(families);
                deviceList.setAdapter(adapter);
                break;
            case 3050:
                // Closes the dialog without changing the list.
                closeDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        this.setContentView(R.layout.activity_family_detail);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        shareButton = findViewById(R.id.btn_share);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        headPhoto = (ImageView) findViewById(R.id.head_photo);
        deviceList = (ListView) findViewById(R.id.device_list);
    }

    @Override
    protected void setListener() {
        shareButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.family_detail);
        Intent it = getIntent();
        String nickName = it.getStringExtra("nickName");
        familyUid = it.getStringExtra("fuid");
        String avatarUrl = it.getStringExtra("avatar");
        nickNameView.setText(nickName);
        ImageLoader.showImage(avatarUrl, headPhoto);
        // The dialog opens right after the request; the 3049 and 3050 handlers close it.
        ServerRequests.loadFamilySharedDevices(familyUid);
        this.showDialog(this.getString(R.string.operating), 15, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_share) {
            Intent intent = PageIntents.createIntent("app_me_family_share_device");
            // dids is added only when at least one device id was collected.
            if (null != sharedDeviceIds && sharedDeviceIds.length() > 0)
                intent.putExtra("dids", sharedDeviceIds.toString());
            intent.putExtra("fuid", familyUid);
            FamilyDetailActivity.this.startActivity(intent);
        }
    }

    /**
     * Shows the sorted devices, using the list index as the item id.
     */
    private class DeviceAdapter extends BaseAdapter {
        private List<BaseDevice> devices;

        public DeviceAdapter(List<BaseDevice> devList) {
            this.devices = devList;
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
            ViewHolder holder = null;
            // Only newly inflated rows look up their child views and cache them in the tag;
            // recycled rows reuse the cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(FamilyDetailActivity.context, R.layout.family_detail_device_item, null);
                holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                holder.icon = (ImageView) convertView.findViewById(R.id.catalog_img);
                holder.shareTime = (TextView) convertView.findViewById(R.id.share_time);
                holder.shareTime.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BaseDevice device = devices.get(position);
            holder.deviceName.setText(device.getName());
            // bindTime is parsed back to a long and formatted with the family_share_device_time
            // pattern.
            holder.shareTime.setText(CommonUtils.formatTimestamp(Long.valueOf(device.getBindTime()),
                getString(R.string.family_share_device_time)));
            Drawable iconDrawable = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), false);
            // With no catalog icon, the icon's background is cleared.
            if (iconDrawable != null) {
                CommonUtils.setBackgroundCompat(holder.icon, iconDrawable);
            } else {
                holder.icon.setBackgroundResource(0);
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView icon;
            public TextView deviceName;
            public TextView shareTime;
        }
    }
}
