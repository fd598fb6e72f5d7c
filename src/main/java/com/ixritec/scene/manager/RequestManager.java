package com.ixritec.scene.manager;

import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.scene.bean.SmartScene;

import java.util.ArrayList;

/**
 * To call request methods which located in SceneApi.
 */
public class RequestManager {

	/**
	 * 获取智能场景的推荐
	 * @param type 智能场景的类型
	 * @param listener
	 */
	public void getRecommendSmartScenes(int type, ICallback listener) {
		SceneApi.getInstance().getRecommendSmartScenes(type, listener);
	}

	/**
	 * 获取我的场景列表
	 * @param type 智能场景的类型
	 * @param enable 为-1时不作为条件
	 * @param status 为-1时不作为条件
	 * @param pageNo 第几页
	 * @param pageSize 每页的页面大小
	 * @param listener
	 */
	public void getSmartScenes(int type, int enable, int status, int pageNo, int pageSize, ICallback listener) {
		// Passing -1 for enable or status leaves that field out of the request. pageNo and
		// pageSize are always sent.
		SceneApi.getInstance().getSmartScenes(type, enable, status, pageNo, pageSize, listener);
	}

	/**
	 * 创建自定义场景
	 * @param scene 场景对象
	 * @param listener
	 */
	public void createCustomSmartScene(SmartScene scene, ICallback listener) {
		SceneApi.getInstance().createCustomSmartScene(scene, listener);
	}

	/**
	 * 编辑自定义场景
	 * @param id 场景id
	 * @param scene 场景对象
	 * @param listener
	 */
	public void editCustomSmartScene(String id, SmartScene scene, ICallback listener) {
		// SceneApi serializes the scene to JSON and sends it by PUT to the scene's id path. Create
		// sends a POST instead.
		SceneApi.getInstance().editCustomSmartScene(id,scene,listener);
	}

	/**
	 * 修改自定义场景的名称，只会修改名称，不会修改其他，其余的请调用 {@link #editCustomSmartScene(String, SmartScene, ICallback)}
	 * @param id 场景id
	 * @param name 场景名称
	 * @param listener
	 */
	public void editCustomSmartSceneName(String id, String name, ICallback listener) {
		// The request body holds only name and goes through the same PUT endpoint as a full edit.
		SceneApi.getInstance().editCustomSmartSceneName(id, name, listener);
	}

	/**
	 * 查看自定义场景详情
	 * @param id  场景id
	 * @param listener
	 */
	public void lookCustomSmartScene(String id, ICallback listener) {
		SceneApi.getInstance().lookCustomSmartScene(id, listener);
	}

	/**
	 * 删除自定义场景
	 * @param id 场景id
	 * @param listener
	 */
	public void deleteCustomSmartScene(String id, ICallback listener) {
		SceneApi.getInstance().deleteCustomSmartScene(id, listener);
	}

	/**
	 * 开关场景
	 * @param smartSceneType 场景的类型
	 * @param smartSceneStatus 智能场景的状态
	 * @param sceneId  场景的id
	 * @param fromOrders  场景输入条件的orderNo
	 * @param fromDevices  场景输入条件的devices
	 * @param toOrders  场景输出动作的orderNo
	 * @param toDevices  场景输出动作的devices
	 * @param listener
	 */
	public void switchSmartScene(int smartSceneType, int smartSceneStatus, String sceneId, ArrayList<Integer> fromOrders, ArrayList<String> fromDevices,
			ArrayList<Integer> toOrders, ArrayList<String> toDevices, ICallback listener) {
		// Each fromOrders entry is paired with the fromDevices entry at the same index, and the to
		// lists are paired the same way. If a pair is half null or the sizes differ,
		// listener.onFailed gets code -999 and no request is sent.
		SceneApi.getInstance().switchSmartScene(smartSceneType,smartSceneStatus,sceneId,fromOrders,fromDevices,toOrders,toDevices,listener);
	}

	/**
	 * 执行场景
	 * @param type 场景的类型
	 * @param sceneId 场景的id
	 * @param listener
	 */
	public void applySmartScene(int type, String sceneId, ICallback listener) {
		SceneApi.getInstance().applySmartScene(type, sceneId, listener);
	}

	/**
	 * 获取用户的场景设备
	 * @param listener
	 */
	public void getSceneUserDevices(ICallback listener) {
		SceneApi.getInstance().getSceneUserDevices(listener);
	}

	/**
	 * 获取推荐的场景设备列表
	 * @param pageNo 第几页
	 * @param pageSize 每页的页面大小
	 * @param listener
	 */
	public void getSceneRecommendDevices(int pageNo, int pageSize, ICallback listener) {
		// Calls the same endpoint as getRecommendSceneLockDevices with a null productId, so the
		// URL carries no productId query and the list is not filtered by product.
		SceneApi.getInstance().getRecommendSceneLockDevices(pageNo, pageSize, null, listener);
	}
	
	/**
	 * 获取推荐的锁设备列表
	 * @param pageNo 第几页
	 * @param pageSize 每页的页面大小
	 * @param productId 产品ID,不为null时作为查询参数
	 * @param listener
	 */
	public void getRecommendSceneLockDevices(int pageNo, int pageSize, String productId,ICallback listener) {
		SceneApi.getInstance().getRecommendSceneLockDevices(pageNo, pageSize,productId, listener);
	}
	
	
	/**
	 * 获取场景执行记录(分页)
	 * @param pageNo 第几页
	 * @param pageSize 每页的页面大小
	 * @param listener
	 */
	public void getSmartSceneRecords(int pageNo, int pageSize, ICallback listener) {
		SceneApi.getInstance().getSmartSceneRecords(pageNo, pageSize, listener);
	}
	
	/**
	 * 获取天气列表
	 * @param listener
	 */
	public void getWeathers(ICallback listener) {
		// Same as the address lookups: built on baseUrl, with an empty parameter map.
		SceneApi.getInstance().getWeathers(listener);
	}
	
	/**
	 * Province, city and district lookups use Server.baseUrl rather than baseScene, and they add
	 * no need_login key.
	 */
	public void getProvinces(int countryId, ICallback listener) {
		SceneApi.getInstance().getProvinces(countryId, listener);
	}
	
	public void getCities(int provinceId, ICallback listener) {
		SceneApi.getInstance().getCities(provinceId, listener);
	}
	
	public void getDistricts(int cityId, ICallback listener) {
		SceneApi.getInstance().getDistricts(cityId, listener);
	}
	
	
	/**
	 * 创建自定义场景
	 * @param json 场景json字符串
	 * @param listener
	 */
	public void createCustomSmartScene(String json, ICallback listener) {
		SceneApi.getInstance().createCustomSmartScene(json, listener);
	}


	/**
	 * 编辑自定义场景
	 * @param id
	 * @param json
	 * @param listener
	 */
	public void editCustomSmartScene(String id, String json, ICallback listener) {
		SceneApi.getInstance().editCustomSmartScene(id,json,listener);
		
	}

	/**
	 * @param smartSceneType 场景的类型
	 * @param smartSceneStatus 智能场景的状态
	 * @param sceneId 场景id
	 * @param json json格式的sceneFroms 和 sceneTos
	 * @param listener
	 */
	public void switchSmartScene(int smartSceneType,
			int smartSceneStatus, String sceneId, String json,
			ICallback listener) {
		// json is forwarded unchanged. This overload does no pairing or size check, unlike the
		// list overload.
		SceneApi.getInstance().switchSmartScene(smartSceneType,smartSceneStatus,sceneId,json,listener);
		
	}
}
