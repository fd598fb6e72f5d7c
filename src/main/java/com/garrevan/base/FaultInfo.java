package com.garrevan.base;

/**
 * One fault a device reports, as parsed from its fault ids. Mode 1 faults are stored as messages.
 */
public class FaultInfo {
	private int mode;
	private String description;
	private String content;

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
