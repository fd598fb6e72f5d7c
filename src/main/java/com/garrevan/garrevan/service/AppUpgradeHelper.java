/*
 * Shows the app-upgrade prompt built from the version info held in AppGlobals and, when the user
 * confirms, starts UpdateService with the download URL; it also reads the installed version code.
 * One static field holds the prompt dialog and both button callbacks read it, so a second call
 * replaces the dialog those callbacks act on. A forced upgrade (force == 1) keeps the prompt open
 * until the download starts, then swaps it for a non-cancelable progress message.
 */
package com.garrevan.garrevan.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;

/**
 * app升级帮助类
 */
public class AppUpgradeHelper {
    /**
     * Current prompt. It is reassigned on every showUpgradeDialog call and again when a forced
     * download starts. The button callbacks read this field at click time, not a captured local.
     */
    private static CommonDialog upgradeDialog;

    /**
     * 升级提示弹窗
     */
    public static void showUpgradeDialog(final Context context) {
        // Nothing is offered until version info has been fetched and the app reports it is ready.
        if (AppGlobals.appVersion == null || !CloudWindowApp.isReady) {
            return;
        }
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        if (((Activity) context).isFinishing()) {
            return;//activity销毁，不弹出升级弹窗
        }
        // Dismisses an earlier prompt that is still showing, so repeated calls never stack two
        // dialogs.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }
        upgradeDialog = EngineFactory.createEngine(context, EngineFactory.TYPE_EDIT);
        upgradeDialog.setTitle(R.string.app_upgrade_dialog_title);
        upgradeDialog.setContent(context.getString(R.string.app_upgrade_content, AppGlobals.appVersion.getVersion(), AppGlobals.appVersion.getNote()));
        upgradeDialog.show();
        if (AppGlobals.appVersion.getForce() == 1) { // 强制升级时对话框不可取消，并隐藏取消按钮
            upgradeDialog.setCancelable(false);
            upgradeDialog.hideCancelButton();
        }
        // Update button: with a network it starts the download. Without one it shows a toast, and
        // the dialog stays open only for a forced upgrade so the user can retry.
        upgradeDialog.setConfirmButton(context.getString(R.string.update), new CommonDialog.ClickCallback() {

            @Override
            public void onAction() {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    upgradeDialog.setDismissOnConfirm(true);
                    Intent intent = new Intent(context, UpdateService.class);
                    intent.putExtra(UpdateService.EXTRA_UPDATE_URL, AppGlobals.appVersion.getUrl());
                    // From Android 8.0 a background start has to use startForegroundService;
                    // UpdateService calls startForeground in its onCreate to match.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent);
                    } else {
                        context.startService(intent);
                    }
                    if (AppGlobals.appVersion.getForce() == 1) { //强制升级，更新更新状态
                        // On a forced upgrade the prompt is replaced by a title-less,
                        // non-cancelable dialog, which keeps the user out of the app while the
                        // download runs.
                        upgradeDialog = EngineFactory.getEngine(context);
                        upgradeDialog.hideTitle();
                        upgradeDialog.setContent(context.getString(R.string.app_updating));
                        upgradeDialog.setCancelable(false);
                        upgradeDialog.show();
                    }
                } else {
                    if (AppGlobals.appVersion.getForce() == 1) {
                        upgradeDialog.setDismissOnConfirm(false);
                    } else {
                        upgradeDialog.setDismissOnConfirm(true);
                    }
                    CommonUtils.showShortToast(R.string.tip_network_unavailable);
                }
            }
        });
        upgradeDialog.setCancelButton(context.getString(R.string.app_upgrade_update_later), new CommonDialog.ClickCallback() {
            @Override
            public void onAction() {
                upgradeDialog.dismiss();
            }
        });
    }

    /**
     * 获取本地版本号
     */
    public static int getVersionCode(Context context) {
        // A value of 0 covers both a null context and a failed package lookup.
        int versionCode = 0;
        if (context == null) {
            return versionCode;
        }
        try {
            // Reads the int versionCode of the installed package; flags 0 asks for no extra
            // package details.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
