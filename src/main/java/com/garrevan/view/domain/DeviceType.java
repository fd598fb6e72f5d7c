package com.garrevan.view.domain;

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
		percent = 0;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
