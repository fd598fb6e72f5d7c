package com.garrevan.base.util;

import com.garrevan.base.define.Constant;
import com.garrevan.base.request.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an ApiRequest over HTTP: its method, URL and body, then hands the reply to the request.
 * A JSON reply goes to parseResponse; a failed status to failWith(status); no connection to
 * failOffline. A request that does not parse its reply (shouldParse false) may get a file: a reply
 * that is not JSON is saved under the working folder and the request gets {"fileName": name}.
 */
public class HttpExecutor {

	private static final String TAG = HttpExecutor.class.getSimpleName();
	private static final int TIMEOUT_MILLIS = 15000;
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** Runs the request on a background thread. */
	public static void submit(final ApiRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				execute(request);
			}
		});
	}

	public static void execute(ApiRequest request) {
		execute(request, null);
	}

	/** Runs the request on the calling thread, with the given extra headers. */
	public static void execute(ApiRequest request, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(request.getFullUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setRequestMethod(request.getMethod());
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			String body = request.getBody();
			if (body != null && !"GET".equals(request.getMethod())) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			request.setStatusCode(status);
			if (status < 200 || status >= 300) {
				Logger.e(TAG, request.getFullUrl() + " -> HTTP " + status);
				request.failWith(String.valueOf(status));
				return;
			}
			String type = conn.getContentType();
			if (!request.isShouldParse() && type != null && !type.contains("json") && !type.startsWith("text/")) {
				String fileName = saveFile(conn);
				request.parseResponse(new JSONObject().put("fileName", fileName).toString());
			} else {
				request.parseResponse(new String(readAll(conn.getInputStream()), "UTF-8"));
			}
		} catch (IOException e) {
			Logger.e(TAG, request.getFullUrl() + " -> " + e);
			request.failOffline();
		} catch (JSONException e) {
			Logger.e(TAG, request.getFullUrl() + " -> bad reply: " + e.getMessage());
			request.failWith(e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String saveFile(HttpURLConnection conn) throws IOException {
		String disposition = conn.getHeaderField("Content-Disposition");
		String fileName;
		if (disposition != null && disposition.contains("filename=")) {
			fileName = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
			fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		} else {
			String path = conn.getURL().getPath();
			fileName = path.substring(path.lastIndexOf('/') + 1);
		}
		File dir = new File(Constant.cloudWindowUrl);
		dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			out.write(readAll(conn.getInputStream()));
		} finally {
			out.close();
		}
		return fileName;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		return buf.toByteArray();
	}
}
