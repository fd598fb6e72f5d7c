/*
 * Checks the three password fields, sends the change with ServerRequests.changePassword and
 * handles the reply in dispatchMessage. The new password is kept in newPassword between the tap
 * and the reply, because on success (1017) its digest is saved to UserSession. On failure (1018)
 * the server's message or a generic one is shown and the page stays open.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.UserSession;

/**
 * Changes the account password: the old one, the new one twice.
 */
public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {
    private EditText oldPwdEdit, newPwdEdit, confirmPwdEdit;
    private Button confirmButton;
    /**
     * Set only when a request is sent, so 1017 hashes the password of that request.
     */
    private String newPassword;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 1017:
                closeDialog();
                // The stored password is the hash the login sends, so the next automatic login
                // uses the new one.
                UserSession.updatePassword(CommonUtils.digestHex(newPassword, 32));
                CommonUtils.showShortToast(R.string.modify_pwd_success);
                finish();
                break;
            case 1018:
                closeDialog();
                // msg.obj holds the server's text when there is one; otherwise a no-connection
                // message is shown.
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                } else {
                    CommonUtils.showShortToast(R.string.tip_server_unconnect);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_modify_pwd);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        oldPwdEdit = (EditText) findViewById(R.id.modify_pwd_old);
        newPwdEdit = (EditText) findViewById(R.id.modify_pwd_new);
        confirmPwdEdit = (EditText) findViewById(R.id.modify_pwd_confirm);
        confirmButton = (Button) findViewById(R.id.modify_pwd_btn);
    }

    @Override
    protected void setListener() {
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.modify_pwd_title);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.modify_pwd_btn) {
            return;
        }
        String oldPwd = oldPwdEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();
        String confirmPwd = confirmPwdEdit.getText().toString();
        // Checks run in order, empty fields, then mismatched confirmation, then the network, and
        // only the first problem is shown; e.g. old "a", new "b", confirm "c" stops at the
        // mismatch. An empty confirmation counts as a mismatch.
        if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            CommonUtils.showShortToast(R.string.modify_pwd_empty);
        } else if (!newPwd.equals(confirmPwd)) {
            CommonUtils.showShortToast(R.string.modify_pwd_not_same);
        } else if (!NetworkUtil.isNetworkAvailable(this)) {
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        } else {
            newPassword = newPwd;
            showDialog(getString(R.string.operating));
            ServerRequests.changePassword(oldPwd, newPwd);
        }
    }
}
