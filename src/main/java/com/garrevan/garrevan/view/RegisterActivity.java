/*
 * Collects a phone number and drives it through a server check and a verification-code request,
 * with texts and branching chosen by the "oper_type" extra (register, reset password, change phone
 * or bind phone). onClick validates the input, asks for confirmation unless the number equals the
 * device's own, and calls ServerRequests.checkUserExists. The reply comes back through
 * dispatchMessage to handleCheckPhoneResult, which either reports an error or calls sendValidCode.
 * The send reply reaches handleSendResult, which opens the confirmation page with the number and
 * mode. The fields phone, operType, localPhone and paused carry state between these steps.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.util.EnumData;

public class RegisterActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private EditText phoneEdit;
    private Button doneButton;
    private View protocolView;
    private View protocolContainer;
    private TextView changePhoneTop;
    private View changePhoneTip;
    /**
     * Set from the input each time the done button passes validation; handleCheckPhoneResult,
     * sendValidCode and openRegisterConfirm all read this field, so it must be set before a
     * request goes out.
     */
    private String phone;
    /**
     * True between onPause and onResume; replies that arrive while paused still close the progress
     * dialog but skip navigation and toasts.
     */
    private boolean paused;
    /**
     * Filled only in register mode; a typed number equal to it goes straight to the server check
     * without the confirmation dialog.
     */
    private String localPhone = null;
    private CommonDialog confirmDialog;
    private Button skipButton;
    private int operType;
    /**
     * Intent extra key, read only in bind-phone mode.
     */
    public static final String SHOW_SKIP_BUTTON = "showSkipBt";
    public static final int OPER_TYPE_REGISTER = 1;// 进入注册页面操作类型
    public static final int OPER_TYPE_RESET_PASSWORD = 2; // 进入注册页面修改密码类型
    public static final int OPER_TYPE_CHANGE_PHONE = 3; // 进入注册页面修改手机号码操作类型
    public static final int OPER_TYPE_BIND_PHONE = 4; // 进入注册页面绑定手机号码操作类型

    @Override
    protected void dispatchMessage(Message msg) {
        // Replies are routed by message code: 1013 and 1014 reach the phone check as success and
        // failure, 1028 and 1027 reach the send result as success and failure, the grouped codes
        // below close the page, and anything else goes to handleExtraMessage, which does nothing
        // here.
        switch (msg.what) {
        case 1013:
            handleCheckPhoneResult(msg, true);
            break;
        case 1014:
            handleCheckPhoneResult(msg, false);
            break;
        case 1027:// 失败
            handleSendResult(msg, false);
            break;
        case 1028: // 成功
            handleSendResult(msg, true);
            break;
        case 1005:
        case 1015:
        case 1019:
        case 1048:
        case 9023:
            finish();
            break;
        default:
            handleExtraMessage(msg);
            break;
        }
    }

    // 处理手机号检测结果：可用时发送验证码，否则提示错误并关闭提示框
    protected void handleCheckPhoneResult(Message msg, boolean success) {
        if (success) {
            // Success is read differently per mode: in register, change and bind modes it lets the
            // code be sent, while in reset-password mode it ends the flow with a toast.
            if (operType != OPER_TYPE_RESET_PASSWORD) {// 不是忘记密码状态
                sendValidCode();
            } else {
                // 忘记密码状态，无此用户
                closeDialog();
                CommonUtils.showShortToast(R.string.tip_user_not_exists);
            }
        } else {
            String errorMessage = null;
            if (msg.obj instanceof String) {
                errorMessage = (String) msg.obj;
            }
            // In reset-password mode any String error leads to sendValidCode, and the progress
            // dialog stays up until handleSendResult closes it.
            if (operType == OPER_TYPE_RESET_PASSWORD) {// 忘记密码有此用户
                if (null != errorMessage) {
                    sendValidCode();
                    return;
                }
            } else if (operType == OPER_TYPE_CHANGE_PHONE) {// 修改手机号码流程
                // Only these two messages are handled in change-phone mode; any other error falls
                // through to the generic toast below.
                if ((null != errorMessage)
                        && (errorMessage.equals(getString(R.string.phone_exist_old)) || errorMessage
                                .equals(getString(R.string.data_exist)))) {
                    // 该手机码已存在或手机号和邮箱号已经存在，即是自己绑定手机码
                    closeDialog();
                    // Needs UserSession.currentUser to be set; a number equal to the user's
                    // current telephone gets the phone_exist message, any other existing number
                    // gets phone_exist_old.
                    if (phone.equals(UserSession.currentUser.getTelephone())) {
                        // 绑定手机码就是自己修改的号码
                        CommonUtils.showShortToast(R.string.phone_exist);
                    } else
                        CommonUtils.showShortToast(R.string.phone_exist_old); // 修改手机号码，号码已存在
                    return;
                }

            } else if (getString(R.string.data_exist).equals(errorMessage)) {// 绑定手机和登陆用户时
                closeDialog();
                CommonUtils.showShortToast(R.string.phone_exist_old);// 号码已存在
                return;
            }
            closeDialog();
            // When obj is not a String, an Integer is turned into text by CommonUtils.getString;
            // any other type leaves errorMessage null and no toast is shown.
            if (null == errorMessage) {
                int errno = -1;
                if ((msg.obj instanceof Integer)) {
                    errno = ((Integer) msg.obj).intValue();
                    errorMessage = CommonUtils.getString(errno);
                }
            }
            if (null != errorMessage) {
                CommonUtils.showShortToast(errorMessage);
            }
        }
    }

    @Override
    protected void handleExtraMessage(Message message) {
    }

    // 处理验证码发送结果，成功时打开注册确认界面
    protected void handleSendResult(Message msg, boolean success) {
        // Both branches close the progress dialog first, so it never outlives the reply, even
        // while paused.
        if (success) {
            closeDialog();
            if (!paused) {
                openRegisterConfirm();
            }
        } else {
            closeDialog();
            if (!paused) {
                // A failure reply carries its text in obj; null shows nothing.
                String errMsg = (String) msg.obj;
                if (errMsg != null) {
                    CommonUtils.showShortToast(errMsg);
                }
            }
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        phoneEdit = (EditText) findViewById(R.id.reg_phone_edit);
        doneButton = (Button) findViewById(R.id.done_btn);
        protocolView = findViewById(R.id.register_protol);
        protocolContainer = findViewById(R.id.protocol_container);
        changePhoneTip = findViewById(R.id.change_phone_tip);
        changePhoneTop = (TextView) findViewById(R.id.change_phone_top);
        skipButton = (Button) findViewById(R.id.btn_fun_text);

    }

    @Override
    protected void setListener() {
        doneButton.setOnClickListener(this);
        protocolView.setOnClickListener(this);
        phoneEdit.addTextChangedListener(this);
        skipButton.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        // A missing extra falls back to register mode, and every value other than 2, 3 or 4 also
        // takes the final register branch.
        operType = getIntent().getIntExtra("oper_type", OPER_TYPE_REGISTER);
        if (OPER_TYPE_RESET_PASSWORD == operType) {
            // 忘记密码和修改手机号时不显示
            phoneEdit.setHint(R.string.your_phone);
            titleView.setText(R.string.forget_pwd);
            protocolContainer.setVisibility(View.GONE);
            doneButton.setText(R.string.next_step);

        } else if (OPER_TYPE_CHANGE_PHONE == operType) {
            // 替换相应的文本
            phoneEdit.setHint(R.string.tip_input_change_phone);
            titleView.setText(R.string.change_phone);
            doneButton.setText(R.string.change);

            changePhoneTop.setVisibility(View.VISIBLE);
            protocolContainer.setVisibility(View.GONE);
            String chang_phone_top = getString(R.string.chang_phone_top);
            // Fills the format placeholder in the resource string with the current user's number,
            // so currentUser must be set in this mode.
            changePhoneTop.setText(String.format(chang_phone_top, UserSession.currentUser.getTelephone()));
        } else if (OPER_TYPE_BIND_PHONE == operType) { // 这段逻辑是手机要绑定的手机号码
            boolean showSkipButton = getIntent().getBooleanExtra(SHOW_SKIP_BUTTON, false);
            // 显示跳过按钮
            phoneEdit.setHint(R.string.tip_input_bind_phone);
            titleView.setText(R.string.bind_phone);
            doneButton.setText(R.string.next_step);
            changePhoneTop.setVisibility(View.GONE);
            protocolContainer.setVisibility(View.GONE);
            // The skip button keeps its layout visibility unless the extra is true.
            if (showSkipButton) {
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setText(R.string.jump_loding);
            }
        } else {
            titleView.setText(R.string.label_register);
            localPhone = CommonUtils.getPhoneNumber(this);
            if (localPhone != null && CommonUtils.isValidInput(localPhone)) {
                // Keeps the last 11 characters: a 14-character "+86" number is cut from index 3, a
                // 13-character "86" number from index 2.
                if (localPhone.startsWith("+86") || localPhone.startsWith("86")) {
                    localPhone = localPhone.substring(localPhone.length() - 11);
                }
            }
            // Only prefilled when still non-empty and valid after stripping; localPhone itself is
            // kept either way and compared in onClick.
            if ((!TextUtils.isEmpty(localPhone)) && CommonUtils.isValidInput(localPhone)) {
                phoneEdit.setText(localPhone);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.done_btn) {
            phone = CommonUtils.getTrimmedText(phoneEdit);
            // A null result from getTrimmedText is treated as no number entered.
            if (phone == null) {// 判断是否输入手机号码
                CommonUtils.showShortToast(this, R.string.tip_input_phone);
                return;
            }
            if (!CommonUtils.isValidInput(phone)) {
                CommonUtils.showShortToast(this, R.string.tip_phone_error);
                return;
            }
            // Closes any open dialog before a new progress or confirmation dialog is shown.
            closeDialog();
            if (phone.equals(localPhone)) {
                showDialog(context.getResources().getString(R.string.tip_register_waiting));
                ServerRequests.checkUserExists(phone, EnumData.UserType.PHONE);
            } else {
                // Other numbers are shown for confirmation; only the confirm button runs the
                // network test and the server check.
                confirmDialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
                confirmDialog.setTitle(R.string.title_confirm_phone);
                confirmDialog.setContent(Html.fromHtml("<html>"
                        + "<font>"
                        + getResources().getString(R.string.label_input_phone)
                        + "</font>"
                        + "<hr>"
                        + "<font color=black>"
                        + phone
                        + "</font>"
                        + "</html>"));
                confirmDialog.show();
                confirmDialog.setCancelButton(R.string.cancel, null);
                confirmDialog.setConfirmButton(R.string.confirm, new CommonDialog.ClickCallback() {
                    @Override
                    public void onAction() {
                        if (!NetworkUtil.isNetworkAvailable(RegisterActivity.this)) {
                            CommonUtils.showToast(context, R.string.tip_network_unavailable, Toast.LENGTH_SHORT);
                        } else {
                            showDialog(getString(R.string.tip_register_waiting), 50, false);
                            ServerRequests.checkUserExists(phone, EnumData.UserType.PHONE);
                        }
                    }

                });
            }
        } else if (id == R.id.register_protol) { // 点击打开注册协议界面
            // Opens the in-app web page with the register protocol URL and title.
            Intent intent = PageIntents.createIntent("app_web");
            intent.putExtra("url", this.getString(R.string.url_register));
            intent.putExtra("title", this.getString(R.string.register_protocol_name));
            startActivity(intent);
        } else if (id == R.id.btn_fun_text) {
            // The skip button, shown only in bind mode with the extra set, closes the page without
            // binding.
            finish();
        }

    }

    @Override
    public void back(View v) {
        // Change and bind modes return to the previous screen; register and reset modes open
        // LoginActivity before closing.
        if (OPER_TYPE_CHANGE_PHONE == operType || OPER_TYPE_BIND_PHONE == operType) {
            finish();
        } else {
            startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The done button is enabled only while the trimmed text is non-empty; TextUtils.isEmpty
        // also treats null as empty.
        if (!TextUtils.isEmpty(CommonUtils.getTrimmedText(phoneEdit))) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Passes the number and the mode on so the confirmation page continues the same flow.
     */
    private void openRegisterConfirm() {
        Intent i = PageIntents.createIntent("app_reg_confirm");
        i.putExtra("mobilePhone", phone);
        i.putExtra("oper_type", operType);
        startActivity(i);
    }

    private void sendValidCode() {
        // Register mode and any unrecognised operType request the registration code; the other
        // three modes pick their own purpose.
        EnumData.ValCodeType purpose = EnumData.ValCodeType.VALCODE_REGIST;
        if (operType == OPER_TYPE_CHANGE_PHONE) {
            // 修改手机号码
            purpose = EnumData.ValCodeType.VALCODE_CHANGE_PHONE;
        } else if (operType == OPER_TYPE_BIND_PHONE) {
            // 绑定手机号码
            purpose = EnumData.ValCodeType.VALCODE_BIND_PHONE;
        } else if (operType == OPER_TYPE_RESET_PASSWORD) {
            // 忘记密码
            purpose = EnumData.ValCodeType.VALCODE_RESET_PASSWORD;
        }
        ServerRequests.sendValCode(phone, EnumData.UserType.PHONE, purpose);
    }
}
