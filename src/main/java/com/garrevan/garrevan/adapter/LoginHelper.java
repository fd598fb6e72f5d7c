/*
 * Starts an SDK login for the given user and mode, first showing a waiting dialog with a timeout
 * toast for every mode except 10002.
 */
package com.garrevan.garrevan.adapter;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.User;

public class LoginHelper {

    public static void login(final BaseActivity activity, int mode,User user) {
        // 登录模式10002时不显示等待对话框
        if( mode != 10002){
            activity.showDialog(activity.getResources().getString(R.string.tip_login_waiting),
                    30, false);
            activity.getDialog().setTimeoutCallback(30, new CommonDialog.ClickCallback() {
                public void onAction() {
                    CommonUtils.showShortToast(activity,activity.getResources().getString(R.string.tip_login_timeout));
                }
            });
        }
        // The SDK login call runs for every mode; only the dialog and its timeout toast depend on
        // the mode.
        MachtalkSDK.getMessageManager().login(user,mode);
    }
}
