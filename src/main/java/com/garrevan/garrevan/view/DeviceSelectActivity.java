/*
 * Lists every device from DeviceManager2 with its name and catalog icon, under the optional title
 * extra. When the type extra equals TYPE_SHARE, the empty text switches to the share wording and
 * tapping a row opens the share page for that device. Other types show the list but ignore taps.
 * Messages 10020 and 10024 close the page.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.List;

public class DeviceSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    /**
     * Value of the type extra that turns the list into a share picker; the default of 0 leaves
     * taps without effect.
     */
    public static final int TYPE_SHARE = 1;
    
	private ListView listView;
	private TextView emptyView;
	private BaseAdapter adapter;
	private int listType;
	/**
	 * Snapshot taken in processLogic; the adapter and the click handler both index into it by row
	 * position.
	 */
	private List<BaseDevice> devices;

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
			// Both message codes simply close the picker.
			case 10020:
			case 10024:
				finish();	
				break;
			default:
				break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_scence_device_select);
	}
		
	@Override
	protected void findViewById() {
		super.findViewById();
		listView = (ListView) findViewById(R.id.category_list);
		emptyView = (TextView) findViewById(R.id.empty);
	}
	
	@Override
	protected void setListener() {
		listView.setOnItemClickListener(this);
	}
	
	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		listType = intent.getIntExtra("type", 0);
		if(title != null) {
			// A title extra overrides the default select_devices heading.
			titleView.setText(title);
		} else {
			titleView.setText(R.string.select_devices);
		}
		if(listType == TYPE_SHARE) {
			emptyView.setText(R.string.tip_no_device_2_share);
		}
		
		devices = DeviceManager2.getInstance().getDevices();
		adapter = new DeviceListAdapter();
		listView.setAdapter(adapter);
		
		// The empty view is attached only when the list is empty at load time.
		if(devices.size() == 0) {
			listView.setEmptyView(emptyView);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_img) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position maps straight into the device snapshot, since the adapter serves the
		// same list in order.
		BaseDevice device = devices.get(position);
		if(listType == TYPE_SHARE) {
			Intent intent = PageIntents.createIntent("app_share_device");
			intent.putExtra("deviceId", device.getDeviceId());
			startActivity(intent);
		}
	}
	
	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return DeviceSelectActivity.this.devices.size();
		}

		@Override
		public Object getItem(int position) {
			return DeviceSelectActivity.this.devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder from the tag, so the child lookups run only for
			// newly inflated rows.
			if (view == null) {
				holder = new ViewHolder();
				view = View.inflate(context, R.layout.scence_device_select_item, null);
				holder.name = (TextView) view.findViewById(R.id.device_name);
				holder.icon = (ImageView) view.findViewById(R.id.catalog_img);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			BaseDevice device = devices.get(position);
			holder.name.setText(device.getName());

			// The model's icon is tried first with the flag false; when that returns null,
			// getIconDrawable is asked again with true and that result is used.
			Drawable drawable = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), false);
			if(drawable != null) {					
				CommonUtils.setBackgroundCompat(holder.icon, drawable);
			} else {					
				Drawable drawableDefault = ProductCatalog.getInstance().getIconDrawable(device.getModelId(), true);
				CommonUtils.setBackgroundCompat(holder.icon, drawableDefault);					
			}

			return view;
		}

		class ViewHolder {
			public ImageView icon;
			public TextView name;
		}
	}

}
