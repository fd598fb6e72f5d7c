/*
 * Lets the user pick one attribute of a device and a target value, then stores the choice as a
 * type-4 condition or action in the static lists of SmartSceneAddActivity. processLogic reads the
 * intent extras, binds the adapter to attrList and, when both network and cloud are up, asks
 * ServerRequests for the attribute descriptions. The reply arrives in dispatchMessage, which
 * filters attributes into attrList. A row tap opens a numeric page, a switch menu or an enum
 * picker; each one fills the shared fields dvid, value, optTypeId, deviceTypeId and valueName and
 * enables confirm. Confirm writes the entry into the shared list, broadcasts 10049 and finishes.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.DeviceAid;
import com.ixritec.machtalk.bean.export.DeviceAttributeInfo;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 联动 - 设备属性条件选择
 */
public class SmartSceneDeviceAttributeActivity extends BaseActivity implements View.OnClickListener {
    /** 标题 **/
    private TextView titleView;
    /** 确定按钮 **/
    private TextView confirmButton;
    /** 列表控件 **/
    private ListView listView;
    /** 失败提示控件 **/
    private View failLayout;
    /** 失败提示图片 **/
    private ImageView failImage;
    /** 不支持功能提示 **/
    private View notSupportLayout;
    /** 位置号 **/
    private int position = -1;
    /** 是条件还是动作 **/
    private boolean isConditionOrAction = true;
    /** 是用户设备还是新推荐设备 **/
    private boolean isUserOrRecommend = true;
    /** 设备did **/
    private String deviceId;
    /** 设备gid **/
    private String gid;
    /** 设备名称 **/
    private String deviceName;
    /** 设备所有属性列表 **/
    private ArrayList<DeviceAid> attrList;
    /** 设备属性列表适配器 **/
    private AttributeAdapter adapter;
    /** 当前选择属性的ID **/
    private int dvid = -1;
    /** 设备状态 **/
    private String value;
    /** 所选属性的名称 **/
    private String valueName;
    /** 属性的运算符 **/
    private int optTypeId;
    /** 设备类型 1数值范围，2功能开关，5 设备模式**/
    private int deviceTypeId;
    /** 进入下一界面请求码 **/
    private int requestCode = 100;
    /** 设备的fileId **/
    private String fileId;
    /** 设备购买地址 **/
    private String buyAddress;
    /** 选中枚举值 **/
    private String enumValue;

    /**
     * Handles the replies to the request sent by loadDeviceData and the 10049 broadcast that
     * onClick sends after saving.
     */
    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 10062:
                failLayout.setVisibility(View.GONE);
                // If obj is not a DeviceAttributeInfo, or it has no attributes, attrList keeps its
                // earlier contents.
                if (msg.obj instanceof DeviceAttributeInfo) {
                    DeviceAttributeInfo Info = (DeviceAttributeInfo) msg.obj;

                    if (Info != null && Info.getAttrs() != null && Info.getAttrs().size() != 0) {
                        // Rebuilding from scratch means a retried request never duplicates rows.
                        attrList.clear();
                        for (int i = 0; i < Info.getAttrs().size(); i++) {
                            // Both modes keep only type 1 (number), 2 (switch) or 5 (mode).
                            // Conditions also need cond 1 or 3. Actions need cond 2 or 3 and
                            // readOnly 0. Example: cond 3, type 2, readOnly 0 is listed in both
                            // modes, while cond 1, type 2 appears only as a condition.
                            if (isConditionOrAction) {
                                // 联动条件
                                if ((Info.getAttrs().get(i).getCond() == 1 || Info.getAttrs().get(i).getCond() == 3) && (Info.getAttrs().get(i).getType() == 1
                                        || Info.getAttrs().get(i).getType() == 2 || Info.getAttrs().get(i).getType() == 5)) {
                                    attrList.add(Info.getAttrs().get(i));
                                }
                            } else {
                                // 联动动作，仅可写属性
                                if ((Info.getAttrs().get(i).getCond() == 2 || Info.getAttrs().get(i).getCond() == 3) && (Info.getAttrs().get(i).getType() == 1
                                        || Info.getAttrs().get(i).getType() == 2 || Info.getAttrs().get(i).getType() == 5) && Info.getAttrs().get(i)
                                        .getReadOnly() == 0) {
                                    attrList.add(Info.getAttrs().get(i));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // Shown whenever the filtered list is empty. Nothing in this class hides it again.
                if (attrList.size() == 0) {
                    notSupportLayout.setVisibility(View.VISIBLE);
                }
                break;
            // The fail layout stays clickable, and tapping it retries through onClick.
            case 10063:
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                failLayout.setVisibility(View.VISIBLE);
                break;
            // onClick sends 10049 with payload 1 or 2, so either payload closes this screen. A
            // non-Integer payload skips the finish, and a payload equal to 10049 returns early
            // without reaching super.
            case 10049:
                if (!(msg.obj instanceof Integer)) {
                    break;
                }
                if ((Integer) msg.obj == msg.what) {
                    return;
                }
                finish();
                break;
            default:
                break;
        }
        // Every path except the early return above also passes the message to the base class.
        super.dispatchMessage(msg);
    }

    /**
     * Supplies the layout that findViewById below reads its views from.
     */
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_device_attribute);
    }

    @Override
    protected void findViewById() {
        titleView = (TextView) findViewById(R.id.title);
        confirmButton = (TextView) findViewById(R.id.btn_fun_text);
        listView = (ListView) findViewById(R.id.device_list_view);
        failLayout = findViewById(R.id.fail_layout);
        // The fail image is looked up inside failLayout, not in the whole window.
        failImage = (ImageView) failLayout.findViewById(R.id.fail_img);
        notSupportLayout = findViewById(R.id.not_support_ll);
    }

    @Override
    protected void setListener() {
        failLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The filter in dispatchMessage leaves only types 1, 2 and 5, so no other case is
                // needed.
                switch (attrList.get(position).getType()) {
                    case 1:
                        // Numeric attributes are edited on a separate page, and its answer returns
                        // through onActivityResult under requestCode 100.
                        Intent intent = PageIntents.createIntent("app_smart_scene_device_attribute_number");
                        intent.putExtra("isConditionOrAction", isConditionOrAction);
                        intent.putExtra("name", deviceName);
                        intent.putExtra("aid", attrList.get(position).getAid());                                                                            // 属性ID
                        intent.putExtra("aidName", attrList.get(position).getName());                                                                    // 属性名称
                        intent.putExtra("max", attrList.get(position).getMax());
                        intent.putExtra("min", attrList.get(position).getMin());
                        intent.putExtra("value", value);                                                                                                            // 属性值
                        // The current value and opt are passed for every row. isSelected tells the
                        // next page whether they belong to this row or to another attribute.
                        if (dvid == attrList.get(position).getAid()) {
                            intent.putExtra("isSelected", true);
                        } else {
                            intent.putExtra("isSelected", false);
                        }
                        intent.putExtra("opt", optTypeId);                                                                                                        // 选择的操作类型
                        startActivityForResult(intent, requestCode);
                        break;
                    case 2:
                        showSwitchMenu(position);
                        break;
                    case 5:
                        // An enum attribute with no value map is only logged, because the picker
                        // needs at least one entry (its max value would be -1).
                        if (attrList.get(position).getVs() == null || attrList.get(position).getVs().size() == 0) {
                            Logger.d(TAG, "======检测平台返回的数据，有误");
                            break;
                        }
                        showValuePicker(position);
                        break;
                }
            }
        });
    }

    @Override
    protected void processLogic() throws Exception {
        // A position of -1 means a new entry is being added. Any other value indexes the entry
        // being edited in the conditions or actions list.
        position = getIntent().getIntExtra("position", position);
        isConditionOrAction = getIntent().getBooleanExtra("isConditionOrAction", isConditionOrAction);
        isUserOrRecommend = getIntent().getBooleanExtra("isUserOrRecommend", isUserOrRecommend);
        // did may be null for a recommended device, and then gid identifies it.
        deviceId = getIntent().getStringExtra("did");   // 默认为所选设备的did
        gid = getIntent().getStringExtra("gid");
        deviceName = getIntent().getStringExtra("name");
        fileId = getIntent().getStringExtra("fileId");
        buyAddress = getIntent().getStringExtra("address");

        titleView.setText(deviceName);
        // The title-bar text button acts as the save button.
        confirmButton.setText(R.string.confirm);
        confirmButton.setVisibility(View.VISIBLE);


        // attrList is shared by reference with the adapter, so dispatchMessage can fill it and
        // then call notifyDataSetChanged. It must exist before loadDeviceData, because the reply
        // handler and row clicks use it.
        attrList = new ArrayList<DeviceAid>();
        adapter = new AttributeAdapter(context, attrList, isConditionOrAction);
        listView.setAdapter(adapter);
        failImage.setImageResource(R.drawable.icon_face_data);
        // 查看手机GPRS/WiFi网络是否可用
        if (!NetworkUtil.isNetworkAvailable(this)) {
            failLayout.setVisibility(View.VISIBLE);
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        } else {
            if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                // 云平台不在线
                failLayout.setVisibility(View.VISIBLE);
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
            } else {
                loadDeviceData();
            }
        }

        // In add mode, confirm stays disabled until one of the three selectors sets a value and
        // re-enables it.
        if (position == -1) {
            // 增加时，选中按钮不可用
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
        } else {
            // An existing entry is preloaded only if it is type 4 and refers to this same device.
            // For a user device the did values must match; for a recommended one the stored did
            // must be null and the gid values must match. Example: editing a condition stored for
            // did A while this page opened with did B preloads nothing and keeps confirm disabled.
            if (isConditionOrAction) {
                if (SmartSceneAddActivity.conditions.get(position).getType() == 4) {
                    // 表示联动条件中选择的设备属性
                    if ((SmartSceneAddActivity.conditions.get(position).getDeviceId() != null && isUserOrRecommend && deviceId
                            .equals(SmartSceneAddActivity.conditions.get(position).getDeviceId()))
                            || (SmartSceneAddActivity.conditions.get(position).getDeviceId() == null && !isUserOrRecommend && gid
                            .equals(SmartSceneAddActivity.conditions.get(position).getGid()))) {
                        // Restoring these fields lets the user press confirm without choosing
                        // again, and the adapter marks the stored attribute.
                        dvid = SmartSceneAddActivity.conditions.get(position).getDvid();
                        value = SmartSceneAddActivity.conditions.get(position).getValue();
                        optTypeId = SmartSceneAddActivity.conditions.get(position).getOptTypeId();
                        deviceTypeId = SmartSceneAddActivity.conditions.get(position).getDeviceTypeId();
                        valueName = SmartSceneAddActivity.conditions.get(position).getDeviceValueName();
                        enumValue = SmartSceneAddActivity.conditions.get(position).getEnumValue();
                        adapter.updateSelection(dvid, deviceTypeId, value, optTypeId);
                    } else {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                    }
                } else {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                }
            } else {
                // The inner check repeats this one, so its else branch cannot run.
                if (SmartSceneAddActivity.actions.get(position).getType() == 4) {
                    if (SmartSceneAddActivity.actions.get(position).getType() == 4) {
                        // 表示联动动作中选择的设备属性
                        if ((SmartSceneAddActivity.actions.get(position).getDeviceId() != null && isUserOrRecommend && deviceId
                                .equals(SmartSceneAddActivity.actions.get(position).getDeviceId())) || (SmartSceneAddActivity.actions.get(position)
                                .getDeviceId() == null && !isUserOrRecommend && gid.equals(SmartSceneAddActivity.actions.get(position).getGid()))) {
                            // Unlike the condition path, optTypeId is not read from the action, so
                            // it keeps its field default of 0.
                            dvid = SmartSceneAddActivity.actions.get(position).getDvid();
                            value = SmartSceneAddActivity.actions.get(position).getValue();
                            deviceTypeId = SmartSceneAddActivity.actions.get(position).getDeviceTypeId();
                            valueName = SmartSceneAddActivity.actions.get(position).getDeviceValueName();
                            enumValue = SmartSceneAddActivity.actions.get(position).getEnumValue();
                            adapter.updateSelection(dvid, deviceTypeId, value, optTypeId);
                        } else {
                            confirmButton.setEnabled(false);
                            confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                        }
                    } else {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                    }
                } else {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                }
            }
        }
    }

    /**
     * 加载设备属性描述信息
     */
    private void loadDeviceData() {
        if (deviceId != null) {
            ServerRequests.getDeviceAttributeDescription(deviceId);
        } else if (gid != null) {
            ServerRequests.getDeviceAttributeDescription(gid);
        } else {
            Logger.d(TAG, "=====检测数据源,did = gid = null");
        }
    }

    /**
     * 枚举值选择对话框
     *
     * @param truePos
     */
    private void showValuePicker(final int truePos) {
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_pm);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        final NumberPicker picker1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        final NumberPicker picker2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
        picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Only one column is needed, so the second wheel is hidden.
        picker2.setVisibility(View.GONE);

        // vids holds the map keys, which become the stored value, and vistems holds the display
        // labels at the same index. Their order is the map's key iteration order.
        Map<String, String> VS = attrList.get(truePos).getVs();

        final String[] vids = new String[VS.size()];
        final String[] vistems = new String[VS.size()];

        int i = 0;
        Iterator vsiter = VS.keySet().iterator();

        while (vsiter.hasNext()) {
            vids[i] = (String) vsiter.next();
            vistems[i] = VS.get(vids[i]);
            i++;
        }

        // The range is 0 to size-1. Example: with 3 entries, choosing index 1 stores vids[1] as
        // value and vistems[1] as enumValue.
        picker1.setDisplayedValues(vistems);
        picker1.setValue(0);
        picker1.setMinValue(0);
        picker1.setMaxValue(VS.size() - 1);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                dvid = attrList.get(truePos).getAid();
                value = vids[picker1.getValue()];
                valueName = attrList.get(truePos).getName();
                enumValue = vistems[picker1.getValue()];
                // Enum choices carry no comparison, so opt is reset to 0. Type 5 tells the adapter
                // and the saved entry which kind of value this is.
                optTypeId = 0;
                deviceTypeId = 5;
                adapter.updateSelection(dvid, deviceTypeId, value, optTypeId);
                // Confirm is enabled only after a value actually exists.
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
            }
        });

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // FILL_PARENT and y 0 stretch the bottom-aligned dialog across the screen edge.
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.y = 0;
        dialogWindow.setAttributes(lp);

        dialog.show();
    }

    /**
     * 开关对话框
     *
     * @param truePos
     */
    private void showSwitchMenu(final int truePos) {
        final CommonDialog dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_LIST);
        dialog.setTitle(R.string.switch_title);
        dialog.setItems(getResources().getStringArray(R.array.switch_menu));
        dialog.show();
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                dialog.dismiss();
                dvid = attrList.get(truePos).getAid();
                // Menu index 0 stores "1" and any other index stores "0", matching the 1 and 0
                // that buildStatusText checks for.
                value = position == 0 ? String.valueOf(1) : String.valueOf(0);
                optTypeId = 0;
                deviceTypeId = 2;
                valueName = attrList.get(truePos).getName();

                adapter.updateSelection(dvid, deviceTypeId, value, optTypeId);
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
            }
        });
    }

    /**
     * Handles two clicks: a retry from the fail layout and the save from confirm.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fail_layout) {
            // A retry checks only the network, not the cloud connection, before resending the
            // request.
            if (NetworkUtil.isNetworkAvailable(this)) {
                loadDeviceData();
            }
        } else if (id == R.id.btn_fun_text) {
            // If the last condition is type 0, the whole conditions list is cleared first, so the
            // new condition becomes the only one, with orderNo 0. Example: a list of one type-0
            // entry becomes a list holding just this condition at index 0.
            boolean isTypeZero = false;
            if (isConditionOrAction) {
                if (SmartSceneAddActivity.conditions.size() != 0 && SmartSceneAddActivity.conditions.get(
                        SmartSceneAddActivity.conditions.size() - 1).getType() == 0) {
                    SmartSceneAddActivity.conditions.clear();
                    isTypeZero = true;
                }
                SmartSceneCondition condition = new SmartSceneCondition();
                condition.setType(4);                           // 联动条件类型
                condition.setDeviceId(deviceId);                // 适用为联动对象的did
                condition.setDvid(dvid);                        // 选择属性id
                condition.setValue(value);                      // 属性值
                condition.setOptTypeId(optTypeId);              // 属性的运算符
                condition.setDeviceTypeId(deviceTypeId);        // 设备类型 1数值范围，2功能开关，5 设备模式
                condition.setGid(gid);                          // 适用类型为联动对象的gid
                condition.setBuyAddress(buyAddress);            // 设备购买地址
                condition.setDeviceName(deviceName);            // 设备名称
                condition.setModelName(deviceName);
                condition.setDeviceValueName(valueName);        // 所选属性的名称
                condition.setFileId(fileId);
                condition.setEnumValue(enumValue);
                if (isTypeZero) {
                    condition.setOrderNo(SmartSceneAddActivity.conditions.size());      // 设置位置号
                    SmartSceneAddActivity.conditions.add(condition);                    // 往条件组中增加新加的条件
                } else {
                    // Adding appends with orderNo equal to the old size. Editing removes and
                    // re-inserts at the same index, so orderNo keeps matching the list position.
                    if (position == -1) {
                        condition.setOrderNo(SmartSceneAddActivity.conditions.size());  // 设置位置号
                        SmartSceneAddActivity.conditions.add(condition);
                    } else {
                        // 修改属性
                        SmartSceneAddActivity.conditions.remove(position);
                        condition.setOrderNo(position);  // 设置位置号
                        SmartSceneAddActivity.conditions.add(position, condition);
                    }
                }

                // Payload 1 marks a condition and payload 2 an action. Registered screens receive
                // it, and this screen's own dispatchMessage would also finish it.
                HandlerRegistry.sendMsg(10049, 1);
                finish();
            } else {
                SmartSceneAction action;
                // A new action copies the delay of a trailing type-0 action but leaves that entry
                // in place. Editing changes the stored object directly, so it needs no
                // re-insertion.
                if (position == -1) {
                    action = new SmartSceneAction();
                    if (SmartSceneAddActivity.actions.size() - 1 > -1 && SmartSceneAddActivity.actions.get(
                            SmartSceneAddActivity.actions.size() - 1).getType() == 0) {
                        action.setDelay(SmartSceneAddActivity.actions.get(SmartSceneAddActivity.actions.size() - 1).getDelay());            // 设置延迟时间
                    }
                } else {
                    action = SmartSceneAddActivity.actions.get(position);
                }

                action.setType(4);                          // 联动动作类型
                action.setDeviceId(deviceId);               // did
                action.setValue(value);                     // 属性值
                action.setDvid(dvid);                       // 选择属性id
                action.setGid(gid);                         // 适用类型为联动对象的gid
                action.setDeviceTypeId(deviceTypeId);       // 设备类型 1数值范围，2功能开关，5 设备模式
                action.setBuyAddress(buyAddress);           // 设备购买地址
                action.setDeviceName(deviceName);           // 设备名称
                action.setModelName(deviceName);
                action.setFileId(fileId);
                action.setDeviceValueName(valueName);       // 所选属性的名称
                action.setEnumValue(enumValue);
                // Only new actions are appended, and no orderNo is set on the action path.
                if (position == -1) {
                    SmartSceneAddActivity.actions.add(action);
                }

                HandlerRegistry.sendMsg(10049, 2);
                finish();
            }
        }

    }

    /**
     * Takes the result of the numeric page. Only RESULT_OK with requestCode 100 is used, and any
     * other result goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            // A missing aid becomes -1, which matches no row, and a missing opt becomes 0.
            dvid = data.getIntExtra("aid", -1);
            optTypeId = data.getIntExtra("opt", 0); //联动条件比较类型
            value = data.getStringExtra("value");
            valueName = data.getStringExtra("valueName");
            // Results from this page are always numeric, so the type is fixed to 1.
            deviceTypeId = 1;
            adapter.updateSelection(dvid, deviceTypeId, value, optTypeId);
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Renders the filtered attributes. Only the row whose aid equals selectedAid shows status text
     * and the selected icon; every other row shows an arrow.
     */
    private class AttributeAdapter extends BaseAdapter {
        /** 上下文 **/
        private Context context;
        /** 当前选中设备属性的ID **/
        private int selectedAid = -1;
        /** 当前选中设备的属性类型 **/
        private int attrType;
        /** 当前选中设备的属性值 **/
        private String value;
        /** 当前选中设备的属性运算符 **/
        private int optType;
        /** 设备属性列表 **/
        private ArrayList<DeviceAid> attrs;

        private boolean isCondition;

        public AttributeAdapter(Context context, ArrayList<DeviceAid> attr, boolean isIfOrThen) {
            this.context = context;
            // The list is kept by reference, so changes made by the activity appear after
            // notifyDataSetChanged.
            attrs = attr;
            isCondition = isIfOrThen;
        }

        /**
         * 更新选中条目
         *
         * @param selectedAid
         */
        public void updateSelection(int selectedAid, int type, String value, int optType) {
            // The selection is held as a copy here, so every change in the activity must go
            // through this method to be redrawn.
            this.selectedAid = selectedAid;
            this.attrType = type;
            this.value = value;
            this.optType = optType;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return attrs != null ? attrs.size() : 0;
        }

        /**
         * getItem returns null and getItemId returns 0, so click handlers read attrList directly
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflated rows are reused through the ViewHolder tag, so both branches below must set
            // every field.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_device_attribute, parent, false);
                holder = new ViewHolder();

                holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
                holder.statusView = (TextView) convertView.findViewById(R.id.status_tv);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_iv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceAid attr = attrs.get(position);
            holder.nameView.setText(attr.getName());
            // Recycled rows are always reset in the else branch, so a stale status cannot appear.
            if (selectedAid == attr.getAid()) {
                holder.statusView.setText(buildStatusText());
                holder.arrowView.setImageResource(R.drawable.icon_item_select);
            } else {
                holder.statusView.setText("");
                holder.arrowView.setImageResource(R.drawable.arrow_gray_right_small);
            }

            return convertView;
        }

        /**
         * Builds the status text for the selected row. Numeric conditions show an operator label
         * plus the value for opt 3, 4 or 5 and empty text otherwise. Numeric actions show the raw
         * value, switches show on or off for "1" or "0", and enum and other types show nothing.
         * Example: optType 4 with value "25" gives the opt_4 label followed by 25.
         */
        private String buildStatusText() {
            String text;
            if (attrType == 1) {
                // 数值类型
                if (isCondition) {
                    // 联动条件时显示运算符
                    if (optType == 3) {
                        text = context.getResources().getString(R.string.smart_scene_opt_3) + value;
                    } else if (optType == 4) {
                        text = context.getResources().getString(R.string.smart_scene_opt_4) + value;
                    } else if (optType == 5) {
                        text = context.getResources().getString(R.string.smart_scene_opt_5) + value;
                    } else {
                        text = "";
                    }
                } else {
                    text = value;
                }
            } else {
                if (attrType == 2) {
                    // 设备开关类型，1为开，0为关
                    if (String.valueOf(1).equals(value)) {
                        text = context.getResources().getString(R.string.switch_on);
                    } else if (String.valueOf(0).equals(value)) {
                        text = context.getResources().getString(R.string.switch_off);
                    } else {
                        text = "";
                    }
                } else {
                    if (attrType == 5) {
                        // 设备模式，不显示
                        text = "";
                    } else {
                        text = "";
                    }
                }
            }
            return text;
        }

        /**
         * Caches the three row views so getView avoids repeated lookups.
         */
        private class ViewHolder {
            /** 名称 **/
            private TextView nameView;
            /** 状态 **/
            private TextView statusView;
            /** 右箭头 **/
            private ImageView arrowView;
        }
    }
}
