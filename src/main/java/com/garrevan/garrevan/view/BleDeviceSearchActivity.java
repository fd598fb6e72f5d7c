/*
 * Scans for nearby Bluetooth LE devices advertising under the name filter "MTLINK", matches each
 * one to a product category, shows matches in a three-column grid, and opens the Wi-Fi
 * configuration page when one is tapped. processLogic builds the adapter and scanner, loads the
 * category list on a background thread, then runs the permission, location and Bluetooth checks
 * that end in startScan. Scanner callbacks are moved to the main thread, and finds that arrive
 * before the category list exists are queued in pendingFinds and replayed once it loads. A
 * 60-second timeout, opening a device, and onDestroy each stop the scan.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.machtalk.bleconfig.BleConfigListener;
import com.machtalk.bleconfig.BleConfigState;
import com.machtalk.bleconfig.BleDevice;
import com.machtalk.bleconfig.BleHelper;
import com.machtalk.bleconfig.BleScanner;
import com.machtalk.bleconfig.Constant;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.ixritec.machtalk.bean.export.Category;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the system location settings screen; onActivityResult matches on it to
     * recheck location once the user comes back.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 100;

    private RecyclerView deviceRecyclerView;
    private View scanTipLayout;
    private ImageView searchImage;
    private Dialog bleDialog;
    private View canNotFindView;
    private CategoryScanBleDeviceAdapter deviceAdapter;
    /**
     * Backing list shared with deviceAdapter; it is cleared by startScan and by the BLE_OFF
     * message, and entries are unique by MAC address.
     */
    private List<CategoryScanBleDeviceBean> scannedDevices = new ArrayList<>();
    private Animation rotateAnimation;
    private BleScanner bleConfigManager;
    /**
     * Written once by the loader thread and read on the main thread, hence volatile; while it is
     * null, device finds are deferred instead of being dropped.
     */
    private volatile List<Category> categoryList;
    /** Finds reported before categoryList was loaded; only touched on the main thread. */
    private final List<Runnable> pendingFinds = new ArrayList<>();

    /**
     * Created during activity construction on the main thread, so the scan timeout posted here
     * also runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Scanner callbacks may arrive off the main thread, so each one that touches views or
     * scannedDevices posts its work through runOnUiThread; state and info callbacks are ignored.
     */
    private BleConfigListener bleListener = new BleConfigListener() {
        @Override
        public void onConfigState(BleConfigState deviceState) {
        }

        @Override
        public void onFindDevice(BleDevice device) {
            Logger.log(BaseActivity.TAG, "onFindDevice : " + device.getDeviceName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The scan reports a device once, so one found before the category load has
                    // finished is kept and looked at when the load is done.
                    if (categoryList == null) {
                        // Queuing this same Runnable keeps the captured device, so the replay
                        // after loading runs the identical matching logic.
                        pendingFinds.add(this);
                        return;
                    }
                    // 检查列表是否已有该设备，有则不加进列表中
                    boolean isInList = false;
                    // Case-insensitive MAC comparison, so a device reported twice, e.g. as
                    // "aa:bb.." and "AA:BB..", is listed once.
                    for (CategoryScanBleDeviceBean existedBean : scannedDevices) {
                        if (device.getMac().equalsIgnoreCase(existedBean.getDeviceMac())) {
                            isInList = true;
                            break;
                        }
                    }

                    if (!isInList) {
                        Category findCategory = null;
                        Category parentCategory = null;
                        // The first category whose model id matches wins. For model "yhsqgg" the
                        // displayed parent is the grandparent if present, else the parent, else it
                        // stays null; every other model uses the matched category itself.
                        for (Category category : categoryList) {
                            if (category.getModelId().equalsIgnoreCase(device.getModelId())) {
                                findCategory = category;
                                if ("yhsqgg".equalsIgnoreCase(device.getModelId())) {
                                    if (category.getParent() != null && category.getParent().getParent() != null) {
                                        parentCategory = category.getParent().getParent();
                                    } else if (category.getParent() != null) {
                                        parentCategory = category.getParent();
                                    }

                                } else {
                                    parentCategory = category;
                                }
                                break;
                            }
                        }
                        // A device with no matching category, or a "yhsqgg" device whose category
                        // has no parent, is silently left out of the list.
                        if (findCategory != null && parentCategory != null) {
                            if ("MTLINK".equalsIgnoreCase(device.getDeviceName()) || "MTLINK_yhsqgg".equalsIgnoreCase(device.getDeviceName())) {
                                // This changes the Category object held in categoryList, so the
                                // "700" type persists for later finds and is what openDeviceConfig
                                // sends as deviceAddType.
                                findCategory.setType("700");
                            }
                            CategoryScanBleDeviceBean bean = new CategoryScanBleDeviceBean(findCategory, device.getMac(), device.getDeviceId());
                            bean.setParentCategory(parentCategory);
                            scannedDevices.add(bean);
                            // The whole list is pushed again; the grid replaces the scan tip as
                            // soon as the first device is shown.
                            deviceAdapter.setList(scannedDevices);
                            deviceRecyclerView.setVisibility(View.VISIBLE);
                            scanTipLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        @Override
        public void onConfigMessage(final Constant.ConfigMessage configMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 若在扫描过程中，用户手动关闭蓝牙了，需要清除搜索的列表项
                    if (configMessage == Constant.ConfigMessage.BLE_OFF) {
                        scannedDevices.clear();
                        deviceAdapter.setList(scannedDevices);
                        deviceRecyclerView.setVisibility(View.GONE);
                        scanTipLayout.setVisibility(View.VISIBLE);
                        searchImage.clearAnimation();
                    } else if (configMessage == Constant.ConfigMessage.BLE_ON) {
                        startScan();
                    }
                }
            });
        }

        @Override
        public void onConfigInfo(String s) {
        }
    };

    /**
     * Ends a scan after the timeout: stops the spinner and the scanner but keeps any devices
     * already listed on screen.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            searchImage.clearAnimation();
            bleConfigManager.stopScan();
        }
    };

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_device_search);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        scanTipLayout = findViewById(R.id.ble_scan_tip_layout);
        deviceRecyclerView = findViewById(R.id.rv_search);
        titleView.setText(R.string.find_nearby_ble_device);
        searchImage = findViewById(R.id.img_ble_search);
        canNotFindView =  findViewById(R.id.tv_ble_search_can_not);
    }

    @Override
    protected void dispatchMessage(Message msg) {
        // Both message codes simply close this screen; any other message is ignored.
        switch (msg.what) {
            case 3014: {
                finish();
            }
            break;

            case 3022: {
                finish();
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The adapter gets the same scannedDevices instance that the callbacks mutate, which is
        // why setList is called with it after each change.
        deviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, scannedDevices);
        deviceRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        deviceRecyclerView.addItemDecoration(new ItemSpaceDecoration());
        deviceRecyclerView.setAdapter(deviceAdapter);

        deviceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Opens configuration for the matched category, not for the parent category that
                // is also stored on the bean.
                openDeviceConfig(deviceAdapter.getItem(position).getCategory());
            }
        });

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        // One rotation every 2 seconds at constant speed, repeated by the loaded animation, while
        // a scan is running.
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        bleConfigManager = new BleScanner(AppGlobals.appContext, bleListener);
        bleConfigManager.setOptions(false, true, 7);
        bleConfigManager.setup(AppGlobals.appContext, com.garrevan.base.define.Constant.BLE_CONFIG_KEY);

        // Loads categories off the main thread, then on the main thread replays queued finds in
        // arrival order and clears the queue; categoryList is non-null by then, so the replays
        // never re-queue themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                categoryList = ProductCatalog.getInstance().getCategoryList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Runnable find : pendingFinds) {
                            find.run();
                        }
                        pendingFinds.clear();
                    }
                });
            }
        }).start();

        // From API 23 runtime location permission is needed before scanning; on older versions
        // only the Bluetooth state is checked.
        if (Build.VERSION.SDK_INT >= 23) {
            if (BleHelper.getInstance().hasLocationPermission()) {
                checkLocationAndScan();
            } else {
                PermissionUtil.requestLocationPermission(this);
            }
        } else {
            if (!BleHelper.getInstance().isBluetoothEnabled()) {
                showEnableBleDialog();
            } else {
                startScan();
            }
        }
    }

    @Override
    protected void setListener() {
        canNotFindView.setOnClickListener(this);
    }

    /**
     * Stops the spinner and replaces any dialog already showing, so at most one is on screen.
     * Tapping the button only requests Bluetooth; the scan starts later through the BLE_ON
     * message.
     */
    private void showEnableBleDialog() {
        searchImage.clearAnimation();
        if (null != bleDialog && bleDialog.isShowing()) {
            bleDialog.dismiss();
        }
        bleDialog = new Dialog(this, R.style.all_dialog);
        bleDialog.setCanceledOnTouchOutside(false);
        bleDialog.setContentView(R.layout.dialog_open_ble);
        bleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BleHelper.getInstance().enableBluetooth();
                bleDialog.dismiss();
            }
        });
        bleDialog.show();
    }

    /**
     * Resets the list and UI, stops any scan in progress before starting a new one, and removes a
     * pending timeout before posting a new one, so repeated calls never stack timers.
     */
    private void startScan() {
        deviceRecyclerView.setVisibility(View.GONE);
        scanTipLayout.setVisibility(View.VISIBLE);
        scannedDevices.clear();
        deviceAdapter.setNewInstance(scannedDevices);
        bleConfigManager.stopScan();
        bleConfigManager.startScan("MTLINK");
        handler.removeCallbacks(scanTimeoutTask);
        handler.postDelayed(scanTimeoutTask, 60 * 1000);
        searchImage.startAnimation(rotateAnimation);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // location permission request
            case 4: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkLocationAndScan();
                    }
                } else {
                    CommonUtils.showShortToast(AppGlobals.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * If location services are on, this checks Bluetooth next. If they are off, it shows a
     * non-cancellable dialog: Cancel closes the screen, and Settings opens the system page, whose
     * result is handled in onActivityResult.
     */
    private void checkLocationAndScan() {
        if (BleHelper.getInstance().isLocationEnabled()) {
            if (!BleHelper.getInstance().isBluetoothEnabled()) {
                showEnableBleDialog();
            } else {
                startScan();
            }
        } else {
            // 若位置信息开关未开启，弹框提示是否开启，牢靠结果是，跳转到定位信息开关页面
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.showShortToast(AppGlobals.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            openLocationSettings(BleDeviceSearchActivity.this);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void openLocationSettings(Context context) {
        // The context is cast to Activity so startActivityForResult can be used; it is only ever
        // called with this activity.
        Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(i, REQUEST_CODE_LOCATION_SETTINGS);
    }

    private void openDeviceConfig(Category category) {
        // Cancels the timeout and stops the scan once the config page is launched, so no more
        // finds are added while the user configures.
        handler.removeCallbacks(scanTimeoutTask);
        Intent intent = PageIntents.createIntent("app_config_set_wifi");
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceAddType", category.getType());
        intent.putExtra("deviceConfigFrom", 2);
        startActivity(intent);
        bleConfigManager.stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending timeout so it cannot run after the activity is gone, and stops the
        // scanner, which was created with the application context and outlives the activity.
        handler.removeCallbacks(scanTimeoutTask);
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            searchImage.clearAnimation();
        }
        if (bleConfigManager != null) {
            bleConfigManager.stopScan();
        }
    }

    @Override
    public void onClick(View v) {
        // The help link opens a web page explaining why devices may not be found, reusing this
        // screen's title.
        switch (v.getId()) {
            case R.id.tv_ble_search_can_not:{
                Intent it = new Intent(BleDeviceSearchActivity.this, WebViewActivity.class);
                it.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
                it.putExtra("title",getString(R.string.find_nearby_ble_device));
                startActivity(it);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds a 30dp gap below every grid item; no other offsets are set.
     */
    private class ItemSpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = CommonUtils.dpToPx(AppGlobals.appContext, 30);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rechecks after returning from location settings. The branching matches
        // checkLocationAndScan, except that if location is still off the screen shows a toast and
        // closes instead of asking again.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (BleHelper.getInstance().isLocationEnabled()) {
                if (!BleHelper.getInstance().isBluetoothEnabled()) {
                    showEnableBleDialog();
                } else {
                    startScan();
                }
            } else {
                CommonUtils.showShortToast(AppGlobals.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }
}
