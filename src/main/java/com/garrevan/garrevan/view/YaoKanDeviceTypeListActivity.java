/*
 * Lets the user pick a brand for an infrared device from a list fetched through MachtalkSDK, then
 * opens a code-matching screen for that brand. processLogic starts a chain of asynchronous
 * requests: if no IR device id is cached globally, it first requests one. Each result arrives as a
 * message in dispatchMessage; a device id success triggers the brand list request, and a brand
 * list success fills the list. parseBrands turns the response into alphabetical entries keyed by
 * the first pinyin letter, with brands flagged common in front, and a side letter bar jumps within
 * the list. While requesting is set, a failure clears it instead of showing a toast, so only the
 * initial load fails quietly.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.view.lists.DeviceTypeAdapter;
import com.ixritec.machtalk.MachtalkSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YaoKanDeviceTypeListActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG26 = YaoKanDeviceTypeListActivity.class.getSimpleName();
    private TextView dialogText;
    private SortListViewSideBar sideBar;
    private ListView listView;
    private DeviceTypeAdapter adapter;
    private DeviceTypeComparator comparator;
    private String deviceId;
    private View listLayout;
    /**
     * brands holds the raw rs array. brandItems becomes the adapter's full list, with
     * favoriteBrands, the common brands, inserted at its front after sorting.
     */
    private JSONArray brands;
    private List<ValueItem> favoriteBrands = new ArrayList<ValueItem>();
    private List<ValueItem> brandItems = new ArrayList<ValueItem>();
    /**
     * True from the initial request until its first failure; while it is set, failures are not
     * shown as toasts.
     */
    private boolean requesting = false;
    /**
     * Set in onCreate when the system restores a saved instance; processLogic then finishes
     * instead of loading.
     */
    private boolean recreated = false;
    private View failView;
    private View loadingView;
    private View exceptionLayout;
    private ImageView failImage;

    @Override
    protected void dispatchMessage(Message msg) {
        // Results arrive as success and failure pairs for the device id and brand list requests;
        // two other codes close the screen outright, and one more is checked for removal of this
        // device.
        switch (msg.what) {
            case 2076:
                handleDeviceIdResult(msg, true);
                break;
            case 2077:
                handleDeviceIdResult(msg, false);
                break;
            case 2070:
                handleBrandListResult(msg, true);
                break;
            case 2071:
                handleBrandListResult(msg, false);
                break;
            case 1034:
            case 2068:
                finish();
                break;
            case 9017:
                handleDeviceRemoved(msg);
                break;
        }
    }

    protected void handleDeviceIdResult(Message msg, boolean resultOk) {
        if (resultOk) {
            // A fetched IR device id is cached in the global, so later openings and retries skip
            // the id request. The brand list is then requested at once, with the same fixed
            // argument that requestBrandList uses.
            IRDeviceGlobal.irDeviceId = (String) msg.obj;
            MachtalkSDK.getRequestManager().getIRBrandList(IRDeviceGlobal.irDeviceId, "7");
        } else {
            // The error text comes in msg.obj. While the initial request is outstanding it is not
            // shown and the flag is cleared, so a failed retry will show a toast; the failure view
            // is shown either way.
            if (!requesting) {
                String errorMsg = (String) msg.obj;
                if (errorMsg != null) {
                    CommonUtils.showShortToast(errorMsg);
                }
            } else {
                requesting = false;
            }
            showBrands(false, null);
        }
    }

    protected void handleBrandListResult(Message msg, boolean resultOk) {
        if (resultOk) {
            showBrands(true, (JSONObject) msg.obj);
        } else {
            // Follows the same quiet-first-failure rule as the device id result.
            if (!requesting) {
                String errorMsg = (String) msg.obj;
                if (errorMsg != null) {
                    CommonUtils.showShortToast(errorMsg);
                }
            } else {
                requesting = false;
            }
            showBrands(false, null);
        }
    }

    protected void handleDeviceRemoved(Message msg) {
        if (msg.obj instanceof String) {
            Msg pushMsg = MsgUtil.findMsgById((String) msg.obj);
            // Only an unbind or reset message for this screen's deviceId closes it; the message is
            // looked up by the id string in msg.obj.
            if (pushMsg != null && deviceId != null && deviceId.equals(pushMsg.getDeviceId())
                    && ("unbind".equals(pushMsg.getOfficialId()) || "reset".equals(pushMsg.getOfficialId()))) {
                Logger.info(TAG26, "device has been deleted by host, request device list again");
                finish();
            }
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ir_device_type_list);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        sideBar = (SortListViewSideBar) findViewById(R.id.sidrbar);
        dialogText = (TextView) findViewById(R.id.dialog);
        listView = (ListView) findViewById(R.id.list_view);
        listLayout = findViewById(R.id.list_layout);
        failView = findViewById(R.id.loading_fail);
        loadingView = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        failImage = (ImageView) findViewById(R.id.fail_img);
    }

    @Override
    protected void setListener() {
        failView.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.match_aircondition_type);
        failImage.setImageResource(R.drawable.icon_face_data);
        // A restored instance closes at once, before any listener or request is set up.
        if (recreated) {
            finish();
            return;
        }
        initListeners();
        // Marks the initial load so its first failure stays silent; the id request is skipped when
        // an IR device id is already cached.
        requesting = true;
        if (IRDeviceGlobal.irDeviceId != null) {
            requestBrandList();
        } else {
            requestDeviceId();
        }
    }

    @Override
    public void onClick(View v) {
        // A retry from the failure view first checks the network and the server connection,
        // showing a toast and sending nothing if either is missing. The retry does not set
        // requesting, so a failed retry shows the error text.
        if (v.getId() == R.id.loading_fail) {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                CommonUtils.showShortToast(R.string.tip_network_unavailable);
                return;
            }
            if (!MachtalkSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToast(R.string.tip_server_unconnect);
                return;
            }
            if (IRDeviceGlobal.irDeviceId != null) {
                requestBrandList();
            } else {
                requestDeviceId();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate, so any later run of processLogic sees it.
        if (savedInstanceState != null) {
            Logger.info(TAG26, "onCreate reInit");
            recreated = true;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingAnimator.stopLoading(loadingView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The match-code screen was started for a result; RESULT_OK from it also closes this
        // screen, and any other result goes to the base class.
        if (resultCode == RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initListeners() {
        // deviceId comes from the launching intent; it is passed on to the match-code screen and
        // used by the removal check.
        deviceId = getIntent().getStringExtra("deviceId");
        comparator = new DeviceTypeComparator();
        // 设置右侧触摸监听
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SortListViewSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // The adapter gives the first list position for the touched letter; a result of -1
                // leaves the list where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = PageIntents.createIntent("app_ir_send_match_code");
                // The brand id was stored through optInt, so the cast back to Integer holds;
                // requestCode 0 returns here through onActivityResult.
                intent.putExtra("airConditionBrandId", (Integer) adapter.getEntry(position).getValue());
                intent.putExtra("airConditionBrandName", adapter.getEntry(position).getLabel());
                intent.putExtra("deviceId", deviceId);
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Each brand in the rs array gets its bid as value and a section letter as description: pinyin
     * beginning with a becomes A, while empty pinyin or a first character outside A to Z, such as
     * a digit, becomes #. A missing bid reads as 0 and a missing name as an empty string.
     */
    private void parseBrands(JSONObject json) {
        if (json == null) return;
        try {
            brands = json.optJSONArray("rs");
            if (brands != null) {
                boolean hasAddCommonItem = false;
                for (int i = 0; i < brands.length(); i++) {
                    JSONObject statusItem = brands.optJSONObject(i);
                    if (statusItem != null) {
                        String brandName = statusItem.optString("name");
                        String pinyin = CommonUtils.toPinyin(brandName);
                        String firstletter = pinyin.isEmpty() ? "#" : pinyin
                                .substring(0, 1).toUpperCase();
                        ValueItem brandItem = new ValueItem();
                        brandItem.setLabel(brandName);
                        brandItem.setValue(statusItem.optInt("bid"));
                        if (firstletter.matches("[A-Z]")) {
                            brandItem.setDescription(firstletter);
                        } else {
                            brandItem.setDescription("#");
                        }
                        // A brand whose bid is already in brandItems, from earlier in this
                        // response or from an earlier call, is not added again.
                        boolean hasAdded = false;
                        for (ValueItem value : brandItems) {
                            if (((Integer) value.getValue()).intValue() == statusItem
                                    .optInt("bid")) {
                                hasAdded = true;
                                break;
                            }
                        }
                        if (!hasAdded) {
                            brandItems.add(brandItem);
                        }
                        // A brand with common set to 1 also gets a separate favorite entry. The
                        // first such entry is tagged common_first and later ones common, in
                        // response order.
                        if (statusItem.optInt("common", 0) == 1) {// common
                            brandItem = new ValueItem();
                            brandItem.setLabel(brandName);
                            brandItem.setValue(statusItem.optInt("bid"));
                            if (!hasAddCommonItem) {
                                hasAddCommonItem = true;
                                brandItem.setDescription("common_first");
                            } else {
                                brandItem.setDescription("common");
                            }
                            favoriteBrands.add(brandItem);
                        }
                    }
                }
                // Only the lettered entries are sorted; favorites are inserted afterwards, so they
                // stay at the top in their own order.
                Collections.sort(brandItems, comparator);
                brandItems.addAll(0, favoriteBrands);
            }
        } catch (Exception e) {
            // Any error stops parsing and is only logged; entries added before the error stay in
            // brandItems.
            Logger.d(TAG26, "initData error:" + e.getMessage());
        }
    }

    /**
     * Both request methods show the loading state inside the exception layout, with the list and
     * failure view hidden; the results come back through dispatchMessage.
     */
    private void requestDeviceId() {
        LoadingAnimator.startLoading(loadingView);
        failView.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        MachtalkSDK.getRequestManager().getIRDeviceId();
    }

    private void requestBrandList() {
        LoadingAnimator.startLoading(loadingView);
        MachtalkSDK.getRequestManager().getIRBrandList(IRDeviceGlobal.irDeviceId, "7");
        failView.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * On success, brandItems is parsed and a new adapter is set. On failure, the list and spinner
     * are hidden and the failure view is shown, and a click on it retries. The loading animation
     * is stopped in both cases.
     */
    private void showBrands(boolean success, JSONObject json) {
        LoadingAnimator.stopLoading(loadingView);
        if (success) {
            exceptionLayout.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            parseBrands(json);
            adapter = new DeviceTypeAdapter(this, brandItems);
            listView.setAdapter(adapter);
        } else {
            listLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            exceptionLayout.setVisibility(View.VISIBLE);
            failView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares the description letters that parseBrands sets on every item it sorts.
     */
    public class DeviceTypeComparator implements Comparator<ValueItem> {
        @Override
        public int compare(ValueItem lhs, ValueItem rhs) {
            return compareItems(lhs, rhs);
        }

        // "@" 排在最前，"#" 排在最后，其余按首字母排序
        public int compareItems(ValueItem lhs, ValueItem rhs) {
            // Equal descriptions tie at 0, so brands under one letter keep their response order
            // under the stable Collections.sort. For example, B against # gives -1, # against @
            // gives 1, and C against A falls through to the string comparison, which is positive.
            if (lhs.getDescription().equals(rhs.getDescription())) {
                return 0;
            }
            if (lhs.getDescription().equals("@") || rhs.getDescription().equals("#")) {
                return -1;
            } else if (lhs.getDescription().equals("#") || rhs.getDescription().equals("@")) {
                return 1;
            }
            return lhs.getDescription().compareTo(rhs.getDescription());
        }
    }

}
