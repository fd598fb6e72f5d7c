/*
 * Lets the user pick which devices belong to a device group and sends the choice to the server.
 * processLogic reads the mode and group id from the launching intent, seeds the list adapter with
 * the group's already selected items, and sets up the title-bar finish button. List taps toggle
 * each row's checkbox and record the new state in the adapter. The finish button turns the checked
 * positions into device ids and passes them to ServerRequests.modifyGroup. The two message codes
 * handled in dispatchMessage close the dialog and the screen.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.cache.GroupList;
import com.garrevan.base.domain.DeviceFilter;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.bean.export.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 *
 * 新建或编辑分组时选择设备
 */
public class SelectDeviceActivity extends BaseActivity implements View.OnClickListener {

    protected boolean addGroupMode;//是否是新建分组选择设备
    /**
     * Stays 0 when the intent has no groupId extra or the intent is null; it is sent as the group
     * id in onClick.
     */
    protected int groupId;
    protected ListView deviceList;
    protected TextView confirmButton;
    protected ImageButton extraButton;
    protected SelectDeviceAdapter deviceAdapter;

    // 消息处理
    @Override
    public void dispatchMessage(Message msg) {
        // Codes 2043 and 2044 both end the screen; any other code is handed to handleExtraMessage.
        switch (msg.what) {
            case 2043:
                finishOnResult(msg, true);
                break;
            case 2044:
                finishOnResult(msg, false);
                break;
            default:
                handleExtraMessage(msg);
                break;
        }
    }

    /**
     * Both values of newGroup take the same path: dismiss the dialog opened in onClick, then
     * finish.
     */
    protected void finishOnResult(Message msg, boolean newGroup){
        if(newGroup){
            closeDialog();
            finish();
        } else {
            closeDialog();
            finish();
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.select_devices_layout);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        deviceList = (ListView)findViewById(R.id.device_list) ;
        confirmButton = (TextView)findViewById(R.id.btn_fun_text);
        extraButton = (ImageButton)findViewById(R.id.btn_fun2);
    }

    @Override
    protected void setListener() {
        confirmButton.setOnClickListener(this);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The holder comes from the row's view tag. Toggling the checkbox first and then
                // passing its new state keeps the adapter's stored state equal to what the row
                // shows.
                SelectDeviceAdapter.DeviceViewHolder holder = (SelectDeviceAdapter.DeviceViewHolder)view.getTag();
                holder.checkBox.toggle();
                deviceAdapter.setChecked(position, holder.checkBox.isChecked());
            }
        });
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        if(intent != null) {
            addGroupMode = intent.getBooleanExtra("isAddGroup", false);
            if(addGroupMode) {
                titleView.setText(getString(R.string.select_devices));
            } else {
                titleView.setText(getString(R.string.edit_group));
            }
            groupId = intent.getIntExtra("groupId", 0);
        }
        // Stays null when no group matches groupId (for example groupId 0 from a missing extra),
        // and the adapter is then built with null.
        HashSet<String> selecteds = null;
        DeviceFilter group = GroupList.getInstance().findGroupById(groupId);
        if(group != null) {
            selecteds = group.getSelectedItems();
        }

        deviceAdapter = new SelectDeviceAdapter(this, selecteds);
        deviceList.setAdapter(deviceAdapter);

        confirmButton.setText(R.string.finish);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.title_btn_text_size));
        confirmButton.setVisibility(View.VISIBLE);
        extraButton.setVisibility(View.VISIBLE);

        // Places the divider button just left of the finish text inside the title bar's
        // RelativeLayout, showing the divider image with no padding.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)extraButton.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF, R.id.btn_fun_text);
        extraButton.setImageResource(R.drawable.divider_vertical);
        extraButton.setPadding(0,0,0,0);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_fun_text) {
            // Nothing is sent without a network; the toast is the only feedback.
            if (! NetworkUtil.isNetworkAvailable(this)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                return;
            }
            List<String> dids = new ArrayList<String>();
            // Position i in the static checkedStates is taken to be device i in DeviceManager2's
            // list, so both must hold the same devices in the same order. For example, states
            // [false, true, true] send the ids of devices 1 and 2.
            for(int i = 0;i < SelectDeviceAdapter.checkedStates.size();i++) {
                if(SelectDeviceAdapter.checkedStates.get(i)) {
                    dids.add(DeviceManager2.getInstance().getDevices().get(i).getDeviceId());
                }
            }

            showDialog(getString(R.string.operating), 15, false);
            // Only id and dids are set: the group is identified by groupId and given the full list
            // of checked devices.
            Group group = new Group();
            group.setId(groupId);
            group.setDids(dids);
            ServerRequests.modifyGroup(group);
        }
    }
}
