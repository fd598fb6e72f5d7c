/*
 * Login screen with two routes: an account and password form, and a WX authorization request. Both
 * end in LoginHelper.login, and the outcome comes back as a message to dispatchMessage: one code
 * closes the screen, several failure codes clear the service token and show the reason, and one
 * code carries WX token data that is turned into a login user. The loggingIn flag marks a request
 * in flight so the Enter key does not start another. Text watching keeps the login button enabled
 * only while both fields hold non-blank text, and a keyboard-state callback toggles the top view
 * and status bar font.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.errorcodes.ErrorCodeManager;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.LinearLayoutView;
import com.garrevan.garrevan.adapter.LoginHelper;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.helper.ActivityImmersionHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.bean.export.WXAccessTokenInfo;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.export.Constant;

public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnKeyListener,
        LinearLayoutView.KeyBordStateListener {

    protected EditText accountEdit;

    protected EditText passwordEdit;

    protected View loginButton;

    protected View registerButton;

    protected TextView findPwdText;

    protected boolean loggingIn = false;

    private String account;

    private String password;

    private LinearLayoutView loginLayout;

    private View topView;

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case 1007:
            handleLoginResult(msg, true);
            break;
        case 1008:
        case 1009:
        case 1010:
            // The service token is blanked on these failures only when AppSession.service exists,
            // so a failed login leaves no token behind.
            if (AppSession.service != null) {
                AppSession.service.setToken("");
            }
            handleLoginResult(msg, false);
            break;
        case 1041:
            // Any other object under this code is ignored, so no login starts.
            if (msg.obj instanceof WXAccessTokenInfo) {
                WXAccessTokenInfo info = (WXAccessTokenInfo) msg.obj;
                // The WX open id serves as the account and a digest of the access token as the
                // password, with the user type set so the login is treated as WX login.
                String password = CommonUtils.digestHex(info.getAccessToken(), 32);
                User user = new User(info.getOpenid(), password);
                user.setType(Constant.USER_LOGIN_TYPE.WEIXIN);
                LoginHelper.login(LoginActivity.this, 10001, user);
            }
            break;
        case 1042:
        case 1043:
        case 1044:
            handleLoginResult(msg, false);
            break;
        }
    }

    /**
     * On failure msg.obj must be a String or null, since it is cast directly; loggingIn is reset
     * so Enter can trigger a new attempt.
     */
    protected void handleLoginResult(Message msg, boolean success) {
        if (success) {
            closeDialog();
            finish();
            return;
        }
        loggingIn = false;
        closeDialog();
        String reason = (String) msg.obj;
        if (reason != null) {
            CommonUtils.showShortToast(reason);
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_login);
        ActivityImmersionHelper.init(this);
    }

    @Override
    protected void findViewById() {
        accountEdit = (EditText) findViewById(R.id.login_name_edit);
        passwordEdit = (EditText) findViewById(R.id.login_pwd_edit);
        loginButton = findViewById(R.id.login_btn);
        findPwdText = (TextView) findViewById(R.id.find_pwd_txt);
        registerButton = findViewById(R.id.register_btn);
        loginLayout = (LinearLayoutView) findViewById(R.id.login_layout);
        topView = findViewById(R.id.top);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 如果用户名为空并且当前登录用户类型登录方式为普通登录且存在登录名，则回填登录名（用户上次登录的用户名），密码框获取焦点
        if (TextUtils.isEmpty(accountEdit.getText().toString()) && UserSession.currentUser.getType() == Constant.USER_LOGIN_TYPE.NORMAL
                && UserSession.currentUser.getLoginName() != null) {
            accountEdit.setText(UserSession.currentUser.getLoginName());
            CommonUtils.moveCursorToEnd(accountEdit);
            passwordEdit.setFocusable(true);
        }
    }

    @Override
    protected void setListener() {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        findPwdText.setOnClickListener(this);
        accountEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setOnKeyListener(this);
        loginLayout.setKeyBordStateListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        CommonUtils.moveCursorToEnd(accountEdit);
        CommonUtils.moveCursorToEnd(passwordEdit);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_btn) {
            doLogin();
        } else if (id == R.id.find_pwd_txt) {
            // Password recovery reuses the register page with the reset-password operation type,
            // and this screen is closed.
            Intent intent = PageIntents.createIntent("app_register");
            intent.putExtra("oper_type", RegisterActivity.OPER_TYPE_RESET_PASSWORD);
            startActivity(intent);
            finish();
        } else if (id == R.id.register_btn) {
            goRegister();
        }
    }

    protected void doLogin() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            CommonUtils.showShortToast(R.string.tip_network_unavailable);
        } else {
            // These file checks do not block login; they only log and set the locale or product id
            // before the request goes out.
            if (!ImageFileHelper.hasFileInDir("", ErrorCodeManager.errorCodesFileName)) {
                Logger.d(TAG, "Error file doesn't exist, need download.");
                ErrorCodeManager.getInstance().setLocale(ThirdPartyAppConfig.appCode);
            }

            if (!ImageFileHelper.hasFileInDir("", ThirdPartyAppConfig.appName + ".zip")) {
                Logger.d(TAG, "Product file doesn't exist, need download.");
                ProductCatalog.getInstance().setProductId(ThirdPartyAppConfig.appName);
            }
            // Set before the request so onKey ignores Enter until handleLoginResult clears it.
            loggingIn = true;
            accountEdit.setError(null);
            passwordEdit.setError(null);

            account = accountEdit.getText().toString();
            password = passwordEdit.getText().toString();
            // The typed password reaches User only as CommonUtils.digestHex(password, 32).
            User user = new User(account, CommonUtils.digestHex(password, 32));
            LoginHelper.login(this, 10001, user);
        }
    }

    private void goRegister() {
        startActivity(PageIntents.createIntent("app_register"));
        finish();

    }

    /**
     * Stops with a toast when the WX app is missing; otherwise it sends an authorization request
     * and returns, and the login continues only if a message with WXAccessTokenInfo later reaches
     * dispatchMessage.
     */
    public void wxLogin(View v) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, ThirdPartyAppConfig.wxAppId);
        if (!api.isWXAppInstalled()) {
            CommonUtils.showShortToast(R.string.share_noinstall_weixin);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "garrevan_wx_login";
        api.sendReq(req);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters password input as it is typed; the setText call runs this method again with the
        // filtered text, which then matches, so it does not loop.
        if (passwordEdit.hasFocus() && !TextUtils.isEmpty(s.toString())) {
            String resultText = CommonUtils.filterInput(s.toString(), 1);
            if (!s.toString().equals(resultText)) {
                passwordEdit.setText(resultText);
                passwordEdit.setSelection(resultText.length());
            }

        }

        // Trimmed text is checked, so an account of only spaces keeps the button disabled.
        if (TextUtils.isEmpty(CommonUtils.getTrimmedText(accountEdit)) || TextUtils.isEmpty(CommonUtils.getTrimmedText(passwordEdit))) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // onKey fires for both key down and key up of Enter, and the loggingIn flag set by the
        // first doLogin keeps the second from sending another request.
        if (keyCode == KeyEvent.KEYCODE_ENTER && (!loggingIn) && !TextUtils.isEmpty(CommonUtils.getTrimmedText(accountEdit))
                && !TextUtils.isEmpty(CommonUtils.getTrimmedText(passwordEdit))) {
            doLogin();
        }
        // Returning false leaves the key event to the EditText's own handling.
        return false;
    }

    @Override
    public void stateChange(int state) {
        // State 0 shows the top view with light status bar text and state 1 hides it with dark
        // text; other values change nothing.
        switch (state) {
        case 0:
            topView.setVisibility(View.VISIBLE);
            mImmersionBar.statusBarDarkFont(false).init();
            break;
        case 1:
            topView.setVisibility(View.GONE);
            mImmersionBar.statusBarDarkFont(true).init();
            break;
        }

    }

    @Override
    protected void initImmersionBar() {
        // stateChange reuses this mImmersionBar, so this must have run before any keyboard state
        // change arrives.
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    @Override
    public void back(View v) {
        Logger.d("LoginActivity", "back");
        // RESULT_CANCELED tells a caller that started this screen for a result that no login
        // happened.
        setResult(RESULT_CANCELED);
        finish();
    }
}
