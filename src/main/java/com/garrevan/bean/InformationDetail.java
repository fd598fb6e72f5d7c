package com.garrevan.bean;

/**
 * The content of a news item.
 */
public class InformationDetail {
	private String content;

	public String getContent() {
		return content;
	}
}
