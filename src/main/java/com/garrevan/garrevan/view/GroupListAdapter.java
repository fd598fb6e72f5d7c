/*
 * Adapts a list of device groups for display, with a fixed all-devices row added at position 0, so
 * each row position is one more than its list index. getView colours the row that matches
 * selectedGroupId in the theme blue and shows the rest in grey. Group rows get a menu button that
 * opens a list dialog with three actions: rename the group, open device selection for it, or
 * delete it. Rename and delete check connectivity before sending requests through ServerRequests.
 * The list is replaced only through setGroups, and setHomeFragment must be called before the
 * device-selection action is used, because that action calls into the fragment.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.domain.DeviceFilter;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Group;

import java.util.List;

public class GroupListAdapter extends BaseAdapter {

    /**
     * Held as the reference passed in, and indexed by position minus one. Changes made to it show
     * only after notifyDataSetChanged.
     */
    private List<DeviceFilter> groups;
    private Activity activity;
    private HomeFragment homeFragment;
    /**
     * Compared with DeviceFilter.getType() for group rows, while 0 selects the all-devices row.
     * Until it is set, the field is 0, so a new adapter highlights all devices.
     */
    private int selectedGroupId;

    /**
     * Stored in the row's tag so that recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public ImageView menuIconView;
    }

    public GroupListAdapter(Activity activity, List<DeviceFilter> groups) {
        this.activity = activity;
        this.groups = groups;
    }


    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
    }

    public int getSelectedGroupId() {
        return selectedGroupId;
    }

    @Override
    public int getCount() {
        // One extra row for all devices, so an empty group list still gives a count of 1.
        return groups.size() + 1;
    }

    /**
     * Maps a row position to a list index: position 0 gives null and position 3 gives
     * groups.get(2). Valid positions are 0 to groups.size().
     */
    public DeviceFilter getGroup(int position) {
        return position == 0 ? null : groups.get(position - 1);
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the group id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its holder is stored in the tag, while a recycled row reads
        // its holder back.
        if (view == null) {
            view = View.inflate(activity, R.layout.group_list_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.group_name);
            holder.iconView = (ImageView) view.findViewById(R.id.group_icon);
            holder.menuIconView = (ImageView)view.findViewById(R.id.group_menu_icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final DeviceFilter filter = getGroup(position);
        if (position == 0) {
            holder.nameView.setText(activity.getString(R.string.all_devices));
            if (selectedGroupId == 0) {
                holder.iconView.setImageResource(R.drawable.all_device_blue);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.theme_color_blue));
            } else {
                holder.iconView.setImageResource(R.drawable.all_device_grey);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.c3));
            }
            // Set explicitly because a recycled view may come from a group row where the icon was
            // visible. INVISIBLE keeps the icon's layout space.
            holder.menuIconView.setVisibility(View.INVISIBLE);
        } else {
            // Restored because a recycled view may come from row 0, where the icon was hidden.
            holder.menuIconView.setVisibility(View.VISIBLE);
            holder.nameView.setText(getGroup(position).getKeyword());
            if (filter.getType() == selectedGroupId) {
                holder.iconView.setImageResource(R.drawable.device_group_blue);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.theme_color_blue));
            } else {
                holder.iconView.setImageResource(R.drawable.device_group_grey);
                holder.nameView.setTextColor(activity.getResources().getColor(R.color.c3));
            }

            // Set again on every bind, so the listener captures this row's position, filter and
            // holder and replaces any listener left from the view's earlier row.
            holder.menuIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 0)
                        return;

                    // The dialog lists R.array.group_menu, and the switch below matches indexes in
                    // that array: 0 renames, 1 opens device selection, 2 deletes.
                    final CommonDialog dialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_LIST);
                    dialog.setTitle(holder.nameView.getText().toString());
                    dialog.setItems(activity.getResources().getStringArray(R.array.group_menu));
                    dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // This position is the dialog item index, and it shadows the row
                            // position.
                            switch (position) {
                                case 1:
                                    // Opens device selection for the existing group (isAddGroup
                                    // false). It also makes this group the home fragment's active
                                    // filter and title, then closes the drawer.
                                    Intent intent = PageIntents.createIntent("app_select_device");
                                    int groupId = filter.getType();
                                    intent.putExtra("isAddGroup", false);
                                    intent.putExtra("groupId", groupId);
                                    activity.startActivity(intent);
                                    homeFragment.setDeviceFilter(filter, true);
                                    homeFragment.setTitle(filter.getKeyword());
                                    // Updated before notifyDataSetChanged so that the rebind
                                    // highlights this group.
                                    selectedGroupId = groupId;
                                    notifyDataSetChanged();
                                    if (activity instanceof MainActivity) {
                                        ((MainActivity) activity).closeDrawer();
                                    }
                                    break;
                                case 0:
                                    final CommonDialog.EditDialog editDialog = (CommonDialog.EditDialog) EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT_INPUT);
                                    editDialog.setTitle(activity.getString(R.string.edit_group_name));
                                    editDialog.getEditView().setText(filter.getKeyword());
                                    editDialog.getEditView().setSingleLine(true);
                                    // Limits the new name to 8 characters, and the field starts
                                    // with the current name and the cursor at the end.
                                    editDialog.getEditView().setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
                                    CommonUtils.moveCursorToEnd(editDialog.getEditView());
                                    CommonUtils.restrictInput(editDialog.getEditView(), 0);
                                    // Keeps the dialog open after confirm, so a validation toast
                                    // does not lose the typed text. The dialog is dismissed only
                                    // once the request is sent.
                                    editDialog.setDismissOnConfirm(false);
                                    editDialog.setConfirmButton("", new CommonDialog.ClickCallback() {

                                        @Override
                                        public void onAction() {
                                            // Checks run in this order: network, server
                                            // connection, then a non-empty name. The first that
                                            // fails shows its toast.
                                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                                            } else if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                                                CommonUtils.showShortToast(R.string.tip_server_unconnect);
                                            } else {
                                                String name = editDialog.getEditView().getText().toString();
                                                // A name made only of spaces is rejected, but an
                                                // accepted name is sent untrimmed, so " ab" goes out
                                                // as is.
                                                if (TextUtils.isEmpty(name) || "".equals(name.trim())) {
                                                    CommonUtils.showShortToast(R.string.name_no_empty);
                                                } else {
                                                    // Sets the shared static flag on MainActivity before
                                                    // the modify request is sent.
                                                    MainActivity.editGroupPending = true;
                                                    Group group = new Group();
                                                    group.setId(filter.getType());
                                                    group.setName(name);
                                                    ServerRequests.modifyGroup(group);
                                                    editDialog.dismiss();
                                                }
                                            }
                                        }
                                    });
                                    editDialog.show();
                                    break;
                                case 2:
                                    // Unlike rename, delete checks only network availability, not
                                    // the server connection.
                                    CommonDialog confirmDialog = EngineFactory.createEngine(activity, EngineFactory.TYPE_EDIT);
                                    confirmDialog.setTitle(activity.getString(R.string.delete_group));
                                    confirmDialog.setContent(activity.getString(R.string.confirm_delete, filter.getKeyword()));
                                    confirmDialog.setConfirmButton("", new CommonDialog.ClickCallback() {
                                        @Override
                                        public void onAction() {
                                            if (!NetworkUtil.isNetworkAvailable(activity)) {
                                                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                                            } else {
                                                ServerRequests.deleteGroup(filter.getType());
                                            }
                                        }
                                    });
                                    confirmDialog.show();
                                    break;
                                default:
                                    break;
                            }
                            // The menu dialog closes after any choice. The rename or delete dialog
                            // shown above stays open on its own.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }

        return view;
    }

    /**
     * Replaces the list and redraws, and selectedGroupId is kept as is.
     */
    public void setGroups(List<DeviceFilter> groups){
        this.groups = groups;
        notifyDataSetChanged();
    }

    public void setHomeFragment(HomeFragment fragment) {
        this.homeFragment = fragment;
    }
}
