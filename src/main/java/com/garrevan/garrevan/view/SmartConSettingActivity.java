/*
 * Lets the user pick one device and set rules on its data points, for either the condition side or
 * the action side of a scene, then returns those rules as JSON. processLogic reads the incoming
 * "from" mode and "result" JSON, filters the devices, and restores saved rules or applies a
 * default rule. Tapping a data-point row opens NumberRelationDialog for numeric points or a list
 * dialog for switch and enumerated points; their callbacks write into shared state keyed by row
 * position. The finish button copies the collected rules into "fromData" or "toData" and returns
 * them through setResult. selectedKeys, valueTexts, selectedItems and actionValues must be changed
 * together, and mode must be set before the devices and data points are loaded.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.garrevan.service.DeviceManager2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加智能场景-设置条件或动作
 */
public class SmartConSettingActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * The ordinal plus one is the opt code stored in a rule: gt=1, lt=2, eq=3, ge=4, le=5.
     * putRuleInfo and the condition dialog both depend on this order matching the SYMBOLS array in
     * NumberRelationDialog.
     */
    public enum OPT {
        gt, lt, eq, ge, le
    }

    /**
     * Mode comes from the "from" intent extra. Every check compares against CONDITION_MODE, so any
     * other value behaves as action mode.
     */
    private static final int CONDITION_MODE = 1;
    private static final int ACTION_MODE = 2;
    /**
     * dvtype code for enumerated options read from a "valuelist" array. Elsewhere, dvtype 1 is
     * handled as a numeric range and dvtype 2 as an off/on switch.
     */
    private static final int VALUE_LIST_TYPE = 5;

    private TextView titleView4;
    private ConditionAdapter conditionAdapter;
    private ListView dvidListView;
    private TextView deviceLabelView;
    private TextView dvidLabelView;
    private TextView curDeviceView;
    private View finishView;
    private View noConView;
    private View noConDividerView;

    /**
     * Holds only devices whose type has data points for the current mode. selectedDeviceIndex
     * indexes this filtered list, not the full device list.
     */
    private List<BaseDevice> devices = new ArrayList<BaseDevice>();
    private int selectedDeviceIndex = 0;
    /**
     * Row positions of selected data points, stored as strings such as "2". Condition-mode clicks
     * clear the list before adding; action mode appends, up to ten entries.
     */
    private List<String> selectedKeys;
    /**
     * Display text per row position, shown in that row's value view. It uses the same string keys
     * as selectedKeys.
     */
    private Map<String, String> valueTexts;
    /**
     * Rule object per row position, built by putRuleInfo or copied from saved data. The finish
     * button sends exactly these objects.
     */
    private Map<String, JSONObject> selectedItems;
    /**
     * Keyed by the data point's dvid string, holding the last server value chosen for a switch or
     * enumerated point. The list dialog reads it to mark the current option.
     */
    private JSONObject actionValues;
    private int mode;
    /**
     * Starts from the "result" extra and is returned as the "data" extra. It carries did, dname,
     * and fromData or toData.
     */
    private JSONObject resultData;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_con_setting);

    }

    @Override
    protected void findViewById() {
        titleView4 = (TextView) findViewById(R.id.title);
        deviceLabelView = (TextView) findViewById(R.id.device_label);
        dvidLabelView = (TextView) findViewById(R.id.dvid_label);
        curDeviceView = (TextView) findViewById(R.id.cur_device);
        dvidListView = (ListView) findViewById(R.id.dvid_list);
        finishView = findViewById(R.id.finish_txt);
        noConView = findViewById(R.id.no_con);
        noConDividerView = findViewById(R.id.no_con_divider);
    }

    @Override
    protected void setListener() {
        curDeviceView.setOnClickListener(this);
        dvidListView.setOnItemClickListener(this);
        finishView.setOnClickListener(this);
    }

    /**
     * Appends to devices without clearing the list first, and reads mode, so it must run once and
     * only after mode is set. Devices whose model id has no known type are skipped.
     */
    private void loadDevices() {
        // 去除不能作为条件、动作的设备
        for (BaseDevice d : DeviceManager2.getInstance().getDevices()) {
            DeviceType type = DeviceTypeManager.getInstance().findByModelId(d.getModelId());
            if (type != null) {
                if (mode == CONDITION_MODE) {
                    if (!type.isConditionEmpty()) {
                        devices.add(d);
                    }
                } else {
                    if (!type.isActionEmpty()) {
                        devices.add(d);
                    }
                }
            }
        }
    }

    @Override
    protected void processLogic() throws Exception {
        selectedKeys = new ArrayList<String>();
        valueTexts = new HashMap<String, String>();
        selectedItems = new HashMap<String, JSONObject>();

        Intent data = getIntent();
        // With no "from" extra the screen opens in condition mode.
        mode = data.getIntExtra("from", CONDITION_MODE);
        String resultDataStr = data.getStringExtra("result");
        // A missing "result" starts an empty rule set. A non-null string that is not valid JSON
        // makes the JSONObject constructor throw out of processLogic.
        if (resultDataStr == null) {
            resultData = new JSONObject();
        } else {
            resultData = new JSONObject(resultDataStr);
        }

        actionValues = new JSONObject();

        if (mode == CONDITION_MODE) {
            titleView4.setText(R.string.condition);
            deviceLabelView.setText(R.string.label_con_device);
            dvidLabelView.setText(R.string.label_set_con_device);
        } else {
            titleView4.setText(R.string.action);
            deviceLabelView.setText(R.string.label_action_device);
            dvidLabelView.setText(R.string.label_set_action_device);
        }
        // loadDevices filters by mode, so mode has to be read before this call.
        loadDevices();
        if (devices != null && devices.size() > 0) {
            // 有device
            selectedDeviceIndex = findDeviceIndex(resultData.optString("did"));
            // When the saved device id is not in the filtered list, the screen falls back to the
            // first device. It also drops the saved rules for this mode, since they belong to
            // another device.
            if (selectedDeviceIndex == -1) {
                selectedDeviceIndex = 0;
                resultData.remove(mode == CONDITION_MODE ? "fromData" : "toData");
            }
            BaseDevice device = devices.get(selectedDeviceIndex);
            curDeviceView.setText(device.getName());
            // The current device is written back here, so resultData names it even if the user
            // never opens the device chooser.
            resultData.put("dname", device.getName());
            resultData.put("did", device.getDeviceId());

            JSONArray dvids = getDeviceDvids(device);
            // With no data points, no adapter is created and the list shows no rows.
            if (dvids != null && dvids.length() > 0) {
                // Selections must be restored before the adapter is attached, so the first draw
                // already shows the restored marks and values.
                restoreSelections(dvids, device.getDeviceId());
                conditionAdapter = new ConditionAdapter(dvids);
                dvidListView.setAdapter(conditionAdapter);
            }
            // 用户添加场景，能看到设置界面，就至少有一条规则存在。
            finishView.setEnabled(true);
        } else {
            // 没有device
            curDeviceView.setText(R.string.no_smart_scene_device);
            // Disables the device chooser and removes its drawable, so no dialog can open over an
            // empty device list.
            curDeviceView.setEnabled(false);
            curDeviceView.setCompoundDrawables(null, null, null, null);
            noConView.setVisibility(View.VISIBLE);
            noConDividerView.setVisibility(View.VISIBLE);
            dvidListView.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search over the filtered list. It returns -1 when no device id matches.
     */
    private int findDeviceIndex(String deviceId) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceId().equals(deviceId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds selectedKeys, valueTexts, selectedItems and actionValues from this mode's saved
     * rule array. With no saved array, the first data point gets a default rule. Otherwise each
     * saved rule is matched to rows by dvid, and the row position becomes the key: a saved dvid 7
     * found at row 2 is stored under "2". Any JSONException stops the rest of the restore but
     * keeps the entries already added.
     */
    private void restoreSelections(JSONArray dvids, String deviceId) {
        try {
            JSONArray fromData;
            if (mode == CONDITION_MODE) {
                fromData = resultData.optJSONArray("fromData");
            } else {
                fromData = resultData.optJSONArray("toData");
            }

            // 默认规则
            if (fromData == null) {
                JSONObject o = dvids.getJSONObject(0);
                applyDefaultValue(o, deviceId);
            } else {
                int dvid;
                String value;
                JSONObject innerO;
                for (int i = 0; i < fromData.length(); i++) {
                    JSONObject o = fromData.getJSONObject(i);
                    dvid = o.getInt("dvid");
                    value = o.getString("value");
                    for (int j = 0; j < dvids.length(); j++) {
                        innerO = dvids.getJSONObject(j);
                        if (innerO.getInt("dvid") == dvid) {
                            selectedKeys.add("" + j);
                            // For enumerated points the display text is found by comparing the
                            // saved value with each valuelist entry's key. If nothing matches, the
                            // row keeps no text.
                            if (innerO.getInt("dvtype") == VALUE_LIST_TYPE) {
                                actionValues.put("" + dvid, value);
                                // 枚举类型动作
                                JSONArray valuelist = innerO.getJSONArray("valuelist");
                                JSONObject tempValue;
                                String tempK;
                                for (int k = 0; k < valuelist.length(); k++) {
                                    tempValue = valuelist.getJSONObject(k);
                                    // Each valuelist entry is read as a one-key object, where the
                                    // key is the server value and its value is the display text.
                                    tempK = tempValue.keys().next();
                                    if (value.equals(tempK)) {
                                        valueTexts.put("" + j, tempValue.getString(tempK));
                                    }
                                }
                            } else if (innerO.getInt("dvtype") == 2) {
                                // For switches, "0" shows the off text and any other value shows
                                // the on text.
                                valueTexts.put("" + j, "0".equals(value) ? getString(R.string.switch_off)
                                        : getString(R.string.switch_on));
                            } else {
                                valueTexts.put("" + j, value);
                            }
                            // The saved rule object is kept unchanged, so pressing finish resends
                            // it as it was.
                            selectedItems.put("" + j, o);
                        }
                    }
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Preselects row "0" with a starting value, so both callers pass the first data point. A
     * numeric point shows its min text and stores min as the value, but stores "1" when min begins
     * with "-": a min of "-10" shows "-10" with value "1". Switch and enumerated points take their
     * first option. Every default uses opt 3, so the info text uses the eq phrase.
     */
    private void applyDefaultValue(JSONObject o, String deviceId) throws JSONException {
        int dvtype = o.getInt("dvtype");
        if (dvtype == 1) {
            // 如果是数值类型
            selectedKeys.add("0");
            valueTexts.put("0", o.getString("min"));

            if (o.getString("min").startsWith("-")) {
                putRuleInfo(0, deviceId, o, 3, "1", o.getString("min"));
            } else {
                putRuleInfo(0, deviceId, o, 3, o.getString("min"), o.getString("min"));
            }
        } else {
            List<String> localArr = new ArrayList<String>();
            List<String> serverArr = new ArrayList<String>();
            collectOptionLists(o, serverArr, localArr);
            final String[] localArrays = new String[localArr.size()];
            final String[] serverArrays = new String[serverArr.size()];
            localArr.toArray(localArrays);
            serverArr.toArray(serverArrays);

            selectedKeys.add("" + 0);
            valueTexts.put("" + 0, localArrays[0]);
            if (dvtype == VALUE_LIST_TYPE) {
                // Enumerated points store the first server string in actionValues. A switch stores
                // the integer 0, its off value.
                actionValues.put(o.getString("dvid"), serverArrays[0]);
            } else if (dvtype == 2) {
                actionValues.put(o.getString("dvid"), 0);
            }
            putRuleInfo(0, deviceId, o, 3, serverArrays[0], localArrays[0]);
        }
    }

    /**
     * In action mode, tapping a selected row removes it; otherwise the tap opens a dialog chosen
     * by dvtype. The dialog callbacks capture position and change the shared state only when the
     * user confirms or picks an option.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            final JSONObject dvid = conditionAdapter.getDvids().getJSONObject(position);
            if (mode != CONDITION_MODE) {
                // The row must come out of all four structures at once, or finish would still send
                // its rule. The finish button is disabled once no actions remain.
                if (selectedKeys.contains("" + position)) {
                    selectedKeys.remove("" + position);
                    valueTexts.remove("" + position);
                    selectedItems.remove("" + position);
                    try {
                        actionValues.remove(dvid.getString("dvid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (selectedKeys.size() == 0) {
                        finishView.setEnabled(false);
                    }
                    conditionAdapter.notifyDataSetChanged();
                    return;
                }

                // 最大动作数量是10条,选项点击规则
                if (selectedKeys.size() >= 10) {
                    CommonUtils.showShortToast(R.string.tip_max_action);
                    return;
                }
            }
            // 设置条件规则有效
            finishView.setEnabled(true);

            // The device comes from selectedDeviceIndex, which the device chooser keeps in step
            // with the rows shown.
            final BaseDevice device = devices.get(selectedDeviceIndex);
            int dvtype = dvid.getInt("dvtype");
            // The numeric dialog is built from the data point's max and min. Its symbol picker is
            // shown only for conditions.
            if (dvtype == 1) {
                final NumberRelationDialog numberDialog = new NumberRelationDialog(SmartConSettingActivity.this,
                        dvid.getInt("max"), dvid.getInt("min"));
                numberDialog.setTitle(dvid.getString("dvname"));
                numberDialog.setSymbolText(dvid.optString("symbol"));
                if (mode == CONDITION_MODE) {
                    numberDialog.setSymbolVisibility(View.VISIBLE);
                } else {
                    numberDialog.setSymbolVisibility(View.GONE);
                }

                numberDialog.setConfirmButton(null, new ClickCallback() {
                    @Override
                    public void onAction() {
                        String text = numberDialog.getSelectedText();
                        String value = numberDialog.getSelectedValue() + "";

                        // Actions keep opt 3. In condition mode the symbol index 0 to 4 becomes
                        // opt 1 to 5; for example, index 3 (">=") gives opt 4, which is ge.
                        int opt = 3;
                        if (text == null) {
                            // text is null when the picker shows raw numbers because the range has
                            // no negatives. The shown text is then the same as the value.
                            text = value;
                        }
                        if (mode == CONDITION_MODE) {
                            opt = numberDialog.getSymbolIndex() + 1;
                            // 选中后，先清空数据，再保证当前选中项在第一位，取消选中不可能出现，条件规则只能是1条
                            selectedKeys.clear();
                            valueTexts.clear();
                            selectedItems.clear();

                            selectedKeys.add(0, "" + position);
                            // hideKeyboard returns the chosen symbol string, so a condition row
                            // reads for example ">=25". Action rows instead get an "=" prefix.
                            valueTexts.put("" + position, numberDialog.hideKeyboard() + text);
                        } else {
                            // 动作可以支持多条
                            selectedKeys.add("" + position);
                            valueTexts.put("" + position, "=" + text);
                        }

                        putRuleInfo(position, device.getDeviceId(), dvid, opt, value, text);
                        conditionAdapter.notifyDataSetChanged();
                    }

                });
                numberDialog.show();
            } else if (dvtype == VALUE_LIST_TYPE || dvtype == 2) {
                dialog = EngineFactory.createEngine(SmartConSettingActivity.this, EngineFactory.TYPE_LIST);
                // 枚举类型
                List<String> serverArr = new ArrayList<String>();
                List<String> localArr = new ArrayList<String>();
                collectOptionLists(dvid, serverArr, localArr);

                final String[] localArrays = new String[localArr.size()];
                final String[] serverArrays = new String[serverArr.size()];
                localArr.toArray(localArrays);
                serverArr.toArray(serverArrays);

                dialog.setTitle(dvid.getString("dvname"));
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                        // A condition keeps only the chosen row. An action appends its row, which
                        // is known to be unselected because selected rows were toggled off before
                        // the dialog opened.
                        if (SmartConSettingActivity.this.mode == CONDITION_MODE) {
                            selectedKeys.clear();
                            selectedItems.clear();
                            valueTexts.clear();
                            selectedKeys.add(0, "" + position);
                        } else {
                            selectedKeys.add("" + position);
                        }
                        try {
                            valueTexts.put("" + position, localArrays[i]);
                            // actionValues is written in both modes, so reopening the dialog marks
                            // the last chosen option.
                            actionValues.put(dvid.getString("dvid"), serverArrays[i]);
                            putRuleInfo(position, device.getDeviceId(), dvid, 3, serverArrays[i], localArrays[i]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        conditionAdapter.notifyDataSetChanged();
                    }
                });

                // 获取当前已选的值
                int selectedIndex = -1;
                // If no value is stored yet, tempValue stays 0, so the option whose server value
                // is "0" gets marked. A stored 1 on a switch marks index 1, the on option.
                int tempValue = 0;
                try {
                    tempValue = actionValues.getInt(dvid.getString("dvid"));
                } catch (Exception e) {
                    // 第一次选择动作时
                }
                boolean isDigitsOnly = true;
                // Server values are checked in order until one matches. The first value that is
                // not all digits is logged and ends the method before the dialog is shown.
                for (int j = 0; j < serverArrays.length; j++) {
                    isDigitsOnly = CommonUtils.isDigitsOnly(serverArrays[j]);
                    if (!isDigitsOnly) {
                        Logger.d(TAG, "\u679a\u4e3e\u503c\u53ea\u80fd\u8bbe\u7f6e\u6574\u6570\uff0c\u8bf7\u5230\u670d\u52a1\u5668\u4fee\u6539\uff0cmodel:"
                                + device.getModelKey() + " name=" + localArrays[j]);
                        return;
                    }
                    if (Integer.valueOf(serverArrays[j]).intValue() == tempValue) {
                        selectedIndex = j;
                        break;
                    }
                }
                // A selectedIndex of -1 shows no check mark.
                dialog.getListView().setAdapter(new OptionAdapter(localArrays, selectedIndex));
                dialog.show();
            } else {
                // Other dvtypes open no dialog and only refresh the list.
                conditionAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 将界面显示的值与实际服务器使用的值归类整理，没有做异常处理，服务器数据异常就无法运行。
     * 
     * @param dvid
     * @param serverArr
     * @param localArr
     * @throws JSONException
     */
    private void collectOptionLists(JSONObject dvid, List<String> serverArr, List<String> localArr)
            throws JSONException {
        // Fills the two lists index-aligned: serverArr holds the value sent and localArr the text
        // shown at the same index. A switch yields the pair "0"/off and "1"/on, an enumerated
        // point reads its valuelist in order, and any other dvtype leaves both lists empty.
        if (dvid.getInt("dvtype") == 2) {
            // 开关默认显示关与开
            localArr.add(getString(R.string.switch_off));
            localArr.add(getString(R.string.switch_on));
            serverArr.add("0");
            serverArr.add("1");
        } else if (dvid.getInt("dvtype") == VALUE_LIST_TYPE) {
            JSONArray valuelist = dvid.getJSONArray("valuelist");
            String key;
            for (int j = 0; j < valuelist.length(); j++) {
                key = valuelist.getJSONObject(j).keys().next();
                localArr.add(valuelist.getJSONObject(j).getString(key));
                serverArr.add(key);
            }
        }
    }

    /**
     * Builds one rule object and stores it under the row index, replacing any earlier rule for
     * that row. opt is written only for conditions but still picks the info phrase in both modes.
     * Opt 5 and any value outside 1 to 4 fall to the last phrase. On a JSON error the message is
     * logged and the previous entry for that row is kept.
     */
    private void putRuleInfo(int index, String deviceId, JSONObject dvid, int opt, String pullArg, String showArg) {
        try {
            // 选择指标项，设置指标规则
            final JSONObject item = new JSONObject();
            item.put("did", deviceId);
            item.put("dvid", dvid.getString("dvid"));
            if (mode == CONDITION_MODE) {
                item.put("opt", opt);
            }
            item.put("value", pullArg);
            if (opt == OPT.gt.ordinal() + 1) {
                item.put("info", dvid.getString("dvname") + "\u5927\u4e8e" + showArg);
            } else if (opt == OPT.lt.ordinal() + 1) {
                item.put("info", dvid.getString("dvname") + "\u5c0f\u4e8e" + showArg);
            } else if (opt == OPT.eq.ordinal() + 1) {
                item.put("info", dvid.getString("dvname") + "\u7b49\u4e8e" + showArg);
            } else if (opt == OPT.ge.ordinal() + 1) {
                item.put("info", dvid.getString("dvname") + "\u5927\u4e8e\u7b49\u4e8e" + showArg);
            } else {
                item.put("info", dvid.getString("dvname") + "\u5c0f\u4e8e\u7b49\u4e8e" + showArg);
            }
            selectedItems.put("" + index, item);
        } catch (JSONException e1) {
            Logger.d(TAG, "\u62fc\u88c5\u8054\u52a8\u89c4\u5219\u51fa\u9519");
            e1.printStackTrace();
        }
    }

    /**
     * Handles the device chooser and the finish button.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cur_device) {
            // 选择设备
            dialog = EngineFactory.createEngine(SmartConSettingActivity.this, EngineFactory.TYPE_LIST);

            String[] localArr = new String[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                localArr[i] = devices.get(i).getName();
            }

            if (mode == CONDITION_MODE) {
                dialog.setTitle(R.string.label_select_con_device);
            } else {
                dialog.setTitle(R.string.label_select_action_device);
            }
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    // Picking the current device only closes the dialog and keeps the rules.
                    if (selectedDeviceIndex == i) {
                        dialog.dismiss();
                    } else {
                        selectedDeviceIndex = i;
                        // 切换设备时，需要将之前规则清空
                        selectedKeys.clear();
                        valueTexts.clear();
                        selectedItems.clear();
                        actionValues = new JSONObject();

                        BaseDevice device = devices.get(i);
                        curDeviceView.setText(device.getName());
                        try {
                            // 切换设备时，更新相应逻辑
                            resultData.put("dname", device.getName());
                            resultData.put("did", device.getDeviceId());
                            JSONArray dvids = getDeviceDvids(device);
                            // The adapter is null when the first device had no data points. In
                            // that case the new device's default rule is not applied and the list
                            // stays without rows.
                            if (conditionAdapter != null) {
                                if (dvids != null && dvids.length() > 0) {
                                    JSONObject o = dvids.getJSONObject(0);
                                    // 应用默认规则
                                    applyDefaultValue(o, device.getDeviceId());
                                    conditionAdapter.setDvids(dvids);
                                } else {
                                    // A device without data points for this mode leaves no rules
                                    // and an empty list.
                                    selectedItems.clear();
                                    conditionAdapter.setDvids(new JSONArray());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                }
            });

            dialog.getListView().setAdapter(new OptionAdapter(localArr, selectedDeviceIndex));
            dialog.show();
        } else if (viewId == R.id.finish_txt) {
            try {
                // Rules are copied in HashMap iteration order of their row keys, not in row or
                // click order. With no rules a toast shows and the screen stays open.
                JSONArray array = new JSONArray();
                Iterator<String> it = selectedItems.keySet().iterator();
                int i = 0;
                while (it.hasNext()) {
                    String key = it.next();
                    array.put(i, selectedItems.get(key));
                    i++;
                }
                if (array.length() > 0) {
                    if (mode == CONDITION_MODE) {
                        resultData.put("fromData", array);
                    } else {
                        resultData.put("toData", array);
                    }
                } else {
                    CommonUtils.showShortToast(R.string.no_device_dvid_select);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after a successful copy, or after a JSONException that was only logged. The
            // whole resultData goes back as the string extra "data".
            Intent intent = new Intent();
            intent.putExtra("data", resultData.toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returns null when the device type is unknown or has no data points for the current mode.
     * Like loadDevices, it depends on mode.
     */
    private JSONArray getDeviceDvids(BaseDevice device) throws JSONException {
        JSONArray dvids = null;
        DeviceType type = DeviceTypeManager.getInstance().findByModelId(device.getModelId());
        if (type != null) {
            if (mode == CONDITION_MODE) {
                if (!type.isConditionEmpty()) {
                    dvids = type.getConditionDvids();
                }
            } else {
                if (!type.isActionEmpty()) {
                    dvids = type.getActionDvids();
                }
            }
        }
        return dvids;
    }

    /**
     * Shows one row per data point. Each row reads the outer valueTexts and selectedKeys by
     * position, so whoever changes those must call notifyDataSetChanged.
     */
    public class ConditionAdapter extends BaseAdapter {
        private JSONArray dvids;

        public ConditionAdapter(JSONArray dvids) {
            super();
            this.dvids = dvids;
        }

        /**
         * Replaces the rows and redraws at once, which the device chooser relies on after
         * resetting the selections.
         */
        public void setDvids(JSONArray dvids) {
            this.dvids = dvids;
            notifyDataSetChanged();
        }

        public JSONArray getDvids() {
            return dvids;
        }

        public int getCount() {
            return dvids.length();
        }

        public Object getItem(int i) {
            if (dvids != null) {
                try {
                    return dvids.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled row views through the holder stored in the view tag.
         */
        public View getView(int position, View view, ViewGroup arg2) {
            ConditionHolder holder = null;
            if (view == null) {
                view = View.inflate(context, R.layout.condition_list_item, null);
                holder = new ConditionHolder();
                holder.nameView = (TextView) view.findViewById(R.id.dvid_name);
                holder.valueView = (TextView) view.findViewById(R.id.dvid_value);
                holder.flagView = (ImageView) view.findViewById(R.id.flag_select);
                holder.iconView = view.findViewById(R.id.icon_second_select);
                view.setTag(holder);
            } else {
                holder = (ConditionHolder) view.getTag();
            }
            try {
                JSONObject dvid = dvids.getJSONObject(position);
                holder.nameView.setText(dvid.getString("dvname"));

                // Setting an empty string when there is no text clears any value left on a
                // recycled row.
                String valueText = valueTexts.get("" + position);
                if (valueText != null) {
                    holder.valueView.setText(valueText);
                } else {
                    holder.valueView.setText("");
                }
            } catch (JSONException e) {
                Logger.d(TAG, "\u667a\u80fd\u573a\u666f\u8bbe\u7f6e\u8fc7\u7a0b\u4e2d\uff0c\u89e3\u6790\u503c\u5c5e\u6027\u5931\u8d25");
                e.printStackTrace();
            }
            // In condition mode a check icon is visible only on the selected row. In action mode
            // the checkbox is always visible and only its image switches.
            if (mode == CONDITION_MODE) {
                holder.flagView.setImageResource(R.drawable.icon_selected);
                if (selectedKeys.contains("" + position)) {
                    holder.flagView.setVisibility(View.VISIBLE);
                } else {
                    holder.flagView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.flagView.setVisibility(View.VISIBLE);
                if (selectedKeys.contains("" + position)) {
                    holder.flagView.setImageResource(R.drawable.checkbox_pressed);
                } else {
                    holder.flagView.setImageResource(R.drawable.checkbox_normal);
                }
            }
            return view;
        }

        class ConditionHolder {
            public TextView nameView;
            public TextView valueView;
            public ImageView flagView;
            public View iconView;
        }
    }

    /**
     * A dialog with a relation picker and a value picker. The activity reads the chosen symbol and
     * value from it inside the confirm callback.
     */
    class NumberRelationDialog extends CommonDialog implements android.view.View.OnClickListener {
        /**
         * Same order as OPT, so a picker index plus one is the opt code.
         */
        private String[] SYMBOLS = { ">", "<", "=", ">=", "<=" };
        private TextView symbolView;
        private NumberPicker valuePicker;
        private NumberPicker symbolPicker;
        /**
         * Set only when the range includes a negative number. It maps each picker index to the
         * number's label.
         */
        private String[] displayedValues;

        public NumberRelationDialog(Context context, int max, int min) {
            super(context);
            countdownEnabled = false;
            dialog.setContentView(R.layout.number_relation_dialog);
            titleView = (TextView) dialog.findViewById(R.id.title);
            symbolView = (TextView) dialog.findViewById(R.id.symbol);
            confirmView = (TextView) dialog.findViewById(R.id.confirm);

            // Confirm clicks are routed to this dialog's onClick, which runs the callback.
            confirmView.setOnClickListener(this);

            symbolPicker = (NumberPicker) dialog.findViewById(R.id.relation_picker);
            symbolPicker.setDisplayedValues(SYMBOLS);
            symbolPicker.setMinValue(0);
            symbolPicker.setMaxValue(SYMBOLS.length - 1);

            // 设置只读
            symbolPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // 修改选中项分割线
            setFieldValue(symbolPicker, "mSelectionDivider",
                    SmartConSettingActivity.this.getResources().getDrawable(R.drawable.divider_number_picker));

            valuePicker = (NumberPicker) dialog.findViewById(R.id.value_picker);
            // When max is below min, the value picker is left unconfigured and outside touches are
            // not set to cancel.
            if (max < min) {
                Logger.d(BaseActivity.TAG,
                        "\u6700\u5927\u503c<\u6700\u5c0f\u503c\uff0c\u65e0\u6cd5\u6e32\u67d3\u6570\u503c\u9009\u62e9dialog\uff0c\u8bf7\u5230\u670d\u52a1\u5668\u4e0a\u4fee\u6539\u5c5e\u6027\u914d\u7f6e:max="
                        + max + " min=" + min);
            } else {
                // NumberPicker does not accept a negative minimum, so negative ranges use indices
                // 0 to n-1 with labels. For example, min -5 and max 5 give 11 labels on indices 0
                // to 10.
                if (max < 0 || min < 0) {
                    displayedValues = buildDisplayedValues(min, max, 1);
                    valuePicker.setMaxValue(displayedValues.length - 1);
                    valuePicker.setMinValue(0);
                    valuePicker.setDisplayedValues(displayedValues);
                } else {
                    // Without negatives, the picker's values are the numbers themselves.
                    valuePicker.setMaxValue(max);
                    valuePicker.setMinValue(min);
                }

                // 设置只读
                valuePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                // 修改选中项分割线
                setFieldValue(valuePicker, "mSelectionDivider",
                        SmartConSettingActivity.this.getResources().getDrawable(R.drawable.divider_number_picker));
                dialog.setCanceledOnTouchOutside(true);
            }
        }

        public void setSymbolVisibility(int visibility) {
            symbolPicker.setVisibility(visibility);
        }

        /**
         * 构建要显示的数值变量
         * 
         * @param min
         * @param max
         * @param step
         * @return
         */
        private String[] buildDisplayedValues(int min, int max, int step) {
            // One slot per step, plus one extra slot when the range is not a multiple of step. For
            // min 0, max 10 and step 3, 10 % 3 = 1, so the length is 10 / 3 + 2 = 5.
            int length;
            if ((max - min) % step == 0) {
                length = ((max - min) / step) + 1;
            } else {
                length = ((max - min) / step) + 2;
            }
            String[] values = new String[length];
            for (int i = 0; i < length; i++) {
                int value = min + i * step;
                // A value past max is clamped, so the example above yields 0, 3, 6, 9, 10.
                if (value <= max) {
                    values[i] = String.valueOf(value);
                } else {
                    values[i] = String.valueOf(max);
                }
            }
            return values;
        }

        /**
         * 修改系统默认的分割线
         * 
         * @param obj
         * @param fieldName
         * @param newValue
         */
        private void setFieldValue(Object obj, String fieldName, Object newValue) {
            // getDeclaredFields sees only the fields of the object's exact runtime class. If no
            // field has the name, nothing changes. Reflection errors are logged and the loop stops
            // at the first match.
            Field[] fields = obj.getClass().getDeclaredFields();
            for (Field f : fields) {
                if (f.getName().equals(fieldName)) {
                    f.setAccessible(true);
                    try {
                        f.set(obj, newValue);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        public void setSymbolText(String text) {
            symbolView.setText(text);
        }

        /**
         * Returns the symbol string at the symbol picker's current index, for example ">" at index
         * 0.
         */
        public String hideKeyboard() {
            return (SYMBOLS[symbolPicker.getValue()]);
        }

        public int getSymbolIndex() {
            return symbolPicker.getValue();
        }

        /**
         * With labels, the picker index is turned back into the number: index 0 of the -5 to 5
         * example returns -5.
         */
        public int getSelectedValue() {
            if (displayedValues == null) {
                return valuePicker.getValue();
            } else {
                return Integer.parseInt(displayedValues[valuePicker.getValue()]);
            }
        }

        /**
         * null tells the caller the picker shows raw numbers, so it falls back to the value as
         * text.
         */
        public String getSelectedText() {
            if (displayedValues != null) {
                return displayedValues[valuePicker.getValue()];
            }
            return null;
        }

        @Override
        public void onClick(View v) {
            // Runs the confirm callback, if one is set, and then dismisses the dialog.
            if (v.getId() == R.id.confirm) {
                if (confirmListener != null) {
                    confirmListener.onAction();
                }
                if (dialog != null) {
                    dismiss();
                }
            }
        }
    }

    /**
     * 用于设备选择，或者枚举类型选项选择。
     */
    public class OptionAdapter extends BaseAdapter {
        /**
         * Labels shown in the list, one per row.
         */
        private String[] items;
        /**
         * Position that shows the check icon; -1 marks none.
         */
        private int selectedIndex = -1;

        public OptionAdapter(String[] items, int selectedIndex) {
            super();
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        /**
         * Does not redraw the list itself; the caller has to refresh the adapter.
         */
        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        public int getCount() {
            return items.length;
        }

        public Object getItem(int i) {
            return items[i];
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses recycled rows through the holder. It sets the icon image each time and then
         * toggles only its visibility.
         */
        public View getView(int position, View view, ViewGroup arg2) {
            OptionHolder holder = null;
            if (view == null) {
                view = View.inflate(context, R.layout.listview_item, null);
                holder = new OptionHolder();
                holder.nameView = (TextView) view.findViewById(R.id.listview_item_name);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (OptionHolder) view.getTag();
            }
            holder.nameView.setText(items[position]);
            holder.iconView.setImageResource(R.drawable.icon_selected);
            if (position == selectedIndex) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        public class OptionHolder {
            public TextView nameView;
            public ImageView iconView;
        }
    }
}
