/*
 * Maps server error codes to messages read from a locale-specific properties file, and downloads
 * that file when it is missing. setLocale is the entry point: it loads an existing file into the
 * shared Properties, or else starts an asynchronous download that saveDownloadedFile writes to
 * disk. The download callback does not load the properties itself. A later getMessage that finds
 * the table empty calls setLocale again, which then loads the saved file.
 */
package com.garrevan.base.errorcodes;

import android.text.TextUtils;

import com.garrevan.base.R;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.http.core.ICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ErrorCodeManager {
	private static final String TAG = ErrorCodeManager.class.getSimpleName();
	private static ErrorCodeManager instance = null;
	
	/**
	 * Set once when the class loads, from the locale at that moment; later setLocale calls do not
	 * change which file is read.
	 */
	public static String errorCodesFileName = "Errorcodes_" + AppGlobals.getLocale().toString() + ".properties";
	
	/**
	 * Kept so getMessage can retry setLocale. It stays null until setLocale runs, and while it is
	 * null there is no retry.
	 */
	private String locale = null;
	/**
	 * Counts the downloads started during this instance's life; after 10, setLocale starts no
	 * more.
	 */
	private int retryCount = 0;

	private Properties properties = new Properties();
	
	private ErrorCodeManager() {
		
	}
	
	public static ErrorCodeManager getInstance() {
		if (instance == null) {
			instance = new ErrorCodeManager();
		}
		return instance;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
		//本地已有错误码文件时先加载进properties
        if (ImageFileHelper.hasFileInDir("", errorCodesFileName)) {
            loadProperties();
        }
		//本地没有，就联网下载一个
		if (NetworkUtil.isNetworkAvailable(AppGlobals.appContext) && !ImageFileHelper.hasFileInDir("", errorCodesFileName))  {
			Logger.error(TAG, "错误码文件不存在，需要下载.");
			if (retryCount < 10) {
				retryCount ++;
				downloadErrorCodes();	
			}
		}
	}
	
	public void loadProperties() {
    	InputStream is = null;
		try {
			//先读取当前语言的错误码文件，没有则读取中文的错误码文件
			is = ImageFileHelper.openFileStream("", errorCodesFileName);
			Logger.info(TAG, "errorsfilename:"+errorCodesFileName);
			if (is == null) {
				is = ImageFileHelper.openFileStream("", "Errorcodes_zh_CN.properties");
			}
			if (is != null) {
				// Properties.load reads the stream as ISO-8859-1 and adds to the keys already
				// loaded, overwriting any duplicates.
				properties.load(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getMessage(String errorCode) {
		// A null or empty code returns null, not the fallback text.
		if (TextUtils.isEmpty(errorCode)) {
			return null;
		}
		if (properties != null) {
			Object object = properties.get(errorCode);
			if (object != null) {
				try {
					// Turns the ISO-8859-1 chars that Properties.load produced back into bytes and
					// decodes those bytes as UTF-8, so UTF-8 text in the file comes out right.
					return new String(((String)object).getBytes("ISO-8859-1"), "utf-8");
				} catch (UnsupportedEncodingException e) {
					Logger.error(TAG, "错误码转化为错误信息失败：" + e.getMessage());
					return CommonUtils.getString(R.string.tip_server_unconnect);
				}
			} else {
				// An empty table means nothing has loaded yet. Calling setLocale retries the load
				// or the download, but this call still returns the fallback text.
				if (properties.size() == 0 && locale != null) {
					setLocale(locale);
				}
			}
		}
		return CommonUtils.getString(R.string.tip_server_unconnect);
	}

	public String getMessageByCode(int errorCode) {
		return getMessage(String.valueOf(errorCode));
	}
	
	public void downloadErrorCodes() {
			HttpCallback<FileDownload> getImageCallback = new HttpCallback<FileDownload>() {
				@Override
				public void onSuccess(FileDownload obj) {
					FileDownload file = obj;
					String fileName = file.getFileName();
					try {
						//如果错误码文件已存在，先删除
						if (ImageFileHelper.hasFileInDir(null, fileName)) {
							Logger.info(TAG, "文件" + fileName + "存在,删除");
							// saveDownloadedFile checks and deletes the file again; both build the
							// path from Constant.cloudWindowUrl.
							File file2 = new File(Constant.cloudWindowUrl + File.separator + fileName);
							file2.delete();
						}
						saveDownloadedFile(file);
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception from saving, including the NullPointerException for a
						// missing file name, is only logged.
						onFailed("file download fail");
					}
					
				}
				
				@Override
				public void onFailed(String msg) {
					Logger.error(TAG, "错误码文件下载失败 - " + msg);
				}
			};
			
			// Asks for the file for AppGlobals' current locale, not the locale field.
			requestErrorCodesFile(AppGlobals.getLocale().toString(), getImageCallback);
	}
	
	/**
	 * @param locale 语言
	 * @param callback 回调
	 */
	private static void requestErrorCodesFile(String locale, ICallback callback) {
		String segment = "/errorcodes/file/" + locale;
		String url = ServerEnvironment.apiV2Url + segment;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("locale", locale);
		HttpProxy.instance().get(url, params, callback);
	}
	
	private void saveDownloadedFile(FileDownload file) throws IOException {
		String fileName = file.getFileName();
		if (fileName == null) {
			throw new NullPointerException();
		}
		
		InputStream inputStream = file.getInputStream();
		String filePath = Constant.cloudWindowUrl + File.separator + fileName;
		
		if (ImageFileHelper.hasFileInDir(null, fileName)) {
			Logger.info(TAG, "文件" + fileName + "存在,删除");
			File file2 = new File(filePath);
			file2.delete();
		}
		
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(new File(filePath));
			
			byte[] buf = new byte[512];
			int len = 0;
			// Copies 512 bytes at a time until read returns -1.
			while ((len = inputStream.read(buf)) != -1) {
				fileOutputStream.write(buf, 0, len);
			}
			fileOutputStream.close();
			// Setting the stream to null marks success, so the finally block closes the stream and
			// deletes the partial file only when the copy threw partway through.
			fileOutputStream = null;
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				new File(filePath).delete();
			}
			// The download stream is closed whether the copy succeeds or fails.
			inputStream.close();
		}
	}
}
