/*
 * Receives WeChat Open SDK callbacks. On create or on a new intent, the intent goes to
 * IWXAPI.handleIntent with this activity as the handler, and the activity closes if the SDK
 * doesn't take the intent. Every incoming request closes the activity. A response is sorted by
 * error code: a failure posts a message through HandlerRegistry, and a successful auth response
 * sends its code to ServerRequests.loadWechatAccessToken. The activity finishes after each
 * response.
 */
package com.garrevan.garrevan.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ServerRequests;
import com.garrevan.garrevan.view.BaseActivity;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api is built from the configured WeChat app id with signature checking off, and
        // onNewIntent reuses the same instance.
        api = WXAPIFactory.createWXAPI(this, ThirdPartyAppConfig.wxAppId, false);
        try {
            // handleIntent passes the intent on to onReq or onResp. A false result means the SDK
            // did not take the intent, so the activity closes. An exception is only printed, and
            // the activity stays open.
            if (!api.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so that later getIntent calls return it and not the intent that
        // started the activity.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // No request type has its own case, so every request falls to default and closes the
        // activity.
        switch (req.getType()) {
            default:
                finish();
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                HandlerRegistry.sendMsg(1044, getString(R.string.tip_login_auth_denied));
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                HandlerRegistry.sendMsg(1043, getString(R.string.tip_login_auth_cancel));
                break;
            case BaseResp.ErrCode.ERR_OK:
                // An ERR_OK response that is not a SendAuth.Resp starts no request and only
                // reaches the finish below.
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp respAuth = (SendAuth.Resp) resp;
                    String code = respAuth.code;
                    ServerRequests.loadWechatAccessToken(ThirdPartyAppConfig.wxAppId, code);
                }
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            default:
                HandlerRegistry.sendMsg(1042, getString(R.string.tip_login_auth_error));
                break;
        }
        // This runs after every branch, so the activity always closes after handling a response.
        finish();
    }
}
