/*
 * Signs in to the store with the current login. buildSignedParams produces the POST form fields,
 * and parseResponse stores the returned session id as AppGlobals.authToken. The login name is
 * RSA-encrypted with an embedded public key, Base64 encoded and wrapped in a JSON content field.
 * All fields are then signed with a double digest.
 */
package com.garrevan.base.request;

import com.garrevan.base.define.ServerEnvironment;
import android.text.TextUtils;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.RsaUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责商城第三方登录接口
 */
public class StoreRpcRequest extends ApiRequest {

    public static final String TAG5 = StoreRpcRequest.class.getSimpleName();

    public StoreRpcRequest () {
        method = "POST";
        path = ServerEnvironment.storeUrl;
        shouldParse = false;
    }
    
    @Override
    public String getFullUrl() {
        return path;
    }
    
    /**
     * Returns null when AppGlobals has no password; otherwise returns a map of seven fields plus
     * sign.
     */
    public Map<String,String> buildSignedParams() {
    	/* must be logged in before accessing the store */
    	if (!AppGlobals.hasPassword()) {
    		Logger.error(TAG5, "\u5c1a\u672a\u767b\u9646\u6210\u529f\uff0c\u4e0d\u80fd\u8bbf\u95ee\u5546\u57ce.");
    		return null;
    	}
    	
        Map<String, String> params = null;
        String loginName = AppGlobals.loginUser.getLoginName();
        // getBytes uses the platform default charset, so a non-ASCII name is encoded according to
        // it.
        byte[] loginNameBytes = loginName.getBytes();
        
        JSONObject secretKey = new JSONObject();
        try {
        	/* login name encrypted with the store's RSA public key, then Base64 encoded */
        	String decodeKey="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCQ4wcXkmYztAEYMvGWGyEt/gesvD1neA8miHQD+nZG/E/meCW5uJUZ4S2O2gmbYVSrfxkTRaWe+YvvB7jUXR2wup+UZ5llnwbGg8iyLVYo0orA2JN8JeDNF7iEif+zMXws1v96WBmiv4BHLNBtKuBRlsxaK20Q9uv4qy4s4JziCQIDAQAB";
			byte[] encodedData = RsaUtil.encryptByPublicKey(loginNameBytes, decodeKey);
			String secretKeyStr = FileUtil.encodeBase64(encodedData);
        	secretKey.put("secretKey", secretKeyStr);
        } catch (Exception e) {
        	Logger.error(TAG5, "\u7b2c\u4e09\u65b9\u7cfb\u7edf\u767b\u5f55,\u751f\u6210secretKey\u65f6\u51fa\u9519\uff1a" + e.getMessage());
        	e.printStackTrace();
        }

        String method = "member.autologin";
        String type = "json";
        String ver = "1";
        String flag = "G+";
        String charset = "utf-8";
        // Seconds since the epoch, for example 1700000000123 ms becomes 1700000000.
        long timestamp = System.currentTimeMillis() / 1000;

        params = new HashMap<String, String>();

        params.put("flag", flag);
        params.put("content", secretKey.toString());
        params.put("charset", charset);
        params.put("method", method);
        params.put("timestamp", "" + timestamp);
        params.put("type", type);
        params.put("ver", ver);
        
        /* sign string: keys and values concatenated in alphabetical key order */
        StringBuilder signStr = new StringBuilder();
        // The pairs follow alphabetical key order and reuse the same values as params. Changing a
        // param without changing this string breaks the match between sign and the fields sent.
        signStr.append("charset").append(charset);
        signStr.append("content").append(secretKey.toString());
        signStr.append("flag").append(flag);
        signStr.append("method").append(method);
        signStr.append("timestamp").append(timestamp);
        signStr.append("type").append(type);
        signStr.append("ver").append(ver);

        String sign = computeSign("STORE_SIGN_SECRET_PLACEHOLDER", signStr.toString());
        params.put("sign", sign);
        return params;
    }

    @Override
    public boolean parseResponse(String responseString) throws JSONException {
        if (TextUtils.isEmpty(responseString)) {
            return false;
        }

        JSONObject result = new JSONObject(responseString);
        // Success needs response.success == 1 and a session_id; then authToken is replaced and
        // message id 9022 is posted. Anything else, including a missing response object, returns
        // false with no callback.
        if (result.has("response")) {
            JSONObject response = result.getJSONObject("response");
            if (response.has("success") && response.getInt("success") == 1 && response.has("session_id")) {
                AppGlobals.authToken = response.getString("session_id");
                HandlerRegistry.sendMsg(9022);
                return true;
            }
        }
        return false;
    }

    /**
     * Hex-digests msg, upper-cases it, appends key, digests again and upper-cases the result. The
     * default Locale only touches the hex letters a–f here.
     */
    private String computeSign(String key, String msg) {
        // sign = MD5(MD5(msg).toUpperCase() + key).toUpperCase()
        String encryptStr = CommonUtils.digestHex(msg, 32);
        String sign = CommonUtils.digestHex(encryptStr.toUpperCase(Locale.getDefault()) + key, 32);
        return sign.toUpperCase(Locale.getDefault());
    }
}
