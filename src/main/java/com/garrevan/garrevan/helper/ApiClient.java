/*
 * Each static method builds a URL from a ServerEnvironment base plus path segments taken from its
 * arguments. It fills an insertion-ordered parameter map and passes both, with the caller's
 * ICallback, to the shared HttpProxy instance as a GET, POST, PUT or DELETE. Results arrive only
 * through that callback, and no method keeps state between calls. checkWeixinToken differs: it
 * calls the WeChat endpoint itself on a new thread through GenericRequest and HttpExecutor, then
 * turns the JSON reply into a callback. Many requests carry a "need_login" key with an empty
 * value.
 */
package com.garrevan.garrevan.helper;

import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.request.GenericRequest;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.HttpExecutor;
import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.DeviceType;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.http.core.ICallback;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the requests for the server endpoints (app info, versions, content, feedback, family relations,
 * device configuration, WeChat and shop login) and sends them through HttpProxy.
 */
public class ApiClient {

	/**
	 * Posts the locale, the appId, the fixed osName "android" and the product ID under the key
	 * "cid". The locale is AppGlobals' current Locale in its toString form, for example "zh_CN".
	 */
	public static void postBaseInfo(String appId, String productID, ICallback callback) {
		final String url = ServerEnvironment.APP_API_URL + "/base";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("locale", AppGlobals.getLocale().toString());
		params.put("appId", appId);
		params.put("osName", "android");
		params.put("cid", productID);

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * The app ID and the platform go in the path, so appId "x1" gives ".../version/x1/android".
	 * Only the locale travels as a parameter.
	 */
	public static void getVersion(String appId, ICallback callback) {
		final String url = ServerEnvironment.APP_API_URL + "/version/" + appId + "/android";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("locale", AppGlobals.getLocale().toString());

		HttpProxy.instance().get(url, params, callback);
	}

	public static void getStartPage(String appId, ICallback callback) {
		final String url = ServerEnvironment.APP_API_URL + "/startpage/" + appId;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();

		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * num is a path segment: appId "x1" with num 5 requests ".../latest/x1/5" with no parameters.
	 */
	public static void getLatest(String appId, int num, ICallback callback) {
		final String url = ServerEnvironment.INFO_API_URL + "/latest/" + appId + "/" + num;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();

		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * The path puts the page size before the page number: appId "x1", pageNo 2, pageSize 10 gives
	 * ".../find/x1/10/2". The same three values are repeated as the appId, num and page
	 * parameters.
	 */
	public static void findPage(String appId, int pageNo, int pageSize, ICallback callback) {
		final String url = ServerEnvironment.INFO_API_URL + "/find/" + appId + "/" + pageSize + "/" + pageNo;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("appId", appId);
		params.put("num", pageSize);
		params.put("page", pageNo);
		HttpProxy.instance().get(url, params, callback);
	}

	public static void getContent(String cid, ICallback callback) {
		final String url = ServerEnvironment.INFO_API_URL + "/content/" + cid;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();

		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * Uses the same cards ID as getCardsZip; only the path ending differs, "/zip/md5" here against
	 * "/zip" there.
	 */
	public static void getCardsMd5(String cardsId, ICallback callback) {
		final String url = ServerEnvironment.INFO_API_URL + "/find/cards/" + cardsId + "/zip/md5";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();

		HttpProxy.instance().get(url, params, callback);
	}

	public static void getCardsZip(String cardsId, ICallback callback) {
		final String url = ServerEnvironment.INFO_API_URL + "/find/cards/" + cardsId + "/zip";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();

		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * App-level feedback, posted under the app ID path with the text as "content". postOpinion
	 * instead sends device feedback to DEVICE_API_URL, where the text goes as "opinion".
	 */
	public static void postFeedback(String appId, String opinion, String contact, ICallback callback) {
		final String url = ServerEnvironment.APP_API_URL + "/feedback/" + appId;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("content", opinion);
		params.put("contact", contact);
		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * Paging travels in the POST body as pageNo and pageSize, not in the path as in findPage.
	 */
	public static void listFeedback(String appId, int pageNo, int pageSize, ICallback callback) {
		final String url = ServerEnvironment.APP_API_URL + "/feedback/" + appId + "/list";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("pageNo", pageNo);
		params.put("pageSize", pageSize);
		HttpProxy.instance().post(url, params, callback);
	}

	public static void postOpinion(String appId, String gid, String deviceId, String opinion, String contact,
								   ICallback callback) {
		final String url = ServerEnvironment.DEVICE_API_URL + "/feedback";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("opinion", opinion);
		params.put("contact", contact);
		params.put("gid", gid);
		params.put("appId", appId);
		params.put("deviceId", deviceId);

		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * Device-side feedback list. Unlike listFeedback, it takes no app ID, only paging values.
	 */
	public static void listFeedbacks(int pageNo, int pageSize, ICallback callback) {
		final String url = ServerEnvironment.DEVICE_API_URL + "/feedbacks";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("pageNo", pageNo);
		params.put("pageSize", pageSize);
		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * All relation calls target FAMILY_API_URL and carry need_login. They differ in verb and path:
	 * list is a GET, while validate, search, add and share are POSTs.
	 */
	public static void listRelations(ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL + "/list";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * The caller's action string is sent unchanged as the "status" parameter.
	 */
	public static void validateRelation(String relationId, String action, ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL + "/validate/" + relationId;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("status", action);
		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * updateRelation and deleteRelation share the URL ".../<relationId>"; only the PUT or DELETE
	 * verb tells them apart.
	 */
	public static void updateRelation(String relationId, String relationName, ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL + "/" + relationId;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("relationName", relationName);
		HttpProxy.instance().put(url, params, callback);
	}

	public static void deleteRelation(String relationId, ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL + "/" + relationId;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		HttpProxy.instance().delete(url, params, callback);
	}

	public static void searchRelation(String phoneOrEmail, ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL + "/search";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("key", phoneOrEmail);
		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * Posts to the base family URL itself. The phone or email is sent as "fuid", the same key
	 * shareDevices uses for the friend ID.
	 */
	public static void addRelation(String phoneOrEmail, String relationName, ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("fuid", phoneOrEmail);
		params.put("relationName", relationName);
		HttpProxy.instance().post(url, params, callback);
	}

	public static void getRelationDevices(String friendId, ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL + "/devices/" + friendId;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * The devices argument is sent as one string under "dids"; its format is whatever the caller
	 * builds.
	 */
	public static void shareDevices(String friendId, String devices, ICallback callback) {
		final String url = ServerEnvironment.FAMILY_API_URL + "/share";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("fuid", friendId);
		params.put("dids", devices);
		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * The md5 value appears twice, as a path segment and as the "id" parameter.
	 */
	public static void getCatalogZip(String md5, ICallback callback) {
		final String url = ServerEnvironment.APP_API_URL + "/catalog/" + md5 + "/zip";
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("id", md5);
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * type1 and type2 go in the path and again as "model" and "mode". For example, "A1" and 2 give
	 * ".../deviceIntro/A1/2".
	 */
	public static void getDeviceIntro(String type1, int type2, ICallback callback) {
		final String url = ServerEnvironment.APP_API_URL + "/deviceIntro/" + type1 + "/" + type2;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		params.put("locale", AppGlobals.getLocale().toString());
		params.put("model", type1);
		params.put("mode", type2);
		HttpProxy.instance().get(url, params, callback);
	}

	/**
	 * Requests the given url; type1 is not used.
	 */
	public static void getUrl(int type1, String url, ICallback callback) {
		// The URL is used exactly as given, with no ServerEnvironment prefix and an empty
		// parameter map.
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		HttpProxy.instance().get(url, params, callback);
	}

	public static void getDeviceConfig(DeviceType type, ICallback callback) {
		// With a null type nothing is sent, so the callback is never invoked.
		if (type != null) {
			// Built from the model ID and the app code: model "M1" with code "c" gives
			// ".../config/M1/c". Both values are also repeated as parameters.
			final String url = ServerEnvironment.APP_API_URL + "/config/" + type.getModelId() + "/" + ThirdPartyAppConfig.appCode;
			final Map<String, Object> params = new LinkedHashMap<String, Object>();
			params.put("need_login", "");
			params.put("model", type.getModelId());
			params.put("appId", ThirdPartyAppConfig.appCode);
			params.put("need_uid", "");
			HttpProxy.instance().get(url, params, callback);
		}

	}

	public static void getWeixinAccessToken(String appId, String code, ICallback callback) {
		// The query string is joined directly into the URL with the values inserted as they are,
		// and null is passed in place of a parameter map.
		final String url = ServerEnvironment.USER_API_URL + "/weixin/accessToken" + "?appid=" + appId + "&code=" + code;
		HttpProxy.instance().get(url, null, callback);
	}

	/**
	 * Asks WeChat whether the access token is valid. On a response with errcode "0" and an errmsg,
	 * an HttpCallback gets true if errmsg is "ok"; otherwise the callback fails.
	 */
	public static void checkWeixinToken(final String accessToken, final String openId, final ICallback callback) {
		final String url = "https://api.weixin.qq.com/sns/auth" + "?access_token=" + accessToken + "&openid=" + openId;
		// The request runs on a new thread, so every callback here is invoked on that thread, not
		// on the caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				GenericRequest request = new GenericRequest(url, "GET");
				request.setShouldParse(false);
				// execute gets no callback; the reply is read from the request object as soon as
				// execute returns.
				HttpExecutor.execute(request, null);
				JSONObject json = request.getData();
				// optString turns a numeric errcode 0 into "0", so a number and a string both
				// pass. A missing errcode yields "", which takes the failure branch.
				if (json != null && json.optString("errcode").equals("0") && json.has("errmsg")) {
					// A valid reply paired with a callback that is not an HttpCallback produces no
					// call at all.
					if (callback != null && (callback instanceof HttpCallback)) {
						((HttpCallback) callback).onSuccess(Boolean.valueOf(json.optString("errmsg", "false").equals("ok")));
					}
				} else {
					Logger.debug("CustomRequestManager", "checkWXAccessTokenValid 接口异常");
					if (callback != null) {
						// The failure is reported with an empty message.
						callback.onFailed("");
					}
				}
			}
		}).start();
	}

	public static void shopLogin(ICallback callback) {
		// Shop login, logout and the shop URL are identified by ThirdPartyAppConfig.appCode, in
		// the query here and in the path for getShopUrl. initShopToken and getShopUrl send null
		// parameters without need_login.
		final String url = ServerEnvironment.USER_API_URL + "/shop/login" + "?appId=" + ThirdPartyAppConfig.appCode;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		HttpProxy.instance().get(url, params, callback);
	}

	public static void initShopToken(ICallback callback) {
		final String url = ServerEnvironment.USER_API_URL + "/shop/initToken" + "?appId=" + ThirdPartyAppConfig.appCode;
		HttpProxy.instance().get(url, null, callback);
	}

	public static void logout(ICallback callback) {
		final String url = ServerEnvironment.USER_API_URL + "/logout" + "?appId=" + ThirdPartyAppConfig.appCode;
		final Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("need_login", "");
		HttpProxy.instance().get(url, params, callback);
	}

	public static void getShopUrl(ICallback callback) {
		final String url = ServerEnvironment.USER_API_URL + "/shopUrl/" + ThirdPartyAppConfig.appCode;
		HttpProxy.instance().get(url, null, callback);
	}

}
