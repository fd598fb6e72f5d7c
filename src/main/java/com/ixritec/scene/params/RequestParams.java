package com.ixritec.scene.params;

/**
 * 
 * Wrapper class for Http request params.
 *
 */
public class RequestParams {

	/**
	 * 判断请求是否需要登录才能调用
	 */
	public static final String needLogin = "need_login"; 
	
	/**
	 * 返回服务器端数据所需要的国际化语言
	 */
	public static final String locale = "locale";
	
	/**
	 * 是否允许重复请求相同的数据
	 */
	public static final String canRepeat = "can_repeat";
	
	
	/************************************************************************
	 * 特定请求param
	 */
	
	/**
	 * 判断请求中是否需要传递用户ID
	 */
	public static final String needUid = "need_uid";
	
	
	/**
	 * 请求post 的json串
	 */
	public static final String jsonString = "json_string";

	
}
