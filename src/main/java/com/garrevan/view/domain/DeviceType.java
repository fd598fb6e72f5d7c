/*
 * Tracks one device model's configuration package: model id, version and folder, the download and
 * check status with a progress percent, and the cloud attribute list. localCheck and clearStatus
 * switch between the checked state and the needs-download state. getConditionDvids and
 * getActionDvids turn the attributes into JSON arrays of items a scene can select.
 */
package com.garrevan.view.domain;

import com.ixritec.machtalk.bean.export.DeviceAid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个设备型号的配置包：型号、版本、解压目录及下载/校验状态。
 */
public class DeviceType {

	public enum Status {
		Loading, Normal, None
	}

	private String modelId;
	private String version;
	private String folder;
	private Status status;
	private boolean checkDetail;
	private int percent;

	public DeviceType(String modelId, String version, String folder, Status status, boolean checkDetail) {
		this.modelId = modelId;
		this.version = version;
		this.folder = folder;
		this.status = status;
		this.checkDetail = checkDetail;
	}

	public String getModelId() {
		return modelId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * 配置包文件名，与BaseDevice.getPackageFileName相同：目录名_版本.zip
	 */
	public String getZipFileName() {
		// Folder "abc" with version "1.2" gives "abc_1.2.zip".
		return folder + "_" + version + ".zip";
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean isCheckDetail() {
		return checkDetail;
	}

	public void setCheckDetail(boolean checkDetail) {
		this.checkDetail = checkDetail;
	}

	/**
	 * 本地配置包解压校验通过。
	 */
	public void localCheck() {
		status = Status.Normal;
		checkDetail = true;
	}

	/**
	 * 本地配置包不可用，需要重新下载。
	 */
	public void clearStatus() {
		status = Status.None;
		checkDetail = false;
		// Progress is reset as well, so a new download starts from 0.
		percent = 0;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	/**
	 * 型号的属性描述（云端设备描述），智能场景的条件与动作从中选取
	 */
	private List<DeviceAid> attrs = new ArrayList<DeviceAid>();

	public void setAttrs(List<DeviceAid> attrs) {
		// Null becomes an empty list so dvids never iterates null; a non-null list is stored as
		// given, so later changes made by the caller show through.
		this.attrs = attrs == null ? new ArrayList<DeviceAid>() : attrs;
	}

	public boolean isConditionEmpty() {
		// Builds the full JSON array only to test whether it is empty.
		return getConditionDvids().length() == 0;
	}

	public boolean isActionEmpty() {
		return getActionDvids().length() == 0;
	}

	/** 可作条件的属性(cond 1或3)：dvid, dvname, dvtype, min, max, valuelist */
	public JSONArray getConditionDvids() {
		return dvids(1);
	}

	/** 可作动作的可写属性(cond 2或3) */
	public JSONArray getActionDvids() {
		return dvids(2);
	}

	private JSONArray dvids(int cond) {
		JSONArray dvids = new JSONArray();
		for (DeviceAid aid : attrs) {
			// Cond 3 matches both uses. Actions (cond 2) also require readOnly 0, while conditions
			// accept read-only attributes. So cond 1 with readOnly 1 is a condition but never an
			// action.
			if ((aid.getCond() == cond || aid.getCond() == 3) && (cond == 1 || aid.getReadOnly() == 0)) {
				try {
					JSONObject o = new JSONObject();
					o.put("dvid", aid.getAid());
					o.put("dvname", aid.getName());
					o.put("dvtype", aid.getType());
					o.put("min", aid.getMin());
					o.put("max", aid.getMax());
					JSONArray valuelist = new JSONArray();
					if (aid.getVs() != null) {
						for (Map.Entry<String, String> v : aid.getVs().entrySet()) {
							// Each map entry becomes its own one-key object, giving
							// [{k1:v1},{k2:v2}] rather than a single object.
							valuelist.put(new JSONObject().put(v.getKey(), v.getValue()));
						}
					}
					o.put("valuelist", valuelist);
					dvids.put(o);
				} catch (JSONException e) {
					// The failing attribute is skipped and the rest are still added.
					e.printStackTrace();
				}
			}
		}
		return dvids;
	}
}
