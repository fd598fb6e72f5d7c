/*
 * Keeps each device model's web resource package under Constant.cloudWindowUrl in step with the
 * server. checkDeviceMd5s sends all model ids in one POST and passes each returned MD5 to
 * verifyDeviceMd5. On a mismatch, downloadDeviceConfig fetches the zip, saveDownloadedFile streams
 * it to disk, and unzipDeviceConfig extracts it. updateDeviceStatus then reloads properties and
 * config and posts message 2030. applyZipPackage handles a zip already on disk: it removes other
 * versions, reuses the extracted folder when it looks complete, or re-extracts it on a background
 * thread.
 */
package com.garrevan.view.util;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.define.ThirdPartyAppConfig;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.domain.DeviceType;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.HttpProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备配置资源的检测、下载、更新
 */
public class DeviceResourceUpdater {
	private static final String TAG = DeviceResourceUpdater.class.getSimpleName();
	
	/**
	 * 设备配置的压缩文件是否已经解压
	 */
	public static boolean isZipUpToDate(String folder, String zipName) {
		// Returns false when the zip is absent or unreadable; a corrupt or unreadable zip is also
		// deleted so that a later check downloads it again.
		boolean result = false;
		File file = new File(Constant.cloudWindowUrl + File.separator + zipName);
    	if(file.exists()){
    		ZipFile zipFile = null;
    		try {
    			zipFile = new ZipFile(file);
    			// ZipFile.size() counts every entry, so a zip with 12 entries is current only when
    			// the folder count is 12 or more; 10 files gives false and forces a re-extract.
    			long zipSize = zipFile.size();
    			long fileSize = ImageFileHelper.countFiles(new File(Constant.cloudWindowUrl + File.separator + folder), true);
    			if(zipSize <= fileSize){
    				result = true;
    			}
    		}
    		catch (ZipException e) {
    			Logger.d(TAG, "zip文件已损坏，或不是zip文件:" + zipName);
				file.delete();
			}
    		catch (IOException e) {
    			Logger.d(TAG, "读取zip文件出错:" + zipName);
    			file.delete();
			}
			finally{
				if(zipFile != null){
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
    		if(!result){
    			Logger.d(TAG,"文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
    		}
    	}
		return result;
	}
	
	private static void deleteOldVersions(String folder, String zipName) {
		// 删除旧的zip压缩包
		File cacheDir = new File(Constant.cloudWindowUrl);
		File[] files = cacheDir.listFiles();
		if(files != null){
			for(File file: files){
				// Matches files whose name before the last underscore equals folder: for folder
				// "lamp", "lamp_3.zip" matches but "lamp_pro_2.zip" does not, because its prefix
				// is "lamp_pro".
				if(file.isFile() && file.getName().lastIndexOf("_") != -1 && file.getName().substring(0, file.getName().lastIndexOf("_")).equals(folder)) {
					if(!file.getName().equals(zipName)){
						Logger.i(TAG, "delete old version zip:" + file.getName());
	        			file.delete();
					}
				}
			}
		}
    }
	
	/**
	 * Returns true when config was loaded at once or an unzip thread was started, so true does not
	 * mean extraction succeeded; it returns false when the zip is missing.
	 */
	public static boolean applyZipPackage(final String zipName, final String folder, final String modelId) {
		boolean result = false;
		deleteOldVersions(folder, zipName);
		File file = new File(Constant.cloudWindowUrl + File.separator + zipName);
    	if(file.exists()){
    		if(isZipUpToDate(folder, zipName)) {
    			PropertiesLoader.loadProperties(modelId, folder);
    			ConfigLoader.loadConfig(modelId, folder);
    			result = true;
    		}
    		else{
    			if(ImageFileHelper.hasFileInDir("", zipName)) {
    				// The method returns before this thread finishes, and the loaders run on this
    				// thread only after the new folder is in place.
    				Thread thread = new Thread("UnzipThread") {
    					@Override
    					public void run() {
							try {
								// Extracting into "<folder>_bak" leaves the old folder intact if
								// unzipping throws; in that case nothing is deleted and no loader
								// runs.
								ZipUtil.unzipFile(Constant.cloudWindowUrl + File.separator + zipName, Constant.cloudWindowUrl + File.separator + folder + "_bak");
								Logger.i(TAG, "解压完成。");

								ImageFileHelper.deleteCachedFile("", folder);
								Logger.i(TAG, "删除原文件。");

								ImageFileHelper.renameFile("", folder + "_bak",folder);
								Logger.i(TAG, "移动文件。");

								String content = ImageFileHelper.readTextFile(folder,"index.html");
								if(content != null){
									// Turns the absolute SDK script path in index.html into a path
									// relative to the extracted folder.
									content = content.replace("/js/machtalk_ws_sdk.js", "js/machtalk_ws_sdk.js");
									ImageFileHelper.writeTextFile(folder, "index.html", content);
								}

								PropertiesLoader.loadProperties(modelId, folder);
								ConfigLoader.loadConfig(modelId, folder);
								Logger.i(TAG, "设备配置压缩包解压完成！");
							} catch (IOException e) {
								Logger.d(TAG,e.getMessage());
							}
    					}
    				};
    				thread.start();
    				result = true;
    			}
    		}
    	}
    	return result;
	}
    
	/**
	 * 校验指定设备的配置信息是否有变动，MD5值不同则需要重新下载。
	 */
	public static void checkDeviceMd5s(final ArrayList<DeviceType> devices) {
		// Besides skipping a useless request, this guard is needed because deleteCharAt on an
		// empty builder would use index -1 and throw.
		if(devices == null || devices.size() == 0){
			return;
		}
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onSuccess(Object obj) {
				Custom custom = (Custom) obj;
				handleMd5Response(custom);
			}
			@Override
			public void onFailed(String failInfo) {
				Logger.d(TAG, "请求所有设备Md5失败 - " + failInfo);
			}
			
			public void handleMd5Response(Custom custom) {
				try {
					JSONObject jsonObj = new JSONObject(custom.getContent());
					if(!jsonObj.has("models")) {
						Logger.d(TAG, "请求多个设备MD5值返回结果异常.");
						return;
					}
					JSONArray jsonArr = jsonObj.getJSONArray("models");
					if(jsonArr != null && jsonArr.length() > 0) {
						// Results are matched to devices by position, so when the counts differ no
						// device is verified at all.
						if(jsonArr.length() != devices.size()) {
							Logger.d(TAG, "查询所有设备MD5请求与返回结果的MD5个数不同");
						}
						else{
							for(int i = 0; i < devices.size(); i++) {
								verifyDeviceMd5(devices.get(i), jsonArr.getString(i));
							}
						}
					}
					else{
						Logger.d(TAG, "请求多个设备MD5值返回结果异常.");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		String url = ServerEnvironment.appApiUrl + "/config/md5/" + ThirdPartyAppConfig.appCode;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("need_login", AppGlobals.getLocale().toString());
		// 构造所有设备信息以逗号分开
		StringBuilder sb = new StringBuilder();
		for(DeviceType d : devices){
			sb.append(d.getModelId()).append(",");
		}
		// Drops the trailing comma, e.g. "a,b," becomes "a,b".
		sb.deleteCharAt(sb.length() - 1);
		params.put("models", sb.toString());
		params.put("appId", ThirdPartyAppConfig.appCode);
		
		HttpProxy.instance().post(url, params, callback);
	}

	/**
	 * On success properties load before config. On failure the detail check is cleared and the
	 * status set to None. Either way the model's Home cards are redrawn (message 2030).
	 */
	public static void updateDeviceStatus(DeviceType device, boolean success) {
		if (success) {
			PropertiesLoader.loadProperties(device.getModelId(), device.getFolder());
			ConfigLoader.loadConfig(device.getModelId(), device.getFolder());

			device.setStatus(DeviceType.Status.Normal);
		} else {
			device.setCheckDetail(false);
			device.setStatus(DeviceType.Status.None);
		}
		// Sent in both branches, so the UI refreshes on failure as well as on success.
		HandlerRegistry.sendMsg(2030, device.getModelId());
	}
	
	/**
	 * 校验指定设备的配置文件是否有变动，通过对比MD5值。
	 * @param device
	 * @param remoteMd5 服务器文件md5
	 */
	public static void verifyDeviceMd5(DeviceType device, String remoteMd5) {
		String localMd5 = CommonUtils.fileDigest(new File(Constant.cloudWindowUrl + File.separator + device.getZipFileName()));
		// A null local digest, or a null remote value, also triggers a download; the string
		// comparison is case-sensitive.
		if (localMd5 == null || !localMd5.equals(remoteMd5)) {
			Logger.d(TAG, "设备[" + device.getFolder() + "]的配置信息有有变动，需要重新下载！" + localMd5 + "   " + remoteMd5);
			downloadDeviceConfig(device);
		}
	}
	
	public static void unzipDeviceConfig(DeviceType device, String zipName) {
		if (!ImageFileHelper.hasFileInDir("", zipName)) {
			Logger.d(TAG, zipName + "不存在！");
			updateDeviceStatus(device, false);
			return;
		}
		Logger.d(TAG, "zipName:" + zipName);
		// The target folder comes from the zip name up to its last underscore, e.g. "lamp_3.zip"
		// gives "lamp". With no underscore the method does nothing, and neither the status nor
		// message 2030 is updated.
		int theZipNameKey = zipName.lastIndexOf("_");
			if (theZipNameKey != -1) {
				String folder = zipName.substring( 0,theZipNameKey);
				try {
					// The branch is chosen by whether device.getFolder() exists, while the
					// extract, delete and rename paths use the name derived from the zip.
					if (ImageFileHelper.hasFileInDir("", device.getFolder())) {
						ZipUtil.unzipFile(Constant.cloudWindowUrl + File.separator + zipName, Constant.cloudWindowUrl + File.separator + folder + "_bak");
						Logger.i(TAG, "解压完成。" + zipName);
						ImageFileHelper.deleteCachedFile("", folder);
						Logger.i(TAG, "删除原文件。");
						ImageFileHelper.renameFile("", folder + "_bak",folder);
						Logger.i(TAG, "移动文件。");
						String content = ImageFileHelper.readTextFile(device.getFolder(),"index.html");
						if(content != null){
							content = content.replace("/js/machtalk_ws_sdk.js","js/machtalk_ws_sdk.js");
							ImageFileHelper.writeTextFile(device.getFolder(), "index.html", content);
						}
					} else {
						// With no existing folder there is nothing to preserve, so the zip is
						// extracted straight into place and the elapsed time is logged.
						long before = System.currentTimeMillis();
						ZipUtil.unzipFile(Constant.cloudWindowUrl+ File.separator + zipName, Constant.cloudWindowUrl + File.separator + folder);
						String content = ImageFileHelper.readTextFile(folder,"index.html");
						if(content != null){
							content = content.replace("/js/machtalk_ws_sdk.js","js/machtalk_ws_sdk.js");
							ImageFileHelper.writeTextFile(folder, "index.html", content);
						}
						Logger.i(TAG, "设备[" + device.getFolder() + "]配置压缩包解压完成！用时：" + (System.currentTimeMillis() - before) + "ms");
					}
					updateDeviceStatus(device, true);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.d(TAG, "设备[" + device.getFolder() + "]的配置压缩包解压失败！");
					updateDeviceStatus(device, false);
				}
			}
	}
	
	/**
	 * 下载指定设备的配置包
	 */
	public static void downloadDeviceConfig(final DeviceType device) {
		// 暂停一下
		try {
			// Blocks the calling thread for 100 ms before anything else, even when device is null.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if(device == null){
			return;
		}
		
		String url = ServerEnvironment.appApiUrl + "/config/" + device.getModelId() + "/" + ThirdPartyAppConfig.appCode;
		
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("need_login", "");
        params.put("model", device.getModelId());
        params.put("appId", ThirdPartyAppConfig.appCode);
        params.put("need_uid", "");
        
        HttpCallback callback = new HttpCallback<FileDownload>() {
			@Override
			public void onSuccess(FileDownload obj) {
				try {
					FileDownload download = obj;
					// Only progress is forwarded to the device. If saving throws, no unzip runs
					// and the status is set to failed.
					saveDownloadedFile(download, null, new HttpCallback() {
						@Override
						public void onSuccess(Object obj) {
						}
						@Override
						public void onFailed(String failInfo) {
						}
						@Override
						public void onProgress(int progress) {
							// The percent is stored before message 2031 is sent, so a handler of
							// that message reads the new value from the device.
							device.setPercent(progress);
							HandlerRegistry.sendMsg(2031, device.getModelId());
						}
					});
					// The server-supplied file name both names the saved file and determines the
					// extraction folder in unzipDeviceConfig.
					String zipName = download.getFileName();
					
					Logger.i(TAG,"设备资源文件" + device.getFolder() + "下载成功，准备解压...");
					unzipDeviceConfig(device,zipName);
				} catch (IOException e) {
					e.printStackTrace();
					updateDeviceStatus(device, false);
				}
			}
			@Override
			public void onFailed(String failInfo) {
				updateDeviceStatus(device, false);
				Logger.d(TAG, "设备资源文件" + device.getFolder() + "下载失败 - " + failInfo);
			}
		};
		HttpProxy.instance().get(url, params, callback);
	}
	
	/**
	 * 从网络获取的文件数据流写入本地文件
	 * @param download	文件数据流对象
	 * @param folder	存储目录(相对于Constant.cloudWindowUrl的路径)
	 * @param callback	进度回调
	 * @throws IOException
	 */
	private static void saveDownloadedFile(FileDownload download, String folder, HttpCallback callback) throws IOException{
		InputStream is = download.getInputStream();
		String fileName =  download.getFileName();
		long fileSize = download.getFileSize();
		if (fileName == null){
			throw new NullPointerException();
		}
		// With folder null, as in downloadDeviceConfig, the file goes straight into
		// Constant.cloudWindowUrl.
		String filePath = Constant.cloudWindowUrl + File.separator;
		if(folder != null){
			filePath += folder + File.separator;
		}
		String fileUrl = filePath + fileName;
		// Rejects names such as "../x.zip" whose resolved path falls outside the target directory;
		// the stream is closed before throwing because the finally below is not yet in force.
		if (!isInsideDir(new File(filePath), new File(fileUrl))) {
			is.close();
			throw new IOException("Invalid file name: " + fileName);
		}
		try {
		if (ImageFileHelper.hasFileInDir(filePath, fileName)) {
			Logger.i(TAG, "文件" + fileName + "存在,删除");
			(new File(fileUrl)).delete();
		}
		// Writing happens only if no file remains; if the old file could not be deleted, the
		// stream is closed and the method returns without writing.
		if (ImageFileHelper.hasFileInDir(filePath, fileName) == false) {
			File fileDir = new File(filePath);
			if (!fileDir.isDirectory() && !fileDir.mkdirs()) {
				Logger.i(TAG, "Create folder failed!" + folder);
				throw new IOException("Create folder failed!" + folder);
			}
			
			FileOutputStream out = new FileOutputStream(new File(fileUrl));
			try {
			int len=0;
			byte[] buf=new byte[512];
			long total = 0; // 已下载总字节数
			// An unknown size of 0 is treated as 10000 bytes, so the reported percent can go past
			// 100 for larger files.
			long totalSize = fileSize == 0 ? 10000 : fileSize;
			int percent = 0;
			int pre = 0;
			while((len = is.read(buf))!= -1){
				total+=len;
				if(callback != null){
					// Example with fileSize 10240: the first read of 512 bytes gives 5, which is
					// not more than 5 above 0. The second read gives 10, which fires a callback
					// and sets pre to 10.
					percent = (int) (total * 1.0f / totalSize * 100);
					// 进度增长超过5%时回调一次
					if(percent - pre > 5){
						pre = percent;
						callback.onProgress(percent);
					}
				}
				out.write(buf, 0, len);
			}
			} finally {
				// Closing the output in its own finally releases the file even when a read or
				// write throws midway.
				out.close();
			}
		}
		} finally {
			is.close();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so the containment test is made on the real
	 * locations.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// getCanonicalPath drops any trailing separator. Re-adding it stops "/x/cache2/f" from
		// passing as inside "/x/cache".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
