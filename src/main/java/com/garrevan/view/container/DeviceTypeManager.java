/*
 * Keeps one process-wide list of DeviceType entries and moves their config-package state between
 * Loading and Normal by calling DeviceResourceUpdater. updateDevice adds an entry only when its
 * model id is not yet present. Lookups, additions, scans and clear all lock on the list itself.
 * Adding an entry also requests the model's attribute description asynchronously and stores it on
 * the entry when it arrives.
 */
package com.garrevan.view.container;

import android.text.TextUtils;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.ImageFileHelper;
import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceType.Status;
import com.garrevan.view.util.DeviceResourceUpdater;
import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.DeviceAttributeInfo;
import com.ixritec.machtalk.http.HttpCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 设备类型缓存，管理各型号配置包的下载与校验状态
 */
public class DeviceTypeManager {

	private static final String TAG = DeviceTypeManager.class.getSimpleName();

	private final List<DeviceType> deviceTypes;

	private DeviceTypeManager() {
		deviceTypes = new ArrayList<DeviceType>();
	}

	public static DeviceTypeManager getInstance() {
		return InstanceHolder.instance;
	}

	// 静态内部类的实例管理
	private static class InstanceHolder {
		/**
		 * The nested holder class is initialized on the first getInstance call, so the single
		 * instance is created lazily and exactly once under the class-initialization lock.
		 */
		private static DeviceTypeManager instance = new DeviceTypeManager();
	}

	/**
	 * Linear scan that returns the first entry whose model id equals the argument. A null or empty
	 * model id returns null without taking the lock.
	 */
	public DeviceType findByModelId(String modelId) {
		if (!TextUtils.isEmpty(modelId)) {
			// 防止枚举时其他线程改变其大小
			synchronized (deviceTypes) {
				for (DeviceType deviceType : deviceTypes) {
					if (modelId.equals(deviceType.getModelId())) {
						return deviceType;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the live list, not a copy, so the caller sees later additions and clear.
	 */
	public List<DeviceType> getDeviceTypes() {
		return deviceTypes;
	}

	/**
	 * The entry is visible to lookups immediately, while its attrs stay unset until the callback
	 * runs. The list does not check for a duplicate model id here.
	 */
	public void addDeviceType(final DeviceType deviceType) {
		synchronized (deviceTypes) {
			deviceTypes.add(deviceType);
		}
		// 型号的属性描述，智能场景设置条件与动作时使用
		MachtalkSDK.getRequestManager().getDeviceAttributeDescription(deviceType.getModelId(),
				new HttpCallback<DeviceAttributeInfo>() {
					@Override
					public void onSuccess(DeviceAttributeInfo info) {
						deviceType.setAttrs(info.getAttrs());
					}

					@Override
					public void onFailed(String code) {
						Logger.d(TAG, "设备属性描述获取失败:" + deviceType.getModelId() + " " + code);
					}
				});
	}

	// 更新设备配置
	public void updateDevice(BaseDevice device) {
		DeviceType cache = findByModelId(device.getModelId());
		// 缓存中没有该型号时，本地配置包可用则直接使用，否则开始下载
		if (cache == null) {
			// A new model whose local zip applies starts Normal with detail checking still
			// pending. Otherwise it starts Loading with detail marked as done, and a download
			// begins.
			boolean res = DeviceResourceUpdater.applyZipPackage(device.getPackageFileName(), device.getModelKey(),
					device.getModelId());
			if (res) {
				cache = new DeviceType(device.getModelId(), device.getResVersion(), device.getModelKey(),
						DeviceType.Status.Normal, false);
			} else {
				cache = new DeviceType(device.getModelId(), device.getResVersion(), device.getModelKey(),
						DeviceType.Status.Loading, true);
				DeviceResourceUpdater.downloadDeviceConfig(cache);
			}
			addDeviceType(cache);
		}
		// Runs for both cached and new entries, so an existing entry's version follows the latest
		// device reported for that model.
		cache.setVersion(device.getResVersion());
	}

	// 检查各设备类型的配置包，缺失或状态异常的重新下载，其余校验md5
	public void checkConfigPackages() {
		// Entries are collected under the lock but md5-checked only after the lock is released.
		ArrayList<DeviceType> deviceTypes4Md5s = new ArrayList<DeviceType>();
		// 防止枚举时其他线程改变其大小
		synchronized (deviceTypes) {
			for (Iterator<DeviceType> iterator = deviceTypes.iterator(); iterator.hasNext();) {
				DeviceType result = iterator.next();
				Status status = result.getStatus();
				// 如果未校验过配置文件列表
				if (status == DeviceType.Status.Normal) {
					// On the first pass for a Normal entry, a present zip is queued for md5
					// checking and a missing one is downloaded. The flag is set either way, so
					// later passes queue the entry for md5 directly.
					if (!result.isCheckDetail()) {
						if (ImageFileHelper.hasFileInDir("", result.getZipFileName())) {
							deviceTypes4Md5s.add(result);
						} else {
							Logger.d(TAG, "设备的配置压缩包不存在，直接下载！" + result.getZipFileName());
							DeviceResourceUpdater.downloadDeviceConfig(result);
							// 直接更新下载线程状态
							result.setStatus(DeviceType.Status.Loading);
						}
						result.setCheckDetail(true);
					} else {
						deviceTypes4Md5s.add(result);
					}
				} else if (status != DeviceType.Status.Loading) {
					DeviceResourceUpdater.downloadDeviceConfig(result);
					// 直接更新下载线程状态
					result.setStatus(DeviceType.Status.Loading);
				}
			}
		}
		// 校验md5文件
		DeviceResourceUpdater.checkDeviceMd5s(deviceTypes4Md5s);
	}

	/**
	 * 对非下载中的设备类型重新解压校验配置包，然后重新检查配置包
	 */
	public void refreshDeviceTypes() {
		// 防止枚举时其他线程改变其大小
		synchronized (deviceTypes) {
			for (DeviceType result : deviceTypes) {
				// Entries being downloaded are skipped. On success the entry goes through
				// localCheck; on failure clearStatus resets it so the following
				// checkConfigPackages call downloads it again.
				if (result.getStatus() != DeviceType.Status.Loading) {
					boolean applyZipPackage = DeviceResourceUpdater.applyZipPackage(result.getZipFileName(),
							result.getFolder(), result.getModelId());
					// 如果解压或校验不通过则重置下载状态
					if (applyZipPackage) {
						result.localCheck();
					} else {
						result.clearStatus();
					}
				}
			}
		}

		// 重新开启下载与校验
		checkConfigPackages();
	}

	/**
	 * True only for a non-null device whose model entry exists and is Normal. An unknown model
	 * gives false here and in isDeviceLoading alike.
	 */
	public boolean isDeviceNormal(BaseDevice device) {
		if (device != null) {
			DeviceType deviceType = findByModelId(device.getModelId());
			if (deviceType != null) {
				if (deviceType.getStatus() == Status.Normal) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDeviceLoading(BaseDevice device) {
		if (device != null) {
			DeviceType deviceType = findByModelId(device.getModelId());
			if (deviceType != null) {
				if (deviceType.getStatus() == Status.Loading) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 将设备类型标记为下载中
	 * 
	 * @param modelId
	 */
	public void markLoading(String modelId) {
		// An unknown model id is ignored and no entry is created.
		DeviceType deviceType = findByModelId(modelId);
		if (deviceType != null) {
			deviceType.setStatus(Status.Loading);
		}
	}
	
	/**
	 * 清空设备信息
	 */
	public void clear() {
		synchronized (deviceTypes) {
			deviceTypes.clear();
		}
	}
}
