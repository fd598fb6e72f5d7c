/*
 * Turns each scene or region query into an HTTP call. A method builds a URL from Server.baseScene
 * or Server.baseUrl, fills an insertion-ordered parameter map, and passes both with the caller's
 * ICallback to HttpProxy's get, post, put or delete. Methods return nothing, so callers get
 * outcomes only through the callback. Overloads that take a SmartScene or parallel lists first
 * build a JSON string, then delegate to the string overload, which sends it under the jsonString
 * key. One shared instance is created lazily by getInstance.
 */
package com.ixritec.scene.manager;

import android.util.Log;

import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.util.Server;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;
import com.ixritec.scene.params.RequestParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类方法是对{@link RequestManager}相关接口的实现
 * @see RequestManager
 */
public class SceneApi {
	/**
	 * volatile makes a thread that sees a non-null instance also see it fully constructed, which
	 * the double-checked locking in getInstance depends on.
	 */
	private static volatile SceneApi instance = null;

	private SceneApi(){};

	/**
	 * The outer check skips the lock once the instance exists. The inner check stops two threads
	 * that both passed the outer check from each creating an instance.
	 */
	public static SceneApi getInstance() {
		if (instance == null) {
			synchronized (SceneApi.class) {
				if (instance == null)
					instance = new SceneApi();
			}
		}

		return instance;
	}
	
	public void getRecommendSmartScenes(int type,ICallback listener) {
		String url = Server.baseScene+"s/recommend/"+type;
		Map<String, Object> params = new LinkedHashMap<>();
		// Scene endpoints mark their parameters with the needLogin key; the empty string is only a
		// placeholder value.
		params.put(RequestParams.needLogin, "");
		HttpProxy.instance().get(url, params, listener);
	}

	public void getSmartScenes(int type, int enable, int status, int pageNo, int pageSize,ICallback listener) {
		String url = Server.baseScene+"s";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		params.put("type",type);
		// -1 means "no filter" for enable and status. For example, enable=-1 and status=0 sends
		// type, status, pageNo and pageSize, but no enable.
		if(enable!=-1) {
			params.put("enable",enable);
		}
		if(status!=-1) {
			params.put("status",status);
		}
		params.put("pageNo",pageNo);
		params.put("pageSize",pageSize);

		HttpProxy.instance().post(url, params, listener);
		
	}

	/**
	 * Creation posts the scene JSON to the bare scene base URL. Editing sends the same kind of
	 * body with PUT to base URL + "/" + id.
	 */
	public void createCustomSmartScene(String json, ICallback listener) {
		String url = Server.baseScene;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		params.put(RequestParams.jsonString,json);
		HttpProxy.instance().post(url, params, listener);
	}

	public void createCustomSmartScene(SmartScene scene,ICallback listener) {
		createCustomSmartScene(sceneToJson(scene), listener);
	}

	public void editCustomSmartScene(String id, String json,ICallback listener) {
		String url = Server.baseScene+"/"+id;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		params.put(RequestParams.jsonString,json);
		HttpProxy.instance().put(url, params, listener);
	}

	public void editCustomSmartScene(String id, SmartScene scene,ICallback listener) {
		editCustomSmartScene(id, sceneToJson(scene), listener);

	}

	/**
	 * The body is {"name": name} only, sent through the general edit PUT. If put throws, the trace
	 * is printed and the request still goes out with whatever the object holds.
	 */
	public void editCustomSmartSceneName(String id, String name,ICallback listener) {
		JSONObject o = new JSONObject();
		try {
			o.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		editCustomSmartScene(id,o.toString(),listener);

	}

	public void lookCustomSmartScene(String id,ICallback listener) {
		String url = Server.baseScene+"/"+id;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		HttpProxy.instance().get(url, params, listener);
	}

	public void deleteCustomSmartScene(String id,ICallback listener) {
		String url = Server.baseScene+"/"+id;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		HttpProxy.instance().delete(url, params,listener);
	}

	public void switchSmartScene(int smartSceneType,
			int smartSceneStatus, String sceneId, String json,
			ICallback listener) {

		String url = Server.baseScene+"/switch/"+smartSceneType+"/"+smartSceneStatus+"/"+sceneId;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		params.put(RequestParams.jsonString,json);
		HttpProxy.instance().post(url, params, listener);
	}
	
	/**
	 * Each orders/devices pair must be both null or both non-null with equal sizes. For example,
	 * fromOrders [1,2] with fromDevices ["a"] fails. Failing input gets onFailed with code -999
	 * and sends no request. Two empty lists pass.
	 */
	public void switchSmartScene(int smartSceneType, int smartSceneStatus, String sceneId, ArrayList<Integer> fromOrders, ArrayList<String> fromDevices, ArrayList<Integer> toOrders,
                                 ArrayList<String> toDevices, ICallback listener) {
		
		if((fromOrders==null&&fromDevices==null)||(fromOrders!=null&&fromDevices!=null&&fromOrders.size()==fromDevices.size())) {
			// The empty branch is the accepted case: control falls through to building the JSON
			// below.
			if((toOrders==null&&toDevices==null)||(toOrders!=null&&toDevices!=null&&toOrders.size()==toDevices.size())) {
				
			}else {
				if(listener!=null) {
					listener.onFailed("{\"code\":\"-999\",\"msg\":\"参数不合法\"}");
				}
				return;
			}
		}else {
			if(listener!=null) {
				listener.onFailed("{\"code\":\"-999\",\"msg\":\"参数不合法\"}");
			}
			return;
		}
		
		try {
			JSONObject json = new JSONObject();
			JSONArray f = new JSONArray();
			// Entries are paired by index. Orders [1,2] with devices ["a","b"] give
			// [{"orderNo":1,"deviceId":"a"},{"orderNo":2,"deviceId":"b"}].
			if(fromOrders!=null && fromDevices!=null && fromOrders.size()==fromDevices.size()) {
				for(int i=0;i<fromDevices.size();i++) {
					JSONObject fjson = new JSONObject();
					fjson.put("orderNo", fromOrders.get(i));
					fjson.put("deviceId", fromDevices.get(i));
					f.put(fjson);
				}	
			}
			// An empty array is left out rather than sent. If both pairs are null or empty, the
			// posted body is "{}".
			if(f.length()!=0) {
				json.put("sceneFroms",f);
			}
			
			JSONArray t = new JSONArray();
			if(toOrders!=null && toDevices!=null && toOrders.size()==toDevices.size()) {
				for(int i=0;i<toDevices.size();i++) {
					JSONObject tjson = new JSONObject();
					tjson.put("orderNo", toOrders.get(i));
					tjson.put("deviceId", toDevices.get(i));
					t.put(tjson);
				}	
			}
			if(t.length()!=0) {
				json.put("sceneTos",t);
			}
			
			switchSmartScene(smartSceneType, smartSceneStatus, sceneId, json.toString(), listener);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void applySmartScene(int type, String sceneId,ICallback listener) {

		String url = Server.baseScene+"/apply/"+type+"/"+sceneId;
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		HttpProxy.instance().get(url, params, listener);

	}

		public void getSceneUserDevices(ICallback listener) {

		String url = Server.baseScene+"s/self/devices";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		HttpProxy.instance().get(url, params, listener);

	}

	/**
	 * If productId is non-null, it is appended as a query string. Page 1, size 20, productId "p"
	 * gives baseScene + "s/devices/1/20?productId=p".
	 */
	public void getRecommendSceneLockDevices(int pageNo, int pageSize,String productId, ICallback listener) {

		String url = Server.baseScene+"s/devices/"+pageNo+"/"+pageSize;
		if(productId!=null){
			url = url + "?productId="+productId;
		}
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		HttpProxy.instance().get(url, params, listener);

	}

	public void getSmartSceneRecords(int pageNo, int pageSize,
			ICallback listener) {
		String url = Server.baseScene+"s/apply/records";
		Map<String, Object> params = new LinkedHashMap<>();
		params.put(RequestParams.needLogin, "");
		params.put("pageNo",pageNo);
		params.put("pageSize",pageSize);
		HttpProxy.instance().post(url, params, listener);
	}
	
	/**
	 * The weather and region lookups use Server.baseUrl and an empty map, so they carry no
	 * needLogin marker.
	 */
	public void getWeathers(ICallback listener) {
		String url = Server.baseUrl+"/weather/app";

		LinkedHashMap<String, Object> params = new LinkedHashMap<>();

		HttpProxy.instance().get(url, params, listener);
	}
	
	public void getProvinces(int countryId, ICallback listener) {
		String url = Server.baseUrl+"/address/"+countryId;

		LinkedHashMap<String, Object> params = new LinkedHashMap<>();

		HttpProxy.instance().get(url, params, listener);
	}
	
	/**
	 * The path segment names the parent level: cities are fetched under "/provinces/" +
	 * provinceId, for example getCities(5) gives baseUrl + "/provinces/5". Districts are fetched
	 * under "/cities/".
	 */
	public void getCities(int provinceId, ICallback listener) {
		String url = Server.baseUrl+"/provinces/"+provinceId;

		LinkedHashMap<String, Object> params = new LinkedHashMap<>();

		HttpProxy.instance().get(url, params, listener);
	}
	
	public void getDistricts(int cityId, ICallback listener) {
		String url = Server.baseUrl+"/cities/"+cityId;

		LinkedHashMap<String, Object> params = new LinkedHashMap<>();

		HttpProxy.instance().get(url, params, listener);
	}

	/**
	 * Always writes name and conditionType, adds info only when it is non-null, and always writes
	 * sceneFroms and sceneTos, possibly as empty arrays. On a JSONException the trace is printed
	 * and the method returns whatever was written before the failure.
	 */
	private String sceneToJson(SmartScene smartScene) {
		JSONObject json = new JSONObject();

		try {
			json.put("name", smartScene.getName());
			json.put("conditionType", smartScene.getConditionType());
			if(smartScene.getInfo()!=null) {
				json.put("info", smartScene.getInfo());
			}
			JSONArray f = new JSONArray();
			if(smartScene.getSceneFroms()!=null) {
				for(SmartSceneCondition condition : smartScene.getSceneFroms()) {
					JSONObject fjson = new JSONObject();
					fjson.put("type", condition.getType());
					fjson.put("orderNo", condition.getOrderNo());

					// Condition types 1 to 4 add their own fields: timer settings, value with
					// region and optTypeId, value with region, or device fields. Any other type is
					// still added, with only type and orderNo.
					switch (condition.getType()) {
					case 1:
						fjson.put("timerType", condition.getTimerType());
						fjson.put("time", condition.getTime());
						fjson.put("period", condition.getPeriod());
						break;

					case 2:
						fjson.put("value", condition.getValue());
						fjson.put("optTypeId", condition.getOptTypeId());
						fjson.put("provinceId", condition.getProvinceId());
						fjson.put("cityId", condition.getCityId());
						break;
					case 3:
						fjson.put("value", condition.getValue());
						fjson.put("provinceId", condition.getProvinceId());
						fjson.put("cityId", condition.getCityId());
						break;
					case 4:
						// deviceId wins over gid. If both are null, an error is logged and the
						// condition is still sent without either key.
						if(condition.getDeviceId()!=null) {
							fjson.put("deviceId", condition.getDeviceId());
						}else if(condition.getGid()!=null){
							fjson.put("gid", condition.getGid());
						}else {
							Log.e("RequestManagerImpl", "sceneFrom=====deviceId 或者 gid 有问题");
						}

						fjson.put("value", condition.getValue());
						// An optTypeId of 0 is treated as unset and left out. delay is handled the
						// same way for actions.
						if(condition.getOptTypeId()!=0) {
							fjson.put("optTypeId", condition.getOptTypeId());
						}
						fjson.put("dvid", condition.getDvid());
						fjson.put("deviceTypeId", condition.getDeviceTypeId());
						break;
					default:
						break;
					}
					f.put(fjson);
				}
			}
			json.put("sceneFroms", f);

			JSONArray t = new JSONArray();
			if(smartScene.getSceneTos()!=null) {
				for(SmartSceneAction action : smartScene.getSceneTos()) {
					JSONObject tjson = new JSONObject();
					tjson.put("type", action.getType());
					tjson.put("orderNo", action.getOrderNo());
					if(action.getDelay()!=0) {
						tjson.put("delay", action.getDelay());
					}

					// Unlike conditions, an action is put into the array only inside cases 1 to 4,
					// so actions of any other type are dropped from sceneTos.
					switch (action.getType()) {
					case 1:
						tjson.put("rid", action.getRid());
						tjson.put("sceneStatus", action.getSceneStatus());
						t.put(tjson);
						break;

					case 2:
						tjson.put("rid", action.getRid());
						t.put(tjson);
						break;

					case 3:
						t.put(tjson);
						break;

					case 4:
						// The same preference applies as for conditions: deviceId, then gid, and
						// if both are null the error is logged but the action is kept.
						if(action.getDeviceId()!=null){
							tjson.put("deviceId", action.getDeviceId());
						}else if(action.getGid()!=null) {
							tjson.put("gid", action.getGid());
						}else {
							Log.e("RequestManagerImpl", "sceneTo=====deviceId 或者 gid 有问题");
						}

						tjson.put("dvid", action.getDvid());
						tjson.put("value", action.getValue());
						tjson.put("deviceTypeId", action.getDeviceTypeId());
						t.put(tjson);
						break;
					default:
						break;
					}
				}
			}
			json.put("sceneTos", t);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

}
