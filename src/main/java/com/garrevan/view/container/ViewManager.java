/*
 * Keeps a process-wide static cache that maps each device id to a DeviceView holding two parsed
 * XML roots and the XmlViewContainer built from each. The main page comes from design.xml and the
 * preview from the "root" element inside config.xml. The load methods parse a file once and keep
 * its root; later calls only rebuild the container from that kept root, and the clear methods drop
 * containers or roots so the next load rebuilds or reparses. Status updates arrive as JSON whose
 * "as" object maps dvid names to values, and these values are pushed into the matching DvidInfo
 * entries of both containers. Screen size and status bar height are cached in static fields, read
 * from the current Activity, with fixed defaults as fallback.
 */
package com.garrevan.view.container;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.garrevan.base.core.HandlerRegistry;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.UiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 视图管理类
 */
public class ViewManager {

	public static final String TAG = ViewManager.class.getSimpleName();

	// 没有获取到屏幕分辨率时使用的默认值
	public static final int DEFAULT_SCREEN_WIDTH = 720;
	public static final int DEFAULT_SCREEN_HEIGHT = 1280;
	// 状态栏默认高度
	public static final int DEFAULT_STATUS_BAR_HEIGHT = 46;

	// 屏幕宽度
	private static int screenWidth;
	// 屏幕高度
	private static int screenHeight;
	// 状态栏高度
	private static int statusBarHeight;

	// deviceId,DeviceView的映射表
	private static Map<String, DeviceView> deviceViews = new HashMap<String, DeviceView>();

	/**
	 * The first entry wins: if the id is already cached, the new DeviceView is ignored, so callers
	 * must use getDeviceView afterwards to obtain the instance actually stored.
	 */
	public static void cacheDeviceView(String deviceId, DeviceView deviceView) {
		if (!deviceViews.containsKey(deviceId)) {
			deviceViews.put(deviceId, deviceView);
		}
	}

	public static DeviceView getDeviceView(String deviceId) {
		return deviceViews.containsKey(deviceId) ? deviceViews.get(deviceId)
				: null;
	}

	/**
	 * 获取容器
	 * @param deviceId
	 * @param isMainPage 是否主页容器
	 * @return
	 */
	public static XmlViewContainer getContainer(String deviceId, boolean isMainPage) {
		// Null comes back when no DeviceView is cached for the id, or when the chosen container
		// was never built or has since been cleared.
		XmlViewContainer container = null;
		DeviceView dv = getDeviceView(deviceId);
		if (dv != null) {
			container = isMainPage? dv.getMainContainer() : dv.getPreviewContainer();
		}
		return container;
	}
	
	/**
	 * 加载design.xml中的容器
	 * @param pageInfo
	 * @return
	 */
	public static DeviceView loadDeviceView(BaseDevice pageInfo) {
		if (pageInfo == null) {
			return null;
		}
		// A cached view that still holds a main root skips file reading and only builds a fresh
		// container from that root with the new pageInfo; a cached view without a root, for
		// example after clearDeviceViews, falls through and reparses.
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());

    	if (deviceView != null) {
    		if (deviceView.getMainRoot() != null) {
    			// 主页容器已经解析过，直接重建容器
    			long start = System.currentTimeMillis();
    			XmlViewContainer container = new XmlViewContainer(pageInfo, deviceView.getMainRoot(), true);
    			deviceView.setMainContainer(container);
    			Logger.info(TAG, "解析xml用时：" + (System.currentTimeMillis() - start));
    			return deviceView;
    		}

    	} else {
    		// 首次加载，创建并缓存
    		deviceView = new DeviceView();
    		// The new view is cached before parsing, so a failed parse still leaves an entry with
    		// no root, and the next call retries the file.
    		cacheDeviceView(pageInfo.getDeviceId(), deviceView);
    	}

		long start = System.currentTimeMillis();
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		InputStream inputStream = null;
		try {
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			// Pending devices read from the app assets in a folder named by the device id, e.g.
			// "abc/design.xml" for id "abc"; other devices read from the directory that
			// ImageFileHelper keys by model key.
			if (pageInfo.isPending()) {
				inputStream = AppGlobals.appContext.getResources().getAssets().open(pageInfo.getDeviceId() + "/design.xml");
			} else {
				inputStream = ImageFileHelper.openFileStream(pageInfo.getModelKey(), "design.xml");
			}
			if (inputStream != null) {
				Document document = builder.parse(inputStream);
				Element root = document.getDocumentElement();
				// The root is stored before the container is built so that later calls can rebuild
				// without reparsing.
				deviceView.setMainRoot(root);
				XmlViewContainer container = new XmlViewContainer(pageInfo, root, true);
				deviceView.setMainContainer(container);
			} else {
				// A missing stream clears the main container but still returns the view, so
				// callers must check getMainContainer for null.
				Logger.error(TAG, "Device design xml load fail." + pageInfo);
				deviceView.setMainContainer(null);
				return deviceView;
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			// This runs on every exit path, including the early return for a missing stream.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Logger.info(TAG, "读取并解析xml文件用时："
				+ (System.currentTimeMillis() - start));
    	return deviceView;
    }

    /**
     * 加载config.xml中的容器
     * @param pageInfo
     * @return
     */
	public static DeviceView loadConfigView(BaseDevice pageInfo) {
		if (pageInfo == null) {
			return null;
		}
    	// Same cache rule as loadDeviceView, applied to the preview root and container.
    	DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());

    	if (deviceView != null) {
    		if (deviceView.getPreviewRoot() != null) {
    			// 预览容器已经解析过，直接重建容器
    			deviceView.setPreviewContainer(new XmlViewContainer(pageInfo, deviceView.getPreviewRoot(), false));
    			return deviceView;
    		}
    	} else {
    		// 首次加载，创建并缓存
    		deviceView = new DeviceView();
    		cacheDeviceView(pageInfo.getDeviceId(), deviceView);
    	}

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		InputStream inputStream = null;
		try {
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			if (pageInfo.isPending()) {
				// 从assets读取设备信息
				inputStream = AppGlobals.appContext.getResources().getAssets().open(pageInfo.getDeviceId() + "/config.xml");
			} else {
				// 从本地文件读取设备信息
				inputStream = ImageFileHelper.openFileStream(pageInfo.getModelKey(), "config.xml");
			}
			if (inputStream != null) {
				// The HTML5 flag is set before parsing, so it stays even if parsing fails: pending
				// devices take it from isLocked(), others are HTML5 exactly when design.xml is
				// absent from the model directory.
				if (pageInfo.isPending()) {
					deviceView.setIsHTML5(pageInfo.isLocked());
				} else {
					if (ImageFileHelper.hasFileInDir(pageInfo.getModelKey(), "design.xml")) {
						// 如果有design.xml文件则为native
						deviceView.setIsHTML5(false);
                    } else {
                    	// 没有design.xml就是html5
						deviceView.setIsHTML5(true);
					}
				}
				Document document = builder.parse(inputStream);
				Element root = document.getDocumentElement();
				// Only a document element named "config" is searched; the first direct child
				// element named "root" becomes the preview root and the method returns at once, so
				// later "root" siblings are ignored and text or comment nodes are skipped by the
				// type check.
				if (root.getNodeName().equals("config")) {
					NodeList nodeList = root.getChildNodes();
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE
							&& node.getNodeName().equals("root")) {
							deviceView.setPreviewRoot(node);
							deviceView.setPreviewContainer(new XmlViewContainer(pageInfo, node, false));
							return deviceView;
						}
					}
					// Reached when config has no "root" child; the preview container keeps
					// whatever value it had.
					Logger.error(TAG, "config 没有找到视图根标签");
				}
			} else {
				Logger.error(TAG, "Device config xml load fail." + pageInfo);
				deviceView.setPreviewContainer(null);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return deviceView;
    }
    

	/**
	 * Not read lazily: this stays 0 until initScreenParams has run at least once.
	 */
	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	/**
	 * Reads the internal status_bar_height dimension id by reflection and converts it to pixels
	 * with the app resources; any failure yields 0.
	 */
	private static int readStatusBarHeight() {
		Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, sbar = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // field.get returns a boxed value, so it goes through toString and parseInt to get the
            // resource id.
            x = Integer.parseInt(field.get(obj).toString());
            sbar = AppGlobals.appContext.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return sbar;
	}

	public static int getScreenWidth() {
		// Zero means not read yet. With an Activity context, initScreenParams fills width, height
		// and status bar height together; otherwise only the width falls back to 720 and the
		// height stays unread until getScreenHeight runs.
		if (screenWidth == 0) {
			if (AppGlobals.appContext instanceof Activity) {
				initScreenParams((Activity) AppGlobals.appContext);
			} else {
				screenWidth = DEFAULT_SCREEN_WIDTH;
			}
		}
		return screenWidth;
	}

	public static int getScreenHeight() {
		// Mirrors getScreenWidth; without an Activity only the height is set, to 1280.
		if (screenHeight == 0) {
			if (AppGlobals.appContext instanceof Activity) {
				initScreenParams((Activity) AppGlobals.appContext);
			} else {
				screenHeight = DEFAULT_SCREEN_HEIGHT;
			}
		}
		return screenHeight;
	}

	public static void initScreenParams(Activity context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = context.getWindowManager();
		// Metrics come from the default display of the given Activity's window manager.
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		statusBarHeight = readStatusBarHeight();

		Logger.info(TAG, "init screen params");
		// Only a zero width triggers the fallback, and then all three values reset together to
		// 720, 1280 and 46; a nonzero width with a zero status bar height keeps the 0.
		if (screenWidth == 0) {
			screenWidth = DEFAULT_SCREEN_WIDTH;
			screenHeight = DEFAULT_SCREEN_HEIGHT;
			statusBarHeight =DEFAULT_STATUS_BAR_HEIGHT;
		}
	}

	/**
	 * 清空所有设备容器
	 */
	public static void clearAllContainers() {
		// Map entries stay in place and only their containers and roots are nulled, so each
		// device's next load reparses its XML into the same DeviceView instance.
		Iterator<String> iterator = deviceViews.keySet().iterator();
		DeviceView dv = null;
		String key = null;
		while(iterator.hasNext()) {
			key = iterator.next();
			dv = deviceViews.get(key);
			if (dv != null) {
				dv.setMainContainer(null);
				dv.setPreviewContainer(null);
				dv.setMainRoot(null);
				dv.setPreviewRoot(null);
			}
		}
	}
	
	/**
     * 判断设备是否有SmartBar
     */
    public static boolean hasSmartBar() {
        // When a static no-argument Build.hasSmartBar exists, its result is returned directly;
        // otherwise Build.DEVICE decides, and only "mx2" yields true while every other name, "mx"
        // and "m9" included, yields false.
        try {
            // 反射调用Build.hasSmartBar()
            Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
            Logger.info(TAG, "Build.hasSmartBar() 反射成功");
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
        	Logger.error(TAG, e.getMessage());
		}

        if (Build.DEVICE.equals("mx2")) {
			return true;
		} else if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
			return false;
		}
        return false;
    }


	public static void hideNavigationBar(View wv) {
        // Nothing is done unless hasSmartBar reports true.
        if (hasSmartBar()) {
            try {
                // Both the method and the flag are looked up by reflection; because the flag is a
                // static field, the argument passed to Field.get is ignored.
                Method method = android.view.View.class.getMethod("setSystemUiVisibility", new Class[] {Integer.TYPE});
                Field field = android.view.View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
                Object value = null;
                try {
                    value = field.get(0);
                } catch (Exception exc) {
                    // 读取失败时按null传入
                }
                // If reading the flag failed, value is null and invoke throws for the int
                // parameter, which lands in the outer catch.
                method.invoke(wv, new Object[] {value});
            } catch (Exception e2) {
            	e2.printStackTrace();
            }
        }
    }

    /**
	 * 更新设备常量状态值(这里的更新指json中有传递的值，说明这些值是需要更新的)
	 * @param pageInfo
	 * @param postCommand
	 * @return true更新了变量状态值，false未更新
	 */
	public static boolean updateDeviceValues(BaseDevice pageInfo, JSONObject postCommand) throws JSONException {
		if (pageInfo == null) {
			return false;
		}
		// A new JSONObject is parsed from the command text before "as" is read; a missing "as" key
		// throws JSONException to the caller.
		JSONObject status = new JSONObject(postCommand.toString()).getJSONObject("as");
		// 更新红外宝特殊的设备值
		notifyIrKtbAids(pageInfo, status);
		boolean isUpdated = false;
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());
		if (deviceView != null) {
			// Every key is first written with setValue into both containers, then the loop below
			// calls updateValue on each.
			applyValuesToDvids(deviceView, status);
			int index = 0;
			for (Iterator<String> iter = status.keys(); iter.hasNext();) {
				// The flag is false for the first key and true for the rest, e.g. keys a, b, c
				// give false, true, true; after the loop the method returns true whenever a view
				// is cached, even for an empty "as".
				isUpdated = (index++) > 0;
				String key = iter.next();
				String val = status.getString(key);
				updateDvidValue(deviceView.getMainContainer(), key, val, isUpdated);
				updateDvidValue(deviceView.getPreviewContainer(), key, val, isUpdated);
			}
			isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * 更新设备的状态值(包括设备常量值：一般的， 也包括设备变量值)
	 * @param pageInfo
	 * @param postCommand
	 */
	public static void updateDeviceStatus(BaseDevice pageInfo, JSONObject postCommand)  {
		// The postCommand is applied to the pageInfo held by each container, not to the argument,
		// which only supplies the device id; an error in one container is logged and does not stop
		// the other.
		if (pageInfo == null) {
			return;
		}
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());
		if (deviceView != null) {
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer previewContainer = deviceView.getPreviewContainer();
			if (mainContainer != null) {
				BaseDevice mainPageInfo = mainContainer.getPageInfo();
				if (mainPageInfo != null) {
					try {
						mainPageInfo.applyPostCommand(postCommand);
					} catch (JSONException e) {
						Logger.error(TAG, "updateContainerDeviceStatus main error:" + e.getMessage());
					}
				}
			}

			if (previewContainer != null) {
				BaseDevice previewPageInfo = previewContainer.getPageInfo();
				if (previewPageInfo != null) {
					try {
						previewPageInfo.applyPostCommand(postCommand);
					} catch (JSONException e) {
						Logger.error(TAG, "updateContainerDeviceStatus preview error:" + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 设置设备状态
	 * @param pageInfo
	 * @param postCommand
	 */
	public static void setDeviceStatus(BaseDevice pageInfo, JSONObject postCommand) {
		// Same flow as updateDeviceStatus, but it calls updateStatus instead of applyPostCommand.
		if (pageInfo == null) {
			return;
		}
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());
		if (deviceView != null) {
			XmlViewContainer mainContainer = deviceView.getMainContainer();
			XmlViewContainer previewContainer = deviceView.getPreviewContainer();
			if (mainContainer != null) {
				BaseDevice mainPageInfo = mainContainer.getPageInfo();
				if (mainPageInfo != null) {
					try {
						mainPageInfo.updateStatus(postCommand);
					} catch (JSONException e) {
						Logger.error(TAG, "setContainerDeviceStatus main error:" + e.getMessage());
					}
				}
			}

			if (previewContainer != null) {
				BaseDevice previewPageInfo = previewContainer.getPageInfo();
				if (previewPageInfo != null) {
					try {
						previewPageInfo.updateStatus(postCommand);
					} catch (JSONException e) {
						Logger.error(TAG, "setContainerDeviceStatus preview error:" + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 刷新容器dvid状态值
	 * @param deviceId
	 * @param dvids
	 */
	public static void refreshDvidInfos(String deviceId, String[] dvids) {
		// Each listed dvid found in either container is refreshed with an error-level log line; a
		// null array skips both loops, and ids with no match are ignored.
		DeviceView deviceView = getDeviceView(deviceId);
		if (deviceView != null) {
			XmlViewContainer containerMain = deviceView.getMainContainer();
			if (containerMain != null && dvids != null) {
				for (String target : dvids) {
					DvidInfo dvi = UiHelper.findDvidInfo(containerMain, target);
					if (dvi != null) {
						Logger.error(TAG, "由于操作失败，设备的状态值还原.");
						dvi.refresh();
					}
				}
			}
			XmlViewContainer containerPrew = deviceView.getPreviewContainer();
			if (containerPrew != null && dvids != null) {
				for (String target : dvids) {
					DvidInfo dvi = UiHelper.findDvidInfo(containerPrew, target);
					if (dvi != null) {
						Logger.error(TAG, "由于操作失败，设备的状态值还原.");
						dvi.refresh();
					}
				}
			}
		}
	}

    /**
     * 将dvidInfo的值赋值成指定对象
     * @param deviceView
     * @param status
     */
	private static void applyValuesToDvids(DeviceView deviceView, JSONObject status) throws JSONException {
		// For each key the preview container is written first, then the main container; keys with
		// no matching DvidInfo are skipped.
		String aidName, aidValue;
		for (Iterator<String> iter = status.keys(); iter.hasNext();) {
			aidName = iter.next().toString();
			aidValue = status.getString(aidName); // String
			// 更新Preview容器中的dv值
			DvidInfo dv = UiHelper.findDvidInfo(deviceView.getPreviewContainer(), aidName);
			if (dv != null) {
				dv.setValue(aidValue);
			}

			// 更新Main容器中的dv值
			dv = UiHelper.findDvidInfo(deviceView.getMainContainer(), aidName);
			if (dv != null) {
				dv.setValue(aidValue);
			}
		}
	}

	/**
	 * 更新dvid的值
	 * @param container 目标容器
	 * @param dvidName 目标AID
	 * @param dvidValue 值
	 * @param allowEmpty 未使用
	 */
	private static void updateDvidValue(XmlViewContainer container, String dvidName, String dvidValue, boolean allowEmpty) throws JSONException {
		if (container == null || dvidName == null || dvidValue == null) {
			return;
		}
		// The level is reset to "0" before updateValue, and the UI refresh runs once per match, so
		// three keys found in both containers trigger six refreshes.
		DvidInfo dv = UiHelper.findDvidInfo(container, dvidName);
		if (dv != null) {
			dv.setLevel("0");
			dv.updateValue(dvidValue);
			//刷新当前正在展示的设备
			DeviceViewHelper.refreshDeviceOnUi();
		}
	}

	private static void notifyIrKtbAids(BaseDevice pageInfo, JSONObject status) throws JSONException {
		// Only devices accepted by UiHelper.isSpecialDevice are handled.
		if (pageInfo == null || status == null || !UiHelper.isSpecialDevice(pageInfo)) {
			return;
		}

		String key = null;
		String value = null;
		JSONObject irStatus = null;
		for (Iterator<String> iter = status.keys(); iter.hasNext();) {
			key = iter.next();
			value = status.optString(key);
			if (key != null && value != null) {

				// Each key equal to one of the five IR_KTB_AID aids produces its own message 2063
				// with a fresh object holding "aid" and "value"; other keys are ignored.
				if ((Constant.IR_KTB_AID.MATCH_STATUS.getAid().equals(key))
						|| (Constant.IR_KTB_AID.CODE_LIST.getAid().equals(key))
						|| (Constant.IR_KTB_AID.CODEID_REPORT.getAid().equals(key))
					    || (Constant.IR_KTB_AID.SEND_THIRD_MATCH_CODE.getAid().equals(key))
					    || (Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(key))) {
					irStatus = new JSONObject();
					irStatus.put("aid", key);
					irStatus.put("value", value);
					HandlerRegistry.sendMsg(2063, irStatus);
				}
			}
		}
	}

	/**
	 * isUpdate selects updateValue over setValue; unlike updateDvidValue, this never triggers a UI
	 * refresh.
	 */
	private static void setDvidValue(XmlViewContainer container, String dvid, String newValue, boolean isUpdate) throws JSONException {
		if (container == null || dvid == null || newValue == null) {
			return;
		}
		DvidInfo dv = UiHelper.findDvidInfo(container, dvid);
		if (dv != null) {
			dv.setLevel("0");
			if (isUpdate) {
				dv.updateValue(newValue);
			} else {
				dv.setValue(newValue);
			}
		}
	}

	/**
	 * 更新设备的内存数据
	 * @param pageInfo
	 * @param dvids 更新目标的dvids
	 * @return
	 */
	public static boolean updateDeviceDvids(BaseDevice pageInfo, JSONObject dvids) throws JSONException {
		if (pageInfo == null) {
			return false;
		}
		boolean isUpdated = false;
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());
		if (deviceView != null) {
			// The incoming dvids are merged into pageInfo first, then the whole merged "as" object
			// is read back, so every key in the status is written, not only those in dvids.
			pageInfo.updateStatus(dvids);
			String key;
			String newValue;
			try {
				JSONObject as = pageInfo.getStatus().getJSONObject("as");
				for (Iterator<String> iter = as.keys(); iter.hasNext();) {
					key = iter.next().toString();
					newValue = as.getString(key);
					setDvidValue(deviceView.getMainContainer(), key, newValue, false);
					setDvidValue(deviceView.getPreviewContainer(), key, newValue, false);
				}

				// The second pass runs only after every DvidInfo has received its new value in the
				// first pass, so any updateValue call already sees the values of the other keys.
				for (Iterator<String> iter = as.keys(); iter.hasNext();) {
					key = iter.next().toString();
					newValue = as.getString(key);
					setDvidValue(deviceView.getMainContainer(), key, newValue, true);
					setDvidValue(deviceView.getPreviewContainer(), key, newValue, true);
				}
			} catch (ConcurrentModificationException e) {
				Logger.error(TAG, e.getMessage());
			}
			isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * Only actions are cleared; containers and roots stay in place.
	 */
	public static void refreshContainers(BaseDevice pageInfo) {
		if (pageInfo == null) {
			return;
		}
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());
		if (deviceView != null) {
			if (deviceView.getPreviewContainer() != null) {
				deviceView.getPreviewContainer().clearActions();
			}
			if (deviceView.getMainContainer() != null) {
				deviceView.getMainContainer().clearActions();
			}
		}
	}

	/**
	 * 清空设备容器
	 * @param pageInfo
	 */
	public static void clearDeviceContainers(BaseDevice pageInfo) {
		// Only containers are dropped; the kept roots let the next load rebuild without reparsing.
		if (pageInfo == null) {
			return;
		}
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());
		if (deviceView != null) {
			deviceView.setPreviewContainer(null);
			deviceView.setMainContainer(null);
		}
	}

	/**
	 * 清空设备的view
	 * @param pageInfo
	 */
	public static void clearDeviceViews(BaseDevice pageInfo) {
		// Roots are dropped too, so the next load reads and parses the XML files again.
		if (pageInfo == null) {
			return;
		}
		DeviceView deviceView = getDeviceView(pageInfo.getDeviceId());
		if (deviceView != null) {
			deviceView.setPreviewContainer(null);
			deviceView.setMainContainer(null);
			deviceView.setPreviewRoot(null);
			deviceView.setMainRoot(null);
		}
	}

}
