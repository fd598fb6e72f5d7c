/*
 * Lets the user pick devices to share with a family and sends only the newly chosen ones to the
 * server. processLogic reads the family uid and a comma-separated list of already-shared device
 * ids from the intent, fills the list from DeviceManager2 and wires the adapter's selection
 * callback to the finish button. Row taps toggle the row checkbox and record the state in the
 * adapter. onClick walks the adapter's static checkedStates by position to build the id list for
 * ServerRequests.updateFamilySharedDevice. handleExtraMessage closes the progress dialog and the
 * page on message codes 3047 and 3048.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.service.DeviceManager2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FamilyShareDeviceActivity extends SelectDeviceActivity
{
    private View finishButton;

    private View emptyView;

    /**
     * Family id from the "fuid" extra; used both for the update request and for reloading the
     * shared devices after code 3047.
     */
    private String familyUid;

    /**
     * Raw "dids" extra, kept unsplit and possibly null; onClick splits it again on each press to
     * filter out ids that are already shared.
     */
    private String deviceIds;

    @Override
    protected void handleExtraMessage(Message msg)
    {
        switch (msg.what)
        {
            // Reloads the shared-device list for familyUid, shows the share-success tip and closes
            // the page.
            case 3047:
                closeDialog();
                ServerRequests.loadFamilySharedDevices(familyUid);
                CommonUtils.showShortToast(R.string.tip_share_success);
                finish();
                break;

            // Shows the text carried in msg.obj as a toast, then closes the page as in the other
            // case.
            case 3048:
                closeDialog();
                CommonUtils.showShortToast((String) msg.obj);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.activity_family_share_device);
    }

    @Override
    protected void findViewById()
    {
        super.findViewById();
        finishButton = findViewById(R.id.btn_finish);
        emptyView = findViewById(R.id.empty);
    }

    @Override
    protected void processLogic() throws Exception
    {
        titleView.setText(R.string.share_to_device);

        familyUid = getIntent().getStringExtra("fuid");
        deviceIds = getIntent().getStringExtra("dids");

        // Stays null when there is no "dids" extra, and the adapter then receives null. Example:
        // "a,b" yields the set {a, b}.
        HashSet<String> deviceIdSet = null;
        if (deviceIds != null)
        {
            deviceIdSet = new HashSet<String>();
            String[] ids = deviceIds.split(",");
            for (String id : ids)
            {
                deviceIdSet.add(id);
            }
        }

        List<BaseDevice> devices = DeviceManager2.getInstance().getDevices();
        // With no devices the adapter is never created, so the list stays empty and only emptyView
        // is shown.
        if (devices == null || devices.size() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            deviceAdapter = new SelectDeviceAdapter(this, deviceIdSet);
            deviceAdapter.setSelectionListener(new SelectDeviceAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(boolean checked)
                {
                    // Checking or unchecking a row enables the finish button only if at least one
                    // entry in the shared checkedStates is true.
                    if (checked)
                    {
                        boolean noneSelected = true;
                        for (int i = 0; i < SelectDeviceAdapter.checkedStates.size(); i++)
                        {
                            if (SelectDeviceAdapter.checkedStates.get(i))
                            {
                                noneSelected = false;
                            }
                        }

                        if (noneSelected)
                        {
                            finishButton.setEnabled(false);
                        }
                        else
                        {
                            finishButton.setEnabled(true);
                        }

                    }
                    else
                    {
                        boolean anySelected = false;
                        for (int i = 0; i < SelectDeviceAdapter.checkedStates.size(); i++)
                        {
                            if (SelectDeviceAdapter.checkedStates.get(i))
                            {
                                anySelected = true;
                            }
                        }
                        finishButton.setEnabled(anySelected);
                    }
                }
            });

            deviceList.setAdapter(deviceAdapter);
        }
    }

    @Override
    protected void setListener()
    {
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id)
            {
                // The holder comes from the row tag set by SelectDeviceAdapter; toggling the
                // checkbox first and then passing isChecked() keeps the adapter state equal to
                // what is drawn.
                SelectDeviceAdapter.DeviceViewHolder holder = (SelectDeviceAdapter.DeviceViewHolder) v.getTag();
                holder.checkBox.toggle();
                deviceAdapter.setChecked(position, holder.checkBox.isChecked());
            }
        });

        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.btn_finish)
        {
            showDialog("", 30, false);
            // Positions in checkedStates are used directly as adapter positions in getItem(i), so
            // the two must stay aligned.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < SelectDeviceAdapter.checkedStates.size(); i++)
            {
                if (SelectDeviceAdapter.checkedStates.get(i))
                {
                    BaseDevice device = (BaseDevice) deviceAdapter.getItem(i);
                    // Already-shared devices are skipped by matching whole ids in the
                    // comma-separated "dids" string.
                    if (deviceIds != null)
                    {
                        if (!Arrays.asList(deviceIds.split(",")).contains(device.getDeviceId()))
                        {
                            builder.append(device.getDeviceId()).append(",");
                        }
                    }
                    else
                    {
                        builder.append(device.getDeviceId()).append(",");
                    }
                }
            }

            // Example: checked ids a and c with dids "a,b" give "c," and then "c". If every
            // checked id was already shared, the builder stays empty and no request is sent.
            if (builder.length() > 0)
            {
                builder.deleteCharAt(builder.length() - 1);
                showDialog(getString(R.string.operating), 15, false);
                ServerRequests.updateFamilySharedDevice(familyUid, builder.toString());
            }
        }
    }
}
