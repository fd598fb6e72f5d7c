/*
 * Last step of password recovery: takes the phone number and verification token from the launching
 * intent, checks the two password fields and sends findPassword to the server. The reply comes
 * back through dispatchMessage. On success the login page opens and this screen closes; on failure
 * the server's text is shown. One TextWatcher shared by both fields filters typed characters and
 * enables the submit button only while both fields hold text that is not blank after trimming.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.ixritec.machtalk.util.EnumData;

/**
* @Description 忘记密码页，设置新密码
*/
public class FindPwdActivity extends BaseActivity implements TextWatcher,View.OnClickListener {

    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;
    /**
     * Tag passed to Logger when the reset request is sent.
     */
    private String className=FindPwdActivity.class.getSimpleName();
    /**
     * Both values come from the extras "mobilePhone" and "valCodeToken" in processLogic and are
     * sent to the server without being checked; they are null when the extras are missing.
     */
    private String mobilePhone = null;
    private String valCodeToken;

    @Override
    protected void dispatchMessage(Message msg) {
        // 1015 is the successful reset reply and 1016 the failed one.
        switch (msg.what) {
            // findPassword
            case 1015:
                onResetResult(msg, true);
                break;
            case 1016:
                onResetResult(msg, false);
                break;
            default:
                break;
        }
    }

    /**
     * The waiting dialog opened by submitReset is closed in both branches. After a success the
     * activity finishes, so back does not return to this form.
     */
    protected void onResetResult(Message msg, boolean success) {
        if (success) {
            closeDialog();
            CommonUtils.showShortToast(R.string.tip_password_edit_success);
            Intent intent = PageIntents.createIntent("app_login");
            startActivity(intent);
            finish();
        } else {
            closeDialog();
            String error = (String) msg.obj;
            // A failure with no message text closes the dialog without showing a toast.
            if (error != null) CommonUtils.showShortToast(error);
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_find_pwd);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        submitButton = (Button)findViewById(R.id.btn_forgot_update);
        passwordInput = (EditText)findViewById(R.id.pwd_input);
        confirmPasswordInput = (EditText)findViewById(R.id.pwd_again_input);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.reset_pwd);
        mobilePhone = getIntent().getStringExtra("mobilePhone");
        valCodeToken = getIntent().getStringExtra("valCodeToken");
    }

    @Override
    protected void setListener() {
        submitButton.setOnClickListener(this);
        confirmPasswordInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_forgot_update) {
            submitReset();
        }
    }

    /**
     * The checks run in order: network, both fields filled, minimum length from resources, the
     * format rule, then a match between the two fields. Only the first failing check is shown, and
     * focus goes back to the first field; if the minimum were 6, "abc12" would show the too-short
     * message. A valid form opens a non-cancelable waiting dialog before the request is sent.
     */
    public void submitReset() {
        if (!NetworkUtil.isConnected(this)) {
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
            return;
        }
        boolean valid = true;
        String newPwd = passwordInput.getText().toString();
        String confirmPwd = confirmPasswordInput.getText().toString();
        // This check looks at the raw text, while the button state in onTextChanged uses trimmed
        // text, so a value of only spaces can enable the button but still pass this check.
        if (TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
            valid = false;
            CommonUtils.showShortToast(R.string.pwd_not_space);
        } else {
            int minPwdLength = getResources().getInteger(R.integer.min_len_password);
            if (newPwd.length() < minPwdLength) {
                valid = false;
                CommonUtils.showShortToast(R.string.error_short_limited_password);
            } else if (!CommonUtils.isValidFormat(newPwd)) {
                valid = false;
                CommonUtils.showShortToast(R.string.app_password_rule);
            } else if (!newPwd.equals(confirmPwd)) {
                valid = false;
                CommonUtils.showShortToast(R.string.error_password_2_input);
            }
        }
        if (!valid) {
            passwordInput.requestFocus();
        } else {
            showDialog(getString(R.string.tip_handle_waiting), 50, false);
            Logger.log(className,"找回密码账号："+mobilePhone);
            ServerRequests.findPassword(mobilePhone, valCodeToken, newPwd, EnumData.UserType.PHONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(s.toString())) {
            // Because one watcher serves both fields, focus decides which field to rewrite.
            // setText calls this method again, but the text then already equals the filtered
            // value, so the rewrite stops there; the cursor is moved to the end.
            String val = CommonUtils.filterInput(s.toString(), 1);
            if (!s.toString().equals(val)) {
                EditText editText=null;
                if (passwordInput.hasFocus()){editText=passwordInput;}else if (confirmPasswordInput.hasFocus()){
                    editText=confirmPasswordInput;}
                if (editText!=null){
                    editText.setText(val);
                    editText.setSelection(val.length());//设置EditText光标的位置
                }
            }
        }
        // Runs on every change to either field, so the button follows the current contents of
        // both.
        if (TextUtils.isEmpty(CommonUtils.getTrimmedText(passwordInput))
                || TextUtils.isEmpty(CommonUtils.getTrimmedText(confirmPasswordInput))) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}
}
