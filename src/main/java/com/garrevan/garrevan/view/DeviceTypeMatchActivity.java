/*
 * Shows the infrared code matches stored for one device, marks the code the device currently uses,
 * and lets the user switch codes or open the smart-match and code-list screens. processLogic runs
 * first: it reads the device id from the intent, loads the cached result list and takes the
 * current code id from the device status. A row tap sends the new code id to the device and sets
 * pendingModify. The switch is committed or rolled back only when handleDeviceStatus later
 * receives a match-status report. dispatchMessage routes incoming messages; several of them close
 * the screen.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.CommonDialog.ClickCallback;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.EngineFactory;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.util.UiHelper;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.MatchedResultDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备型号匹配Activity
 */
public class DeviceTypeMatchActivity extends BaseActivity implements View.OnClickListener {
	
	private View descriptionLayout, matchResultLayout, bottomLayout;
	private TextView deviceNameText, selectOtherText;
	private ListView resultList;
	private Button notMatchButton;
	private ResultAdapter resultAdapter;
	private List<MatchedResultDeviceInfo> matchResults;
	/**
	 * Index of the chosen row in matchResults; -1 means the device's current code was not found,
	 * and the list is then kept hidden.
	 */
	private int selectedIndex = -1;
	private String launchFrom, selectedCodeId, deviceId;
	private BaseDevice device;
	private String language;
	/**
	 * Set when a code change has been sent and no answer has arrived yet; cleared when match
	 * status "3" or "4" comes back.
	 */
	private boolean pendingModify = false;
	
	/**
	 * Attached only after resultAdapter has been built in processLogic, so the adapter is non-null
	 * whenever this runs.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// The checks run in order (network, server link, device online) and only the first
			// failure is shown.
			if (!NetworkUtil.isNetworkAvailable(DeviceTypeMatchActivity.this)) {
				CommonUtils.showShortToast(R.string.tip_network_unavailable);
				return;
			}

			if (!MachtalkSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToast(R.string.tip_server_unconnect);
				return;
			}

			if (!device.isLanOnline() && !device.isOnline()) {
				CommonUtils.showShortToast(R.string.tip_device_offline);
				return;
			}
			
			// Nothing is sent until the user confirms in this dialog.
			dialog = EngineFactory.createEngine(DeviceTypeMatchActivity.this, EngineFactory.TYPE_EDIT);
			dialog.hideTitle();
			dialog.setContent(getString(R.string.dialog_change_result_content));
			dialog.setConfirmButton(null, new ClickCallback() {
				@Override
				public void onAction() {					
					// The adapter's position still holds the last confirmed code, because a
					// pending request does not move the tick.
					if(resultAdapter.getSelectedPosition() == position){
						CommonUtils.showShortToast(R.string.tip_result_no_change);
					}else{
						selectedIndex = position;
						MatchedResultDeviceInfo matchedResult = resultAdapter.getResult(selectedIndex);
						// If the row has no result, selectedCodeId keeps its earlier value and
						// that value is the one sent.
						if (matchedResult != null) {
							selectedCodeId = matchedResult.getCodeId();
						}
						// The tick in the list stays where it is until handleDeviceStatus sees the
						// answer; only selectedIndex moves now.
						pendingModify = true;
						//通知红外数据中转
						IRDeviceGlobal.currentCodeId=selectedCodeId;
						// The global code id has already been set before the device answers, and
						// it is not reset on refusal here.
						MachtalkSDK.getMessageManager().operateDevice(DeviceTypeMatchActivity.this.deviceId, Constant.IR_KTB_AID.CODEID_REPORT.getAid(), selectedCodeId);
						showDialog(getResources().getString(R.string.operating));
					}
				}
			});
			dialog.show();
		}
	};
	
	@Override
	protected void dispatchMessage(Message msg) {
		// Codes 1034, 2068 and 2069 close the screen whatever the message holds; any other code is
		// ignored.
		switch (msg.what) {
		case 1034:
			finishOnStatus(msg, true);
			break;
		case 2063://设备状态改变
			handleDeviceStatus(msg);
			break;
		case 2068:
			finishOnResult(msg, true);
			break;
		case 2069:
			finishOnResult(msg, false);
			break;
		case 9017://设备已被删除
			handleDeviceDeleted(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Expects msg.obj to be a JSONObject with both "aid" and "value"; any other shape is dropped
	 * without notice.
	 */
	protected void handleDeviceStatus(Message msg) {
		if (msg.obj != null && msg.obj instanceof JSONObject) {
			JSONObject s = (JSONObject) msg.obj;
			if (s.has("aid") && s.has("value")) {
				try {
					if (device!=null &&UiHelper.isSpecialDevice(device)) { 
						// Only reacts while a change sent from this screen is still awaiting an
						// answer, and only once the list exists. On status MATCH_STATUS, value "3" is
						// handled as the change being accepted and "4" as it being refused.
						if(pendingModify && Constant.IR_KTB_AID.MATCH_STATUS.getAid().equals(s.getString("aid")) && resultAdapter !=null) {
							//处理控制返回的情况
							if("3".equals(s.getString("value"))) {
								// Value "3" commits the change: the tick moves to selectedIndex
								// and the adapter reloads from its own copy of matchResults.
								pendingModify = false;
								closeDialog();
								resultAdapter.setSelectedPosition(selectedIndex);
								resultAdapter.setResults(matchResults);
								//再把android本地的改为需要对应的状态
								JSONObject deviceStatus = device.getStatus();
								// Patches the cached status so the local device shows the new code
								// at once. If any entry in "values" has no "aid", getString
								// throws. The catch below then skips the rest of this block,
								// including the status query.
								if(deviceStatus != null && deviceStatus.has("values")) {
									JSONArray jsonArray = deviceStatus.getJSONArray("values");
									for(int i=0; i<jsonArray.length(); i++) {
										JSONObject jobtem = (JSONObject) jsonArray.get(i);
										if(jobtem.getString("aid").equals(Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid()) && selectedCodeId != null) {
											jobtem.put("value", selectedCodeId);
											break;
										}

									}
								}
								//发文查询
								MachtalkSDK.getMessageManager().queryDeviceStatus(deviceId);
							}
							else if("4".equals(s.getString("value"))){
								pendingModify = false;
								closeDialog();
								// Value "4" rolls back: selectedIndex returns to the row still
								// ticked in the adapter.
								selectedIndex = resultAdapter.getSelectedPosition();
								CommonUtils.showShortToast(R.string.modify_match_result_fail);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * msg.obj carries a message id. The screen closes only when that message refers to this device
	 * and its official id is "unbind" or "reset".
	 */
	protected void handleDeviceDeleted(Message msg) {
		if (msg.obj instanceof String) {
			Msg m = MsgUtil.findMsgById((String) msg.obj);
			if (m != null && deviceId.equals(m.getDeviceId())) {
				if ("unbind".equals(m.getOfficialId()) || "reset".equals(m.getOfficialId())) {
					Logger.log(TAG, "device has been deleted by host, request device list again");
					finish();
				}
			}
		}
	}
	
	/**
	 * Both arguments are ignored; the screen always closes.
	 */
	protected void finishOnResult(Message msg, boolean success) {
		finish();
	}
	
	protected void finishOnStatus(Message msg, boolean success) {
		finish();
	}
	
	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_device_type_match);
	}

	@Override
	protected void findViewById() {
		super.findViewById();
		
		descriptionLayout = findViewById(R.id.description_layout);
		deviceNameText = (TextView) findViewById(R.id.tv_device_name);
		resultList = (ListView) findViewById(R.id.match_result_list);
		matchResultLayout = findViewById(R.id.match_result_layout);
		notMatchButton = (Button) findViewById(R.id.btn_not_match);
		bottomLayout = findViewById(R.id.bottom_layout);
		selectOtherText = (TextView) findViewById(R.id.tv_sel_other);
	}

	@Override
	protected void setListener() {
		selectOtherText.setOnClickListener(this);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.match_aircondition_type);
		
		// Must be set before loadMatchedResults, which chooses the cache key from it.
		language = AppGlobals.getLocale().toString();
		deviceId = getIntent().getStringExtra("deviceId");
		device = DeviceManager2.getInstance().findDeviceById(deviceId);
		// With no known device the screen closes at once. The later steps all read device, so they
		// must not run.
		if(device == null) {
			finish();
			return;
		}
		deviceNameText.setText(device.getName());
		
		launchFrom = getIntent().getStringExtra("launchFrom");
		
		// When opened from the add-device flow, no results are loaded and matchResults stays null.
		// The "not match" button is shown instead of the list and bottom bar.
		if(launchFrom != null && "addDevice".equals(launchFrom)) {
			descriptionLayout.setBackgroundResource(R.color.f2);
			
			matchResultLayout.setVisibility(View.GONE);
			notMatchButton.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
		} else {
			notMatchButton.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.VISIBLE);
			
			// Returns null when nothing is cached for this device.
			matchResults = loadMatchedResults(deviceId);
			
			descriptionLayout.setBackgroundResource(R.color.white);
			
			//读取当前用户选择的型号
			String currentSelId = null;
			
			JSONObject deviceStatus = device.getStatus();
			JSONObject s = null;
			if(deviceStatus != null) {
				s = deviceStatus.optJSONObject("as");
			}
			
			// Takes the current code id from the "as" object of the status, keyed by the
			// CURRENT_SELF_ID aid. If the key is absent, currentSelId stays null and no row can be
			// selected.
			if(s != null) { 
				Iterator<String> keys = s.keys();
				while(keys.hasNext()) {
					String key = keys.next();
					if (Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid().equals(key)) {
						currentSelId = s.optString(key);
						break;
					}
				}
			}

			// "Select other" is offered only when the device reports a self or third-party code
			// id.
			if(!hasMatchedCode()) {
				selectOtherText.setVisibility(View.GONE);//如果没有匹配码则隐藏选择其他
			}
			
			//存在两个或以上匹配结果,则显示该列表,否则不显示列表
			if(matchResults != null && matchResults.size() > 1) {
				// For example, three cached results whose second codeId equals currentSelId give
				// selectedIndex 1, and that row gets the tick. A single result never shows the
				// list.
				matchResultLayout.setVisibility(View.VISIBLE);
				
				if(currentSelId != null) {
					for(int i=0; i<matchResults.size(); i++) {
						if(currentSelId.equals(matchResults.get(i).getCodeId())) {
							selectedIndex = i;
							break;
						}
					}
				}
				
				// A current code that is not in the list hides it, so no adapter or click listener
				// is created.
				if(selectedIndex == -1) {
					matchResultLayout.setVisibility(View.GONE);
				} else {
					resultAdapter = new ResultAdapter(this, matchResults);
					resultAdapter.setSelectedPosition(selectedIndex);
					resultList.setAdapter(resultAdapter);
					
					resultList.setOnItemClickListener(itemClickListener);
				}
			} else {
				//否则不显示匹配列表
				matchResultLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_sel_other) {
			showChooseDialog(view);
		}
		
	}
	
	/**
	 * Runs the same three checks as a row tap. The view passed in decides what showChooseDialog
	 * does on confirm.
	 */
	public void smartMatch(View view) {
		
		if (!NetworkUtil.isNetworkAvailable(this)) {
			CommonUtils.showShortToast(R.string.tip_network_unavailable);
			return;
		}

		if (!MachtalkSDK.getMessageManager().isServerConnected()) {
			CommonUtils.showShortToast(R.string.tip_server_unconnect);
			return;
		}

		if (!device.isLanOnline() && !device.isOnline()) {
			CommonUtils.showShortToast(R.string.tip_device_offline);
			return;
		}
		
		// With a code already set, the user must confirm first. Without one, the smart-match page
		// opens directly, carrying the device id and launch source.
		if(hasMatchedCode()) {
			showChooseDialog(view);
		} else {
			//跳转到智能匹配页面
			Intent intent = PageIntents.createIntent("app_device_type_smart_match");
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("launchFrom", launchFrom);
			startActivity(intent);
		}
	}
	
	public void notMatchNow(View view) {
		finish();
	}
	
	/**
	 * Holds its own copy of the results, so later changes to the activity's list do not reach the
	 * rows until setResults is called.
	 */
	public class ResultAdapter extends BaseAdapter {
		private Context context;
		private List<MatchedResultDeviceInfo> results;
		/**
		 * Starts at 0 by field default, so the first row is ticked until setSelectedPosition is
		 * called.
		 */
		private int selectedPosition;
		
		@Override
		public Object getItem(int position) {
			return getResult(position);
		}
		
		/**
		 * A null list gives an empty adapter rather than a null field.
		 */
		public ResultAdapter(Context context, List<MatchedResultDeviceInfo> results) {
			this.context = context;

			if (results != null) {
				this.results = new ArrayList<MatchedResultDeviceInfo>(results);
			} else {
				this.results = new ArrayList<MatchedResultDeviceInfo>();
			}
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public int getCount() {
			return this.results.size();
		}

		public MatchedResultDeviceInfo getResult(int position) {
			return this.results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The rounded white background and the holder are built only when a row is first
			// inflated; recycled rows reuse both through the tag.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.device_type_match_result_list_item, null);
				
				int strokeColor = Color.parseColor("#FFFFFF");     
				int fillColor = Color.parseColor("#FFFFFF");      
				GradientDrawable gd = new GradientDrawable(); 
				gd.setColor(fillColor);
				gd.setCornerRadius(5);    
				gd.setStroke(5, strokeColor); 
				convertView.setBackground(gd);   
				
				holder = new ViewHolder();
				
				holder.firmText = (TextView) convertView.findViewById(R.id.tv_firm_name);
				holder.modelText = (TextView) convertView.findViewById(R.id.tv_device_model);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
				holder.supportModelText = (TextView) convertView.findViewById(R.id.tv_support_model);
				holder.supportWindText = (TextView) convertView.findViewById(R.id.tv_support_wind);
				holder.selectedImage = (ImageView) convertView.findViewById(R.id.img_selected);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (getResult(position) != null) {
				holder.firmText.setText(getResult(position).getFirm());
				holder.modelText.setText(getResult(position).getCodeId());
				holder.descriptionText.setText(formatDescription(getResult(position).getDescription()));
				holder.supportModelText.setText(getResult(position).getMode());
				holder.supportWindText.setText(getResult(position).getWindSpeed());
			}
			
			// INVISIBLE keeps the tick's space, so ticked and unticked rows have the same layout.
			if(position == selectedPosition){
				holder.selectedImage.setVisibility(View.VISIBLE);
			} else {
				holder.selectedImage.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		class ViewHolder{
			public TextView firmText;
			public TextView modelText;
			public TextView descriptionText;
			public TextView supportModelText;
			public TextView supportWindText;
			public ImageView selectedImage;
		}
		
		/**
		 * Copies the given list and invalidates the list so every row is rebuilt.
		 */
		public void setResults(List<MatchedResultDeviceInfo> results) {
			this.results = new  ArrayList<MatchedResultDeviceInfo>(results);
			this.notifyDataSetInvalidated();
		}
		
		/**
		 * Turns "name:value;name:value" into values joined by "|". Each pair is split at its first
		 * colon, and elements without a colon are skipped. Example: "A:ON;B:26;note", with A
		 * matching desc_on_off and B matching desc_temp, gives the desc_on text, "|", then "26"
		 * followed by the temperature text. A null input gives null, and a null context gives an
		 * empty string.
		 */
		private String formatDescription(String desc) {
			if (desc != null) {
				StringBuffer buffer = new StringBuffer();
				String[] elems = desc.split(";");
				
				if (elems != null && context != null) {
					int index = 0;
					String result = null;
					
					for (int i = 0; i < elems.length; i++) {
						if ((index = elems[i].indexOf(":")) >= 0){
							String name = elems[i].substring(0, index);
							String value = elems[i].substring(index + 1, elems[i].length());
							result = value;
							
							// The names are compared against localized strings, so they must be
							// written in the app's current language.
							if (context.getString(R.string.desc_on_off).equals(name)) {
								if ("ON".equalsIgnoreCase(value)) {
									result = context.getString(R.string.desc_on);
								} else if ("OFF".equalsIgnoreCase(value)) {
									result = context.getString(R.string.desc_off);
								} else {
									result = null;
								}
							} else if (context.getString(R.string.desc_temp).equals(name)) {
								// Values under any other name are kept as they are.
								result = value + context.getString(R.string.temperature);
							}
							
							if (result != null) {
								// The separator depends on whether anything has been written yet,
								// not on the element's index in the split.
								if (buffer.length() > 0) {
									// Example: an on/off value other than ON or OFF is dropped
									// with no separator, so "|" never appears at either end.
									buffer.append("|");
								}
								
								buffer.append(result);
							}
						}
					}
				}
				
				return buffer.toString();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Reads the cached JSON array for this device and maps each object to a
	 * MatchedResultDeviceInfo; any field that is missing is left unset.
	 */
	private List<MatchedResultDeviceInfo> loadMatchedResults(String deviceId) {
		String matchedResultJson;
		List<MatchedResultDeviceInfo> matchedResultList = null;
		
		// en_US reads a separate cache entry whose key ends in "EN"; every other locale uses the
		// plain key.
		if(language.equals("en_US")){
			matchedResultJson = CacheManager.getString("infraredCodeList_"+deviceId+"EN", null);
		}else{
			matchedResultJson = CacheManager.getString("infraredCodeList_"+deviceId, null);
		}
		
		Logger.log("getMatchedResultList", "matchedResultJson=" + matchedResultJson);
		
		// If the text is not a JSON array, null is returned. If an element fails part way through,
		// the rows read before it are still returned.
		try {
			if(matchedResultJson != null) {
				JSONArray jsonresults = new JSONArray(matchedResultJson);
				matchedResultList = new ArrayList<MatchedResultDeviceInfo>();
				
				for(int i=0; i<jsonresults.length(); i++) {
					JSONObject jsonobj = jsonresults.getJSONObject(i);
					if(jsonobj!=null){
						MatchedResultDeviceInfo info = new MatchedResultDeviceInfo();
						if(jsonobj.has("firm")){
							info.setFirm(jsonobj.getString("firm"));
						}
						if(jsonobj.has("codeId")){
							info.setCodeId(jsonobj.getString("codeId"));
						}
						if(jsonobj.has("desc")){
							info.setDescription(jsonobj.getString("desc"));
						}
						if(jsonobj.has("mode")){
							info.setMode(jsonobj.getString("mode"));
						}
						if(jsonobj.has("windSpeed")){
							info.setWindSpeed(jsonobj.getString("windSpeed"));
						}
						matchedResultList.add(info);
					}
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return matchedResultList;
	}
	
	/**
	 * The warning dialog is shown first and its confirm action is attached afterwards.
	 */
	private void showChooseDialog(final View view) {
		CommonDialog dialog = EngineFactory.createEngine(this, EngineFactory.TYPE_EDIT);
		dialog.setTitle(null);
		dialog.setContent(getString(R.string.ir_tip_maybe_remove_timer_tasks));
		dialog.show();
		dialog.setConfirmButton(R.string.confirm, new ClickCallback() {
			
			@Override
			public void onAction() {
				// Confirm opens the smart-match screen or the code list, chosen by the id of the
				// view that opened the dialog. Any other view id does nothing.
				if (view.getId() == R.id.btn_smart_match) {
					Intent intent = new Intent(DeviceTypeMatchActivity.this, DeviceTypeSmartMatchActivity.class);
					intent.putExtra("deviceId", deviceId);
					intent.putExtra("launchFrom", launchFrom);
					startActivity(intent);
				} else if (view.getId() == R.id.tv_sel_other) {
					Intent intent = PageIntents.createIntent("app_yaokan_device_type_list");
					intent.putExtra("deviceId", deviceId);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Each of the two ids defaults to its NONE value, both when the "as" object is missing and
	 * when its key is absent.
	 */
	private boolean hasMatchedCode() {
		JSONObject deviceStatus = device.getStatus();
		JSONObject s = null;
		
		String currentSelId = Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue();
		String currentThiId = Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue();
		
		if(deviceStatus != null) {
			s = deviceStatus.optJSONObject("as");
		}
		
		if(s != null) { 
			Iterator<String> keys = s.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if (Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid().equals(key)) {
					currentSelId = s.optString(key, Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue());
				} else if (Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(key)) {
					currentThiId = s.optString(key, Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue());
				}
			}
		}
		
		// Returns false only when both ids equal their NONE values. For example, a third-party id
		// with no self id still counts as matched.
		return !(Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue().equals(currentSelId)
				&& Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue().equals(currentThiId));
	}
}
