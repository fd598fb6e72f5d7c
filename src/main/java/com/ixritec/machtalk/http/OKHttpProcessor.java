/*
 * Sends JSON HTTP requests through one configured OkHttp client and reports each outcome to an
 * ICallback. The four verb methods all pass into request, which fails calls marked as needing
 * login when the session is disconnected, builds the request, skips duplicates using a static list
 * of pending keys shared by every instance, and enqueues the call with MyOkhttpCallback. That
 * callback removes the key, then maps failures and content types to JSON error strings or payloads
 * and posts them through the Handler. File responses are the exception: they go to onSuccess
 * directly on OkHttp's thread, wrapped in a FileDownload.
 */
package com.ixritec.machtalk.http;

import android.os.Handler;
import android.text.TextUtils;

import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.HttpProcessor;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OKHttpProcessor implements HttpProcessor {
	private static final String tag = OKHttpProcessor.class.getSimpleName();
	private static final String mediaTypeJson = "application/json";
	/**
	 * Keys of in-flight requests, built as the url or the url plus the map's toString, and removed
	 * when a call completes or fails.
	 */
	private static List<String> pendingRequests = Collections.synchronizedList(new ArrayList<String>());
	private OkHttpClient client = null;
	private Handler handler = null;
	
	public OKHttpProcessor() {
		client = new OkHttpClient();
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// postResult delivers callbacks on that thread; the constructor must run on a thread that
		// has a Looper.
		handler = new Handler();
		File httpCacheDirectory = new File(Config2.cachePath);
	    // 10 * 1024 * 1024 = 10485760 bytes of on-disk response cache under Config2.cachePath.
	    int cacheSize = 10 * 1024 * 1024; // 10 MiB
	    Cache cache = new Cache(httpCacheDirectory, cacheSize);
	    client = new OkHttpClient();
	    // Connect and read time out after 10 seconds and write after 30; a timeout reaches
	    // onFailure as SocketTimeoutException and becomes -3003.
	    client = client.newBuilder()
	    	.connectTimeout(10, TimeUnit.SECONDS)
	    	.readTimeout(10, TimeUnit.SECONDS)
	    	.writeTimeout(30, TimeUnit.SECONDS)
	    	.cache(cache)
	    	.build();
	}
	
	/**
	 * 功能:发送post请求
	 */
	@Override
	public void post(String url, Map<String, Object> paramsMap,
			ICallback callback) {
		request(url, "POST", paramsMap, callback);
	}
	/**
	 * 功能:发送delete请求
	 */
	@Override
	public void delete(String url,Map<String, Object> paramsMap,
			ICallback callback) {
		request(url, "DELETE", paramsMap, callback);		
	}
	/**
	 * 功能:发送put请求
	 */
	@Override
	public void put(String url, Map<String, Object> paramsMap,ICallback callback) {
		request(url, "PUT", paramsMap, callback);
	}
	/**
	 * 功能:发送get请求
	 */
	@Override
	public void get(String url, Map<String, Object> paramsMap,
			ICallback callback) {
		request(url, "GET", paramsMap, callback);
	}
	/**
	 * 功能:发送请求
	 * @param url 路径
	 * @param httpMethod 方法名
	 * @param paramsMap 参数
	 * @param callback 回调接口
	 */
	private void request(final String url, final String httpMethod,
			final Map<String, Object> paramsMap, final ICallback callback) {
		Logger.debug(httpMethod + ":" + url);		
		// A map with a "need_login" key while AppSession.connected is false fails at once with
		// -3004; nothing is sent and nothing is added to pendingRequests.
		if (needLogin(paramsMap) && !AppSession.connected) {
			Logger.e(tag, "此请求需要登录，但当前与服务器连接断开");
			if(callback != null) {				
				postResult("{\"code\":\"-3004\",\"msg\":\"http连接异常\"}",
						false, callback);				
			}
		} else {
			final Request request = buildRequest(url, httpMethod, paramsMap);
			Logger.debug("headers=" + request.headers().toString());
			// 对请求进行去重
			boolean isCanLoadMoreReq = false;
			String requestKey = null;
			if (paramsMap == null) {
				requestKey = url;
			} else {
				requestKey = url + paramsMap.toString();
				// A "can_repeat" key skips the duplicate check, but its key is still recorded so
				// that its completion removes it like any other.
				if(paramsMap.containsKey("can_repeat")) {
					pendingRequests.add(requestKey);
					client.newCall(request).enqueue(new MyOkhttpCallback(requestKey, url, callback));
					isCanLoadMoreReq = true;
				}
			}
			if(!isCanLoadMoreReq) {
				// A request whose key is already pending is dropped with only a warning; its
				// callback is never called.
				if (pendingRequests.contains(requestKey)) {
					Logger.w(tag, requestKey + ":正在发送中，不要重复发送");
				} else {
					pendingRequests.add(requestKey);
					client.newCall(request).enqueue(new MyOkhttpCallback(requestKey, url, callback));
				}	
			}			
		}
	}

	/**
	 * 功能:http回调接口
	 *
	 */
	private class MyOkhttpCallback implements Callback {
		private String requestData;
		private String url;		
		private ICallback callback;

		public MyOkhttpCallback() {
			super();
		}
		public MyOkhttpCallback(String requestData, String url,ICallback callback) {
			super();
			this.requestData = requestData;
			this.url = url;		
			this.callback = callback;
		}

		@Override
		public void onFailure(Call call, IOException e) {
			// The key is removed before the result is posted, so a retry started from the callback
			// is not treated as a duplicate.
			pendingRequests.remove(requestData);
			Logger.warn("http 请求失败的原因===：" + e.toString());			
			if(e instanceof SocketTimeoutException) {
				postResult("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}",
						false, callback);
			} else if(e instanceof ConnectException) {
				postResult("{\"code\":\"-3004\",\"msg\":\"http连接异常\"}",
						false, callback);
			} else {
				postResult("{\"code\":\"-3000\",\"msg\":\"http请求失败\"}",
						false, callback);
			}
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			pendingRequests.remove(requestData);

			// isSuccessful covers codes 200 to 299; any other code closes the body and reports
			// -3000.
			if (response.isSuccessful()) {
				if (response.body() == null) {
					postResult("{\"code\":\"-3002\",\"msg\":\"http返回内容为空\"}",
							false, callback);
				} else if (response.body().contentType() == null) {
					response.body().close();
					postResult("{\"code\":\"-3001\",\"msg\":\"http返回内容类型错误\"}",
							false, callback);

					Logger.debug("Response[" + call.request().url().toString()
							+ "]" + "\n服务端未设置contentType，app不能解析此响应");
				} else {
					 // 返回值是json格式的返回
					 String str = null;
					String contentType = response.body().contentType().toString();
					Logger.debug("contentType=" + contentType);
					// JSON or plain-text bodies are handed over as success strings; any error code
					// inside the server's JSON is left for the callback to read.
					if (contentType.contains("/json") || contentType.contains("text/plain")) {
						// logic for json
						Logger.e("httpProcessor", "onResponse 1");
						str = response.body().string();
						postResult(str, true, callback);
					} else if (contentType.contains("text/html")) {

						// 返回的是网页类型，不处理
						Logger.debug("返回内容为网页类型, 要求为json，请检查："
								+ response.body().string());
						postResult("{\"code\":\"-3001\",\"msg\":\"http返回内容类型错误\"}",
								false, callback);
					} else {
						// logic for file
						// 返回值是文件的返回

						long contentLength = response.body().contentLength() + 1;						
						String dispositionHeader = response.header("Content-Disposition");
						Logger.debug("dispositionHeader=" + dispositionHeader);

						String fileName = null;
						if(contentType.contains("image")) {
							fileName = url
									.substring(url.lastIndexOf("/") + 1);
						} else if (dispositionHeader != null
								&& dispositionHeader.toLowerCase().contains("filename")) {
							// Takes the text after the last '=' and strips the surrounding quotes,
							// so attachment; filename="a.bin" yields a.bin.
							fileName = dispositionHeader
									.substring(dispositionHeader.lastIndexOf("=") + 1)
									.trim();
							if (fileName.startsWith("\"")
									&& fileName.endsWith("\"")) {
								fileName = fileName.substring(1,
										fileName.length() - 1);
							}
						} else {
							fileName = url.substring(url.lastIndexOf("/") + 1);
						}

						// The stream is passed on open; the receiver of the FileDownload owns it
						// and must read and close it, because the body stays open until then.
						InputStream is = response.body().byteStream();
						FileDownload fileDownload = new FileDownload();
						fileDownload.setFileName(fileName);
						// The size is contentLength() + 1, so a 1000-byte body gives 1001, and an
						// unknown length (-1) gives 0.
						fileDownload.setFileSize(contentLength);
						fileDownload.setInputStream(is);

						if(callback != null) {
							callback.onSuccess(fileDownload);
						}
						
						str = "fileName:" + fileName + " fileSize="
								+ contentLength;
					}
					Logger.debug("Response[" + call.request().url().toString()
							+ "]" + "\n" + str);
				}
			} else {
				Logger.debug("Response[" + call.request().url().toString()
						+ "]" + "\n" + response.toString());
				if (response.body() != null) {
					response.body().close();
				}
				postResult("{\"code\":\"-3000\",\"msg\":\"http请求失败\"}",
						false, callback);
			}
		}
	}
	
	/**
	 * 功能:创建请求
	 * @param url 路径
	 * @param httpMethod 方法名
	 * @param paramsMap 参数
	 */
	private Request buildRequest(String url, String httpMethod,
			Map<String, Object> paramsMap) {
		Request.Builder builder = new Request.Builder();
		// The same string is used both as the body and as the signature input, so the two always
		// match.
		String jsonStr = toParamString(paramsMap);
		if("POST".equalsIgnoreCase(httpMethod)) {
			// A POST with no usable params sends "{}", and "{}" is also what gets signed.
			if(TextUtils.isEmpty(jsonStr)) {
				jsonStr = "{}";
			}
			builder.url(url).post(buildBody(jsonStr));
		} else if("DELETE".equalsIgnoreCase(httpMethod)) {
			builder.url(url);
			// With a null map DELETE sends no body; with any map it sends a body, even an empty
			// string when only control keys were present.
			if(paramsMap == null) {
				builder.delete();
			} else {
				builder.delete(buildBody(jsonStr));	
			}
			
		} else if("PUT".equalsIgnoreCase(httpMethod)) {
			builder.url(url).put(buildBody(jsonStr));
		} else if("GET".equalsIgnoreCase(httpMethod)) {
			// GET sends no body, but jsonStr from the params still goes into the signature.
			builder.url(url).get();
		}
		
		if(needLogin(paramsMap)) {
			// needLogin has already ensured paramsMap is non-null here.
			addSignHeaders(builder, url, httpMethod.toUpperCase(), jsonStr, paramsMap.containsKey("need_uid"));
		}		
		if(paramsMap != null && paramsMap.containsKey("locale")) {
			// The "locale" value is cast, so it must be a String.
			builder.header("locale", (String)paramsMap.get("locale"));
		}
		return builder.build();
	}
	
	private boolean needLogin(Map<String, Object> paramsMap) {
		return paramsMap != null && paramsMap.containsKey("need_login");
	}
	
	private void addSignHeaders(Request.Builder builder, String httpUrl, String httpMethod, String jsonStr,
			boolean needUid) {
		// When the session is disconnected no sign headers are added; request only blocks the call
		// if the connection was already down before it was built.
		if(AppSession.connected) {
			int pos = httpUrl.indexOf('?');
			// Strips the query string so that it takes no part in the signature.
			if(pos > 0) {
				httpUrl = httpUrl.substring(0, pos);
			}
			
			String openId = AppSession.user.getOpenId();
			String ts = String.valueOf(System.currentTimeMillis() + AppSession.lastActiveTime);
		            
			// 获取path
			String str = httpUrl.substring(httpUrl.indexOf(':') + 3);
			if(str.contains("?")) {
				str = str.substring(0, str.indexOf("?"));
			}
			str = str.substring(str.indexOf('/'));
		            
			// The signature input is method + path + body + ts + API key, hashed by
			// AppUtils.sha1Digest; the server has to rebuild it in this same order.
			String srcSign = httpMethod + str + jsonStr + ts + AppSession.user.getAPIkey();

			// 不记录API key
			Logger.debug("srcSign:" + httpMethod + str + jsonStr + ts);
			String sign = AppUtils.sha1Digest(srcSign);
			// A null openId is sent as an empty header rather than being left out.
			builder.header("ts", ts).header("openId", (openId == null ? "" : openId)).header("sign", sign);
			if(needUid) {
				builder.header("uid", AppSession.user.getUid());
			}			
		}
	}
	
	private RequestBody buildBody(String jsonStr) {
		Logger.debug("params:" + jsonStr);
		return RequestBody.create(MediaType.parse(mediaTypeJson), jsonStr);
	}
	
	/**
	 * 功能:将Map<String, Object>转换成String	
	 */
	private String toParamString(Map<String, Object> paramsMap) {
		String jsonStr = "";
		if(paramsMap == null) {
			return jsonStr;
		}
		// A "json_string" entry is sent verbatim as the whole body, and all other entries are then
		// ignored for the body.
		if(paramsMap.containsKey("json_string")) {
			jsonStr = (String)paramsMap.get("json_string");
		} else {
			JSONObject jObject = new JSONObject();
			for(String key : paramsMap.keySet()) {
				// Control keys only steer this class and are never sent; null values are skipped,
				// and a map left empty yields "" rather than "{}".
				if("locale".equals(key) 
						|| "need_login".equals(key)
						|| "can_repeat".equals(key)
						|| "need_uid".equals(key)) {
					continue;
				}
				Object val = paramsMap.get(key);
				if (val != null) {
					try {
						jObject.put(key, val);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			}
			if(jObject.length() > 0) { 
				jsonStr = jObject.toString();
			}	
		}		
		return jsonStr;
	}

	
	private void postResult(final String result, final boolean success,
			final ICallback callback) {
		// With a null callback the result is dropped and nothing is posted.
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (success) {
						callback.onSuccess(result);
					} else {
						callback.onFailed(result);
					}
				}
			});
		}
	}
	
	public void clearPending() {
		// Empties the list shared by all instances; calls still in flight later remove keys that
		// are already gone, which has no effect.
		pendingRequests.clear();
	}


}
