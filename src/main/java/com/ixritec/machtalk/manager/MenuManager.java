/*
 * Loads cooking menus (Guide objects) from zip packages in the menu folder under Config2.basePath,
 * downloads and unpacks them when they are missing, and sends menu commands to devices through
 * DeviceMessageManager. getMenu checks the in-memory menuList, then the zip on disk, and
 * re-extracts the zip when the extracted folder looks stale. It then reads cmd.json, converts the
 * older actsType layout to actsOpt, and caches the resulting Guide. updateMenu and downloadMenu
 * fetch a zip through HttpProxy; saveDownload writes it, and unzipMenu extracts it into a _bak
 * folder that is then swapped into place. computeStep reconciles the step numbers a device reports
 * with a menu's step layout.
 */
package com.ixritec.machtalk.manager;

import android.text.TextUtils;

import com.ixritec.machtalk.bean.Guide;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.socket.message.MenuMessage;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.Config2;
import com.ixritec.machtalk.util.FileUtils;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 菜谱管理
 */
public class MenuManager {
	private static final String TAG = MenuManager.class.getSimpleName();

	/**
	 * 大于该值的菜谱id为自定义菜谱
	 */
	public final static int BUILTIN_MENU_LIMIT = 1077;

	/**
	 * Created in the static initializer; the constructor is public, so other instances with
	 * separate caches can also exist.
	 */
	private static MenuManager INSTANCE;

	/**
	 * In-memory cache, not synchronized. getMenu adds to it after a miss, and updateMenu removes
	 * an entry whose MD5 no longer matches.
	 */
	private List<Guide> menuList;

	static {
		INSTANCE = new MenuManager();
	}

	public MenuManager() {
		menuList = new ArrayList<Guide>();
	}

	/**
	 * 查询菜谱，无则下载.
	 *
	 * @param menuId
	 * @param isNotice 本地不存在时是否下载
	 * @return
	 */
	public Guide getMenu(String menuId, boolean isNotice) {
		if (!isSdkInitialized()) {
			return null;
		}

		Guide _menu = null;

		// 从Cache查找菜谱
		for (Guide tmp : menuList) {
			if (tmp.getMenuId().equals(menuId)) {
				_menu = tmp;
				break;
			}
		}

		// A null or empty id that is not in the cache skips loading, so getMenu returns null.
		if (_menu == null && !TextUtils.isEmpty(menuId)) {
			// 检查菜谱id不能小于1
			if (Integer.parseInt(menuId) - 1 < 0) {
				Logger.debug(TAG, "menu id[" + menuId + "]not found");
				return null;
			}

			// 判断菜谱是否存在
			boolean isExist = FileUtils.exists("menu", menuId + ".zip");
			// An existing zip is re-extracted only when isZipUpToDate says the folder is stale.
			// Unzip errors are printed, and reading continues with whatever cmd.json is already on
			// disk.
			if (isExist) {//文件存在
				if (!isZipUpToDate(menuId)) {
					// 解压菜谱的压缩包
					try {
						unzipMenu(menuId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (isNotice) {

				Logger.debug(TAG, "menu file [" + menuId + "] not found, need download");
				// Ids above BUILTIN_MENU_LIMIT use the cmd endpoint: "1078" maps to
				// /cookbook/cmd/1078, while "12" maps to /cookbook/download/executeZip/12.zip. The
				// download is asynchronous, so this call returns null, and a later call finds the
				// zip.
				String url = Integer.valueOf(menuId) > BUILTIN_MENU_LIMIT ?
						Server.menuHost + "/cookbook/cmd/" + menuId : Server.menuHost + "/cookbook/download/executeZip/" + menuId + ".zip";
				updateMenu(url, null, null, null);
				return null;

			}

			// Reached when the zip exists, or when it is missing and isNotice is false; in that
			// case cmd.json is read from an already extracted folder if one is present.
			String menuJson = readMenuJson(menuId);

			if (menuJson == null) {
				Logger.debug(TAG, "menu [" + menuId + "] not found");
				return null;
			}

			// 兼容actsType格式，转换为actsOpt格式
			if (menuJson.contains("actsType")) {
				try {
					JSONObject json = new JSONObject(menuJson);
					JSONObject json2 = json.optJSONObject("acts");
					if (json2 == null) {
						Logger.debug(TAG, "菜谱错误，请检查平台上配置的菜谱：" + menuJson);
						return null;
					}

					JSONObject json3 = new JSONObject();
					json3.put("cmd", "actsOpt");
					json3.put("id", json2.optString("actsid"));
					json3.put("name", json2.optString("name"));
					json3.put("total", json2.optString("totalStep"));

					JSONArray steps = new JSONArray();
					JSONArray steps2 = json2.optJSONArray("steps");
					if (steps2 != null) {
						for (int i = 0; i < steps2.length(); i++) {
							JSONObject stepJson = steps2.getJSONObject(i);
							JSONObject stepJson2 = new JSONObject();
							stepJson2.put("pause", "1".equals(stepJson
									.optString("auto")) ? "0" : "1");
							stepJson2.put("notice",
									stepJson.optString("startNotice"));
							stepJson2.put("time",
									stepJson.optString("worktime"));

							JSONObject opts = new JSONObject();
							JSONArray opts2 = stepJson.optJSONArray("opts");
							if (opts2 != null) {
								for (int j = 0; j < opts2.length(); j++) {
									JSONObject optJson = opts2
											.getJSONObject(j);
									String dvids = optJson.getString("dvid");
									String values = optJson
											.getString("value");
									opts.put(dvids, values);
								}
								// Placed inside the null check, so a step without an opts array
								// gets no opts key at all.
								stepJson2.put("opts", opts);
							}

							steps.put(stepJson2);
						}
					}

					json3.put("steps", steps);

					menuJson = json3.toString();

				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
			_menu = new Guide();
			_menu.setMenuId(menuId);
			_menu.setJson(menuJson);

			// 赋初值
			try {
				JSONObject o = new JSONObject(menuJson);
				_menu.setName(o.optString("name"));
				// The current step starts at the menu's total step count.
				_menu.setCurrentStep(Integer.parseInt(o.optString("total")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 添加到缓存
			addMenu(_menu);
		}

		return _menu;
	}

	private void addMenu(Guide menu) {
		menuList.add(menu);
	}

	private void removeMenu(Guide menu) {
		menuList.remove(menu);
	}

	public static MenuManager getInstance() {
		return INSTANCE;
	}

	/**
	 * 检查zip菜谱是否已解压.
	 *
	 * @param menuId
	 * @return true: 已是最新的菜谱, 不需要再解压, false: 需要解压
	 */
	private static boolean isZipUpToDate(String menuId) {
		// Freshness test: the menu counts as up to date when the zip has no more entries than the
		// extracted folder has files. For example, 5 entries and 5 files is up to date, but 5
		// entries and 3 files means re-extract. A missing, corrupt or unreadable zip leaves r
		// false.
		boolean r = false;

		String zipPath = menuId + ".zip";
		java.io.File fileZip = new java.io.File(Config2.basePath + java.io.File.separator + "menu", zipPath);
		if (fileZip.exists()) {
			ZipFile zipFile = null;

            /* 检查压缩包中的文件数与菜谱文件夹中的文件数 */
			try {
				zipFile = new ZipFile(fileZip);
				long zipLen = zipFile.size();

				File fileMenu = new File(Config2.basePath + java.io.File.separator
						+ "menu", menuId);
				long menuLen = FileUtils.countFiles(fileMenu, true);

				if (zipLen <= menuLen) {
					r = true;
				}

			} catch (ZipException e) {
				Logger.debug(TAG, "zip文件已损坏，或不是zip文件");
			} catch (IOException e) {
				Logger.debug(TAG, "读取zip文件出错");
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (!r) {
				Logger.debug(TAG,
						"菜谱文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
			}

		}

		return r;
	}

	private boolean unzipMenu(String menuId) throws Exception {
		String menuZipPath = menuId;

		// Accepts either an id or a file name: "12.zip" gives id "12" and path "12.zip", and "12"
		// gives path "12.zip". The download callback passes the file name.
		if (menuId.endsWith(".zip")) {
			menuId = menuId.substring(0, menuId.indexOf(".zip"));
		} else {
			menuZipPath += ".zip";
		}

		// 检查菜谱是否存在
		java.io.File srcFile = new java.io.File(Config2.basePath + java.io.File.separator
				+ "menu" + java.io.File.separator + menuZipPath);
		if (!srcFile.exists()) {
			return false;
		}

		// 压缩包存在时解压缩
		boolean r = FileUtils.exists("menu", menuZipPath);

		if (r) {
			// The zip is extracted into <id>_bak before the old folder is deleted and the _bak
			// folder renamed. If unzip throws, the delete and rename are never reached, so the old
			// folder stays in place.
			String targetFolder = Config2.basePath + java.io.File.separator + "menu" + java.io.File.separator
					+ menuId + "_bak";
			FileUtils.unzip(Config2.basePath + java.io.File.separator + "menu"
					+ java.io.File.separator + menuZipPath, targetFolder);
			Logger.info(TAG, "解压完成。");

			FileUtils.delete("menu", menuId);
			Logger.info(TAG, "删除原文件。");

			FileUtils.rename("menu", menuId + "_bak", menuId);
			Logger.info(TAG, "移动文件。");
		}

		return r;
	}

	private String readMenuJson(String menuId) {
		// Reads cmd.json from menu/<id>; getMenu treats a null result as a missing menu.
		String menuJson = FileUtils.readText("menu"
				+ java.io.File.separator + menuId, "cmd.json");
		return menuJson;
	}

	/**
	 * 更新cloud端的菜谱.
	 *
	 * @param menuUrl
	 * @param menuId
	 * @param md5
	 * @param cb
	 */
	public void updateMenu(String menuUrl, String menuId, String md5,
						   final ICallback cb) {
		if (!isSdkInitialized()) {
			return;
		}

		Guide menu = null;

		// With a known id, getMenu may unzip an existing package as a side effect. If no local
		// menu exists, it is downloaded. If one exists but its MD5 differs, it is dropped from the
		// cache and downloaded again. If the MD5 matches, the callback gets {"code":0} at once.
		if (menuId != null) {
			menu = getMenu(menuId, false);
		}

		if (menu == null) {
			downloadMenu(menuUrl, cb);
		} else {
			if (!checkMd5(menuId, md5)) {
				// Removed from the cache before downloading, so the next getMenu rebuilds the
				// Guide from the new files.
				removeMenu(menu);
				downloadMenu(menuUrl, cb);
			} else {
				if (cb != null) {
					cb.onSuccess(AppUtils.buildJson(new String[] { "code" },
							new Object[] { 0 }));
				}
			}
		}
	}

	public void sendMenu(String menuId, String did) {
		if (!isSdkInitialized()) {
			return;
		}

		sendMenuMessage(did, menuId, "send");
	}

	/**
	 * 控制菜谱.
	 *
	 * @param did
	 *            设备ID
	 * @param menuId
	 *            菜谱ID
	 */
	public void dispatchActs(String did, String type, String menuId, String step) {
		if (!isSdkInitialized()) {
			return;
		}

		if (did == null) {
			Logger.debug(TAG, "设备不存在，无法执行");
			return;
		}

		// This type literal sends a device opt with dvids "2" and the step as the value, skipping
		// the menu lookup.
		if ("dqrzuh".equals(type)) {
			sendDeviceOpt(did, "2", step);
		} else {
			Guide menu = getMenu(menuId, false);

			if (menu == null) {
				Logger.debug(TAG, "菜谱不存在，无法启动. id=" + menuId);
			} else {
                // When step 1 needs a device, step "1" sends actsStart and any other step sends
                // actsStop; otherwise actsStep with step "1" is sent.
                if (menu.isStepNeedDevice(1)) {
                    if ("1".equals(step)) {
                        sendActsStart(did);
                    } else {
                        sendActsStop(did);
                    }
                } else {
                    sendActsStep(did, "1");
                }
			}
		}
	}

	/**
	 * 下载菜谱.
	 *
	 * @param menuUrl
	 * @param cb
	 */
	public void downloadMenu(String menuUrl, final ICallback cb) {
		if (!isSdkInitialized()) {
			return;
		}

		Logger.info(TAG, "download menu zip, URL=" + menuUrl);

		HttpCallback httpCb = new HttpCallback<FileDownload>() {

			@Override
			public void onSuccess(FileDownload result) {
				String fileName = result.getFileName();
				try {
					// Saved under /menu with no progress callback and then unzipped by file name.
					// Any exception in either step is reported as the fixed -3005 failure JSON.
					saveDownload(result, "/menu", null);
					unzipMenu(fileName);
					if (cb != null) {
						cb.onSuccess(AppUtils.buildJson(new String[] { "code" },
								new Object[] { 0 }));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.debug(TAG, "down menu zip error");
					if (cb != null) {
						cb.onFailed("{\"code\":\"-3005\",\"msg\":\"http请求异常\"}");
					}
				}
			}

			@Override
			public void onFailed(String error) {
				Logger.debug(TAG, "down menu zip error");
				if (cb != null) {
					cb.onFailed(error);
				}
			}
		};
		HttpProxy.instance().get(menuUrl, null, httpCb);
	}

	private void saveDownload(FileDownload result, String directory,
							  HttpCallback cb) throws IOException {
		InputStream is = result.getInputStream();
		String fileName = result.getFileName();
		long length = result.getFileSize();

		// A missing name throws, and downloadMenu's catch turns that into the -3005 failure.
		if (fileName == null) {
			throw new NullPointerException();
		}

		// Names that contain a path or are "." or ".." are refused, and the stream is closed
		// first.
		if (!isPlainFileName(fileName)) {
			is.close();
			throw new IOException("Invalid file name: " + fileName);
		}

		// When FileUtils reports the name as present under a null folder argument, the stream is
		// closed and nothing is written.
		boolean f = FileUtils.exists(null, fileName);
		if (f) {
			Logger.info(TAG, "文件" + fileName + "存在无需下载.");
			is.close();
			return;
		}
		String saveFile = Config2.basePath;

		// A null directory puts the file straight after basePath; "/menu" gives basePath + "/menu"
		// + separator + name, creating the folder when needed.
		if (directory == null) {
			saveFile += result.getFileName();
		} else {
			File f1 = new File(Config2.basePath + directory);
			if (!f1.isDirectory()) {
				f = f1.mkdirs();
				if (!f) {
					Logger.info(TAG, "Create folder failed!" + directory);
					throw new IOException("Create folder failed!" + directory);
				}
			}

			saveFile += directory + File.separator + result.getFileName();
		}

		File saveFileObj = new File(saveFile);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFileObj);
			int size = 512;
			byte[] buf = new byte[size];
			long currentLen = 0L;
			int len = 0;
			int pro = 0;
			int curPro = 0;

			// An unknown size of 0 is replaced by 10000, so the progress division never divides by
			// zero.
			if (length == 0) {
				length = 10000;
			}

			while ((len = is.read(buf)) != -1) {
				currentLen += len;

				if (cb != null) {
					// Example: length 10000 and 612 bytes read gives 6%. That is more than 5
					// points above the last report of 0, so 6 is sent, and the next report needs
					// more than 11.
					pro = (int) (((float) currentLen / (float) length) * 100);
					if (pro - curPro > 5) {
						cb.onProgress(pro);
						curPro = pro;
					}
				}

				fos.write(buf, 0, len);
			}
		} finally {
			// The nested finally closes the input stream even when closing the output stream
			// throws.
			try {
				if (fos != null) {
					fos.close();
				}
			} finally {
				is.close();
			}
		}
	}

	private static boolean isPlainFileName(String fileName) {
		if (".".equals(fileName) || "..".equals(fileName)) {
			return false;
		}
		// "12.zip" passes, but "a/12.zip" has getName "12.zip", which differs from the input, so
		// it is rejected.
		return new File(fileName).getName().equals(fileName);
	}

	/**
	 * MD5校验.
	 *
	 * @param menuId
	 * @param md5
	 * @return
	 */
	private boolean checkMd5(String menuId, String md5) {
		boolean r = false;
		// 计算文件MD5值
		File f = new File(Config2.basePath + File.separator + "menu" + File.separator
				+ menuId + ".zip");
		// Digests the local zip; a null digest or one that differs from md5 returns false, which
		// makes updateMenu download again.
		String oldMD5 = AppUtils.fileDigest(f);
		Logger.info(TAG, "menu md5:old=" + oldMD5 + " new=" + md5);
		if (oldMD5 != null && oldMD5.equals(md5)) {
			Logger.info(TAG, "menu [" + menuId + "]MD5相同");
			r = true;
		} else {
			Logger.info(TAG, "menu [" + menuId + "]MD5不相同");
			r = false;
		}

		return r;
	}

	/**
	 * 计算当前步骤.
	 *
	 * @param menu
	 * @param jobj
	 * @return
	 */
	public String computeStep(Guide menu, JSONObject jobj) {
		String step = "0";

		if (jobj == null) {
			return step;
		}

		// realStep defaults to "0". With a menu, the reported step is mapped through
		// toRawStepIndex. Status "4" with realStep below the last index jumps to the last index.
		// Otherwise, a realStep below the mapped step takes the mapped step unless status is "1".
		// For example, realStep "2", a step mapping to 5 and status "2" give "5".
		step = jobj.optString("realStep", "0");

		String status = jobj.optString("status");

		if (menu != null) {
			int s0 = Integer.valueOf(jobj.optString("step", "0"));
			s0 = menu.toRawStepIndex(s0);
			int lastStep = menu.getLastStepIndex();
			if ("4".equals(status) && Integer.valueOf(step) < lastStep) {
				step = String.valueOf(menu.getLastStepIndex());
			} else if (Integer.valueOf(step) < s0) {
				if (!"1".equals(status)) {
					step = String.valueOf(s0);
				}
			}
		} else {
			// Without a menu, a realStep of "0" is replaced by the raw step field unless status is
			// "1".
			if ("0".equals(step)) {
				if (!"1".equals(status)) {
					step = jobj.optString("step");
				}
			}
		}

		return step;
	}

	public boolean isCustomMenu(int menuId) {
		// Uses the same threshold that getMenu uses to choose the download URL.
		return menuId > BUILTIN_MENU_LIMIT;
	}

	private void sendDeviceOpt(String did, String name, String value) {
		// did is passed as sendOpt's session argument, name as the dvids text and value as the
		// values text.
		DeviceMessageManager.getInstance().sendOpt(did, name, value);
	}

	private void sendMenuMessage(String did, String menuId, String actsType) {
		MenuMessage msg = new MenuMessage(did);
		msg.setMenuId(menuId);
		msg.setActsType(actsType);
		// sendMenu calls this with actsType "send".
		DeviceMessageManager.getInstance().sendMessage(msg);
	}

	private void sendActsStart(String did) {
		MenuMessage msg = new MenuMessage(did);
		msg.setCmd("actsStart");
		DeviceMessageManager.getInstance().sendMessage(msg);
	}

	private void sendActsStop(String did) {
		MenuMessage msg = new MenuMessage(did);
		msg.setCmd("actsStop");
		DeviceMessageManager.getInstance().sendMessage(msg);
	}

	private void sendActsStep(String did, String step) {
		MenuMessage msg = new MenuMessage(did);
		msg.setCmd("actsStep");
		msg.setStep(step);
		DeviceMessageManager.getInstance().sendMessage(msg);
	}

    private boolean isSdkInitialized() {
        // The same guard as DeviceMessageManager's: without a service, callers return null or
        // nothing.
        if (AppSession.service != null) {
            return true;
        }

        Logger.warn("未初始化示例云sdk");

        return false;
    }
}
