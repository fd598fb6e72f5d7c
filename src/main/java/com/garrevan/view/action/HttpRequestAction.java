/*
 * Sends a configured HTTP request for a device page on a background thread, then stores the
 * outcome in the inherited value field and runs the callback condition so the page can react.
 * perform resolves the URL, requestData checks connectivity and starts the thread, and request
 * builds the parameter map and picks one of two transports. For special devices that use a
 * third-party code library, makeIRJsonParam swaps the dvid/value pair for a looked-up IR command
 * that getOptCodeStr builds from the device's current mode and temperature. clear() raises a flag
 * that stops later results from being stored.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Constant.IR_KTB_AID;
import com.garrevan.base.define.Constant.IR_KTB_AID_VALUE;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.request.GenericRequest;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpExecutor;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.view.R;
import com.garrevan.view.callback.DataHolder;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.UiHelper;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.HttpProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestAction extends BaseAction implements DataHolder {
    private static final String TAG = HttpRequestAction.class.getSimpleName();

    /**
     * Run after each outcome: success, retries used up, any other failure, or no network.
     */
    private Condition callbackCondition;
    private String url;
    /**
     * Resolved through getRealValue before each attempt, so the verb can come from page variables;
     * the generic transport compares it case-insensitively.
     */
    private String method = "post";
    /**
     * Comma-separated parameter names, paired by position with the comma-separated expressions in
     * values.
     */
    private String params;
    private String values;
    /**
     * Last response from the GenericRequest transport, read back through getData; the HttpProxy
     * transport never sets it.
     */
    private JSONObject data;
    /**
     * Checked before the first attempt and before results are stored or failures handled, so a
     * cleared action leaves value unchanged.
     */
    private boolean clearFlag = false;
    /**是否需要特殊处理红外透传空调的问题**/
    private String needTransfer = "true";

    @Override
    public boolean perform(final XmlViewContainer container, final Context context, final Object... data) {
        // A new perform re-enables an action that an earlier clear() stopped.
        clearFlag = false;
        final String URL = getUrl(getRealValue(container, url, "0", "down", data));
        requestData(container, context, URL, data);
        return true;
    }

    public void setCallbackCondition(final Condition callbackCondition) {
        this.callbackCondition = callbackCondition;
    }

    /**
     * Absolute URLs pass through unchanged; anything else is treated as a path, so "/dev/list"
     * becomes ServerEnvironment.apiV2Url + "/dev/list".
     */
    public String getUrl(final String uri) {
        String _uri;
        if (uri.contains("http://") || uri.contains("https://")){
            _uri =  uri;
        }else {
            _uri =  ServerEnvironment.apiV2Url + uri;
        }
        return _uri;
    }

    private void requestData(final XmlViewContainer container, final Context context, final String url, final Object... data) {
        // Without a network no thread starts, but the condition still runs so the page can show
        // the tip stored in value.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            value = CommonUtils.getString(R.string.tip_network_unavailable);
            Logger.i(TAG, "Request data fail:" + value);
            DeviceViewHelper.runCondition(container, callbackCondition, new Object[]{});
            return;
        }

        // The HTTP calls block, so they run off the calling thread.
        new Thread() {
            @Override
            public void run() {
                if (!clearFlag) {
                    request(1);
                }
            }

            // count is the attempt number, starting at 1; retries call this again with count + 1.
            private void request(final int count) {
                String method = getRealValue(container, HttpRequestAction.this.method, "0", "down", data);
                Logger.i(TAG, url + " method: " + method);
                Map<String, Object> param = null;
                // IR parameter building is used only for special devices, and only while
                // needTransfer holds "true".
                if(UiHelper.isSpecialDevice(container.getPageInfo()) && needTransfer.equals("true")) {
                    param = makeIRJsonParam(container);
                } else{
                    param = makeJsonParam(container);
                }
                if (param == null) { // no IR code matches the command and state: nothing is sent
                    return;
                }

                // Requests to this host run synchronously through HttpExecutor; every other URL
                // goes through HttpProxy with a callback.
                if (url.contains("newapi.machtalk.net")) {
                    // Both parameter builders add the need_login marker; only this transport
                    // strips it before the map becomes the JSON body.
                    param.remove("need_login");

                    final GenericRequest req = new GenericRequest(url, method, new JSONObject(param).toString());
                    HttpExecutor.execute(req);

                    if (!clearFlag) {
                        // The response is kept even when the request fails, so getData reflects
                        // the last reply.
                        HttpRequestAction.this.data = req.getData();
                        if (req.isSucceeded()) {
                            value = "1";
                            Logger.i(TAG, "Request data ok");
                            DeviceViewHelper.runCondition(container, callbackCondition, new Object[]{});

                        } else if (req.isOffline()) {
                            // Only an offline result is retried. Attempts 1 and 2 recurse and
                            // attempt 3 gives up, so there are at most three tries before the
                            // unreachable tip is stored.
                            Logger.w(TAG, "Request data error, try again:" + count);
                            if (count + 1 <= 3) {
                                request(count + 1);

                            } else {
                                value = CommonUtils.getString(R.string.tip_server_unconnect);
                                Logger.i(TAG, "Request data fail:" + value);
                                DeviceViewHelper.runCondition(container, callbackCondition, new Object[]{});
                            }

                        } else {
                            value = req.getMessage();
                            Logger.i(TAG, "Request data fail:" + value);
                            DeviceViewHelper.runCondition(container, callbackCondition, new Object[]{});
                        }
                    }

                } else {
                    // Results come back through this callback; onSuccess sets value to "1" without
                    // checking clearFlag.
                    HttpCallback<Custom> callback = new HttpCallback<Custom>() {
                        @Override
                        public void onSuccess(Custom result) {
                            Logger.i(TAG, "Request data ok");
                            value = "1";
                            DeviceViewHelper.runCondition(container, callbackCondition, new Object[]{});
                        }

                        @Override
                        public void onFailed(String responseMsg) {
                            if (!clearFlag) {
                                // Only this exact timeout body (code -3003) is retried, again
                                // capped at three attempts in total.
                                if ("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}".equals(responseMsg)) {
                                    Logger.w(TAG, "Request data error, try again:" + count);
                                    if (count + 1 <= 3) {
                                        request(count + 1);
                                    } else {
                                        value = CommonUtils.getString(R.string.tip_server_unconnect);
                                        Logger.i(TAG, "Request data fail:" + value);
                                        DeviceViewHelper.runCondition(container, callbackCondition, new Object[]{});
                                    }
                                } else {
                                    // Other failures show the server's msg field when the body is
                                    // JSON and has one; otherwise the generic unreachable tip is
                                    // used.
                                    try {
                                        JSONObject jo = new JSONObject(responseMsg);
                                        if (jo.has("msg")) {
                                            value = jo.getString("msg");
                                        } else {
                                            value = AppGlobals.appContext.getString(R.string.tip_server_unconnect);
                                        }
                                    } catch (JSONException e) {
                                        Logger.w(TAG, "");
                                        value = AppGlobals.appContext.getString(R.string.tip_server_unconnect);
                                    }
                                    Logger.i(TAG, "Request data fail:" + value);
                                    DeviceViewHelper.runCondition(container, callbackCondition, new Object[]{});
                                }
                            }
                        }
                    };
                    // A verb other than these four sends nothing, so the callback and the
                    // condition never run.
                    if ("POST".equalsIgnoreCase(method)) {
                        HttpProxy.instance().post(url, param, callback);
                    } else if ("DELETE".equalsIgnoreCase(method)) {
                        HttpProxy.instance().delete(url, param, callback);
                    } else if ("PUT".equalsIgnoreCase(method)) {
                        HttpProxy.instance().put(url, param, callback);
                    } else if ("GET".equalsIgnoreCase(method)) {
                        HttpProxy.instance().get(url, param, callback);
                    }
                }
            }
        }.start();
    }

    /**
     * Builds the request map from params and values. Every map ends with a need_login entry, even
     * when params or values is null.
     */
    private Map<String, Object> makeJsonParam(final XmlViewContainer container, final Object... data) {
        Map<String, Object> json = new HashMap<String, Object>();
        if (params != null && values != null) {
            final String _values = getRealValue(container, values, "0", "down", data);
            final String[] _params = params.split(",");

            // A value containing '#' is written with # and $ standing in for braces. It is
            // rebuilt, for example #"k":1$ becomes {"k":1}, and stored whole under the first name,
            // as a JSON object or array when it parses and as text otherwise.
            if(_values.contains("#")){
                String  value = _values;
                value = value.replace("#","{");
                value = value.replace("$","}");
                Object object = isJson(value);
                if(object == null){
                    json.put(_params[0], value);
                }else{
                    json.put(_params[0], object);
                }

            }else{
                // Pairs names and values by position: params "a,b,c" with values "1,2" gives
                // {a:"1", b:"2", c:""}.
                final String[] __values = _values.split(",");
                // If there are more values than names, no pair is added and only need_login is
                // sent.
                if (_params.length >= __values.length) {
                    for (int i = 0; i < __values.length; i++) {
                        json.put(_params[i], __values[i]);

                    }
                    // Only the first unpaired name gets an empty string; any names after it are
                    // left out.
                    if (_params.length > __values.length) {
                        json.put(_params[__values.length], "");
                    }
                }
            }

        }
        json.put("need_login", "");
        return json;
    }

    /**
     * 针对特殊品类进行是否需要转义编码的判断
     */
    private Map<String, Object> makeIRJsonParam(final XmlViewContainer container, final Object... data) {

        // json stays null until the end, so an early return of it tells request to send nothing.
        Map<String, Object> json = null;
        Map<String, Object> _json = new HashMap<String, Object>();

        if (params != null && values != null) {
            final String _values = getRealValue(container, values, "0", "down", data);
            final String[] _params = params.split(",");
            final String[] __values = _values.split(",");
            if (_params.length >= __values.length) {

                boolean needDealValue = false;
                // When the device uses a third-party code library, the dvid and value entries are
                // held back instead of being sent as they are.
                needDealValue = needConvertCode(container.getPageInfo());

                String dvid = null;
                String value = null;

                for (int i = 0; i < __values.length; i++) {
                    // If only one of dvid or value is present, that one is dropped from the map,
                    // because re-encoding needs both.
                    if(needDealValue && ("dvid".equals(_params[i]) || "value".equals(_params[i]))){
                        if("dvid".equals(_params[i])){
                            dvid = __values[i];
                        }else if("value".equals(_params[i])){
                            value = __values[i];
                        }
                    }else{
                        _json.put(_params[i], __values[i]);
                    }
                }

                /**只有进行重新编码，需要将dvid和value的字段添加进去**/
                if(dvid != null && value != null){
                    // Turns the held dvid/value into a complete IR command JSON for the current
                    // device state.
                    String optCodeStr = getOptCodeStr(container.getPageInfo(),dvid,value);
                    // No matching code means no request at all, rather than sending the raw
                    // command.
                    if(optCodeStr == null){
                        return json;
                    }
                    // The original attribute is replaced by the send-third-party-code attribute,
                    // and the command JSON, with its quotes escaped, becomes the value.
                    _json.put("dvid", Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid());
                    _json.put("value", CommonUtils.escapeQuotes(optCodeStr));
                }

                if (_params.length > __values.length) {
                    _json.put(_params[__values.length], "");
                }
            }
        }
        _json.put("need_login", "");
        json = _json;
        return json;
    }

    /**
     * Only the first character decides the type: "[" tries JSONArray and "{" tries JSONObject. A
     * parse failure or any other start returns null, so the caller stores the text.
     */
    private Object isJson(String value){

        Object  object = null;
        if(value != null){
            if (value.indexOf("[") == 0){
                try {
                    object = new JSONArray(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(value.indexOf("{") == 0){
                try {
                    object = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return object;
    }

    @Override
    public String getValue() {
        // Callers read "0" before any outcome, "1" after success, or the stored tip or message
        // after a failure.
        return value == null ? "0" : value;
    }

    @Override
    public JSONObject getData() {
        JSONObject inner;
        // Unwraps a non-empty "data" object from the response. If it is missing or empty, the
        // whole response is returned, which may be null.
        if (data != null && data.has("data")) {
            inner = data.optJSONObject("data");
            if (inner != null && inner.length() > 0) {
                return inner;
            }
        }
        return data;
    }

    @Override
    public void removeData() {

    }

    @Override
    public void clear() {
        // Only raises the flag; a request already in flight still finishes.
        clearFlag = true;
    }


    /**
     * 判断当前是否使用第三方码库
     */
    private boolean needConvertCode(BaseDevice baseDevice){
        // True only for a special device whose status object shows no self code set (the NONE
        // value) and a third-party code id other than its NONE value.
        boolean result = false;
        if(UiHelper.isSpecialDevice(baseDevice)){
            JSONObject jsonObject = baseDevice.getStatus();
            if(jsonObject != null){
                JSONObject jo = jsonObject.optJSONObject("");
                if(jo != null){
                    String currentSelf = jo.optString(IR_KTB_AID.CURRENT_SELF_ID.getAid(),"");
                    if(currentSelf.equals(IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue()) ){
                        String currentTh = jo.optString(IR_KTB_AID.CURRENT_THIRD_ID.getAid(),"");
                        if( !currentTh.equals(IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue() )){
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取指令
     */
    private String getOptCodeStr(BaseDevice baseDevice,String aid,String value){
        String optCodeStr = null;
        String codeJson = null;
        // The do/while(false) serves as a block that break can leave; each break returns codeJson
        // as null.
        do{
            if(baseDevice == null || aid == null || value == null){
                break;
            }
            JSONObject irJson = IRDeviceGlobal.getIrCodeJson(baseDevice);
            if(irJson == null){
                break;
            }
            JSONObject rc_command = irJson.optJSONObject("rc_command");
            JSONObject status = baseDevice.getStatus();
            JSONObject jo;
            String currentTemp;
            String currentMode;
            // The current temperature and mode come from the device status. Both must be
            // non-empty, even for commands that use neither.
            if(status != null && (jo = status.optJSONObject("")) != null){
                currentTemp = jo.optString(IR_KTB_AID.CURRENT_TEMP.getAid(), "");
                currentMode = jo.optString(IR_KTB_AID.MODE.getAid(), "");
            }else{
                currentMode = null;
                currentTemp = null;
            }
            Logger.i(TAG, "getOptCodeStr currentTemp,currentMode:"+currentTemp+","+currentMode);
            if(TextUtils.isEmpty(currentTemp))break;
            if(TextUtils.isEmpty(currentMode))break;
            // Switching on picks the key for the current mode; only cold and hot append the
            // temperature, so cold at "26" gives the cold key + "26". Switching off uses the off
            // key, and any other switch value gives no code.
            if(aid.equals( IR_KTB_AID.SWITCH.getAid())){
                if(value.equals(IR_KTB_AID_VALUE.SWITCH_ON.getValue())){
                    if(currentMode.equals(IR_KTB_AID_VALUE.MODE_COLD.getValue())){
                        optCodeStr = IR_YAOKAN_KEY_VERSION_1.AR.getKey()+currentTemp;
                    }else if(currentMode.equals(IR_KTB_AID_VALUE.MODE_HOT.getValue())){
                        optCodeStr = IR_YAOKAN_KEY_VERSION_1.AH.getKey()+currentTemp;
                    }else if(currentMode.equals(IR_KTB_AID_VALUE.MODE_AUTO.getValue())){
                        optCodeStr = IR_YAOKAN_KEY_VERSION_1.AA.getKey();
                    }else if(currentMode.equals(IR_KTB_AID_VALUE.MODE_BLAST.getValue())){
                        optCodeStr = IR_YAOKAN_KEY_VERSION_1.AW.getKey();
                    }else if(currentMode.equals(IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())){
                        optCodeStr = IR_YAOKAN_KEY_VERSION_1.AD.getKey();
                    }else{
                        Logger.w(TAG, "getOptCodeStr 模式暂不支持 aid,value:"+aid+","+value);
                    }

                } else if(value.equals(IR_KTB_AID_VALUE.SWITCH_OFF.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.OFF.getKey();
                }
             }else if(aid.equals(IR_KTB_AID.MODE.getAid())){
                // 自动、送风、除湿模式不带温度
                boolean appendTemp = true;
                // A mode change picks the key for the new mode and appends the current temperature
                // only for cold and hot.
                if(value.equals(IR_KTB_AID_VALUE.MODE_COLD.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.AR.getKey();
                }else if(value.equals(IR_KTB_AID_VALUE.MODE_HOT.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.AH.getKey();
                }else if(value.equals(IR_KTB_AID_VALUE.MODE_AUTO.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.AA.getKey();
                    appendTemp = false;
                }else if(value.equals(IR_KTB_AID_VALUE.MODE_BLAST.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.AW.getKey();
                    appendTemp = false;
                }else if(value.equals(IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.AD.getKey();
                    appendTemp = false;
                }else{
                    Logger.w(TAG, "getOptCodeStr 模式暂不支持 aid,value:"+aid+","+value);
                    appendTemp = false;
                }

                if(optCodeStr != null && appendTemp){
                    optCodeStr = optCodeStr+currentTemp;
                }
            }else if(aid.equals(IR_KTB_AID.CURRENT_TEMP.getAid())){
                // A temperature change keeps the current mode's key and appends the new value: hot
                // mode with value "24" gives the hot key + "24". Other modes give no code.
                if(currentMode.equals(IR_KTB_AID_VALUE.MODE_COLD.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.AR.getKey();
                }else if(currentMode.equals(IR_KTB_AID_VALUE.MODE_HOT.getValue())){
                    optCodeStr = IR_YAOKAN_KEY_VERSION_1.AH.getKey();
                }else{
                    Logger.w(TAG, "getOptCodeStr 模式暂不支持 aid,value:"+aid+","+value);
                }

                if(optCodeStr != null){
                    optCodeStr = optCodeStr+value;
                }
            }

            if(optCodeStr == null || rc_command ==null)break;

            // The built key must exist in the device's rc_command library; otherwise no command is
            // sent.
            JSONObject tempJson = rc_command.optJSONObject(optCodeStr);

            if(tempJson == null)break;

            // The payload carries zip and version (each defaulting to 1), an rc_command holding
            // only the selected entry, and a nested object recording the original aid and value.
            try {
                JSONObject json = new JSONObject();
                json.put("zip", irJson.optInt("zip",1));
                json.put("version", irJson.optInt("",1));
                JSONObject json2 = new JSONObject();
                json2.put(optCodeStr, tempJson);
                json.put("rc_command", json2);
                JSONObject json3 = new JSONObject();
                json3.put(aid, value);
                json.put("", json3);
                codeJson = json.toString();
            } catch (JSONException e) {
                Logger.w(TAG, "JSONException:"+e.getMessage());
            }

        }while(false);

        return codeJson;
    }

}
