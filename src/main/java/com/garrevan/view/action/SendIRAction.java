/*
 * Sends an infrared operation code looked up on the device when the page status says so, and
 * otherwise hands the send to the parent action. perform reads the status object under "as" to
 * choose the route. getOptCodeStr turns one attribute id and value into a key, looks that key up
 * in the device's rc_command table, and wraps the matching entry in a small JSON object. perform
 * then passes that object to ViewGlobal.viewStore.runWithArrays.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Logger;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ExpressionUtils;
import com.garrevan.view.util.ViewGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class SendIRAction extends SendAction {
	private static final String TAG = SendIRAction.class.getSimpleName();
	/**
	 * Hides the parent's value field, so perform copies it into super.value before delegating to
	 * the parent send.
	 */
	private String value;
	private Condition condition = null;
	
	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args) {
		boolean performRet = false;
		BaseDevice info = container.getPageInfo();
		if(info != null){
			// The direct code path needs cmd "opt" and a non-empty dvid and value; anything else
			// goes straight to the parent send below.
			if(!TextUtils.isEmpty(this.cmd) && "opt".equals(this.cmd) && !TextUtils.isEmpty(this.dvid) && !TextUtils.isEmpty(this.value)){
				if(this.cmd.equals("opt")){
					// Stays true, which means the parent send is used, unless CURRENT_SELF_ID
					// equals its NONE value and CURRENT_THIRD_ID does not; a missing status or
					// "as" object keeps it true.
					boolean isModeAdd = true;
					JSONObject jsonStatus = info.getStatus();
					if(jsonStatus != null){
						JSONObject jObj_as = jsonStatus.optJSONObject("as");
						if(jObj_as != null){
							if(jObj_as.optString(Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid(), "").equals(Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue())
								&& !jObj_as.optString(Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(), "").equals(Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue())){
								isModeAdd = false;
							}
						}
					}
					if(!isModeAdd && !info.isPending()){
						// Only the first comma-separated dvid and value are used: dvid "a,b" with
						// value "1,2" sends only for "a", using "1" after it is evaluated with the
						// inherited decimal and round.
						String[] sDvid = this.dvid.split(",");
						String value = ExpressionUtils.evaluateExpression(container, this.value.split(",")[0], Integer.parseInt(this.decimal), this.round);
						String sOpt = getOptCodeStr(info, sDvid[0], value);
						// Returns true even when no code was found, so the parent send is not
						// tried in that case.
						if(sOpt != null){
							String[] aid = {Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid()};
							String[] value_params = {CommonUtils.escapeQuotes(sOpt)};
							ViewGlobal.viewStore.runWithArrays(info.getDeviceId(), aid, value_params);
						}
						return true;
					}
				}
			}
			super.value = this.value;
			performRet = super.perform(container, context, args);
		}
		return performRet;
	}
	
	@Override
	public String getValue() {
		return this.value;
	}
	
	@Override
	public void setCondition(Condition condition) {
		this.condition = condition;
	}
	
	/**
	 * Returns null unless device info, a non-empty current temperature and mode, a known aid/value
	 * pair and a matching rc_command entry all exist. For SWITCH on, the key follows the current
	 * mode; for MODE, it follows the requested mode; for CURRENT_TEMP, it follows the current mode
	 * with the new value appended. Any other aid leaves the key null.
	 */
	private String getOptCodeStr(BaseDevice info, String aid, String value){
		String sOpt = null;
		boolean bUseCurrentTemp = false;
		if(info != null && aid != null && value != null){
			//查找当前使用的遥控器码
			String sRcCommand = "rc_command";
			JSONObject jo = IRDeviceGlobal.getDeviceInfo(info);
			if(jo == null){
				return sOpt;
			}
			JSONObject joRcCommand = jo.optJSONObject(sRcCommand);
			
			//获取当前状态
			String currentTemp = null;
			String currentMode = null;
			JSONObject jsonStatus = info.getStatus();
			if(jsonStatus != null){
				JSONObject jObj_as = jsonStatus.optJSONObject("as");
				if(jObj_as != null){
					currentTemp = jObj_as.optString(Constant.IR_KTB_AID.CURRENT_TEMP.getAid(), "");
					currentMode = jObj_as.optString(Constant.IR_KTB_AID.MODE.getAid(), "");
				}
			}
			Logger.i(TAG, "getOptCodeStr currentTemp,currentMode:" + currentTemp + "," + currentMode);
			
			if(currentTemp != null && !TextUtils.isEmpty(currentTemp) && currentMode != null && !TextUtils.isEmpty(currentMode)){
				//设置空调
				String sKey = null;
				if(aid.equals(Constant.IR_KTB_AID.SWITCH.getAid())){
					// Only the AR and AH keys take a temperature suffix: current temperature "26"
					// in cold mode gives the AR key followed by "26". A switch value that is
					// neither on nor off leaves the key null.
					if(value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_ON.getValue())){
						if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())){
							sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey() + currentTemp;
						}else if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())){
							sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey() + currentTemp;
						}else if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO.getValue())){
							sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA.getKey();
						}else if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST.getValue())){
							sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW.getKey();
						}else if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())){
							sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD.getKey();
						}else{
							Logger.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," +value);
						}
					}else if(value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_OFF.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.OFF.getKey();
					}
				}else if(aid.equals(Constant.IR_KTB_AID.MODE.getAid())){
					if(value.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey();
						// Cold and hot reuse the current temperature, which is appended after the
						// branch; the other modes use the bare key.
						bUseCurrentTemp = true;
					}else if(value.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey();
						bUseCurrentTemp = true;
					}else if(value.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA.getKey();
					}else if(value.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW.getKey();
					}else if(value.equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD.getKey();
					}else{
						Logger.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," +value);
					}
					if(sKey != null && bUseCurrentTemp){
						sKey += currentTemp;
					}
				}else if(aid.equals(Constant.IR_KTB_AID.CURRENT_TEMP.getAid())){
					// Temperature changes are mapped only in cold and hot modes, and the new value
					// is appended rather than the current one.
					if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey();
					}else if(currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())){
						sKey = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey();
					}else{
						Logger.e(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," +value);
					}
					if(sKey != null){
						sKey += value;
					}
				}
				if(sKey != null){
					if(joRcCommand != null){
						JSONObject joKey = joRcCommand.optJSONObject(sKey);
						if(joKey != null){
							try {
								JSONObject jObjOpt = new JSONObject();
								// The result holds zip and version copied from the device info,
								// each defaulting to 1, plus an rc_command object with only the
								// chosen key and its entry.
								jObjOpt.put("zip", jo.optInt("zip", 1));
								jObjOpt.put("version", jo.optInt("v", 1));
								JSONObject jObjRcCommand = new JSONObject();
								jObjRcCommand.put(sKey, joKey);
								jObjOpt.put("rc_command", jObjRcCommand);
								sOpt = jObjOpt.toString();
							} catch (JSONException e) {
								Logger.e(TAG, "JSONException:" + e.getMessage());
							}
						}
					}
				}
			}
		}
		return sOpt;
	}
}
