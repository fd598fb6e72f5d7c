/*
 * Plain holder of one server version entry. Nothing here checks, converts or derives a value, so
 * each getter returns exactly what was stored, or 0 or null for a field never set.
 */
package com.garrevan.base.domain;

/**
 * A version of the app on the server (the reply of the version and base requests).
 */
public class AppVersion {
	private String version;
	private int versionCode;
	private String note;
	private String url;
	private String md5;
	/**
	 * Kept as the raw int from the reply; 0 when nothing set it.
	 */
	private int force;
	private String errorMd5;
	private String catalogMd5;
	private boolean findNewVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getForce() {
		return force;
	}

	public void setForce(int force) {
		this.force = force;
	}

	public String getErrorMd5() {
		return errorMd5;
	}

	public String getCatalogMd5() {
		return catalogMd5;
	}

	public void setFindNewVersion(boolean findNewVersion) {
		this.findNewVersion = findNewVersion;
	}
}
