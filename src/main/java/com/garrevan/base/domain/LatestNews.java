/*
 * A news entry whose seven values are fixed by the constructor and only read afterwards. Sorting a
 * list of them orders it by orderNo, smallest first.
 */
package com.garrevan.base.domain;

/**
 * A news item of the "find" page. Items sort by their order number.
 */
public class LatestNews implements Comparable<LatestNews> {
	private String title;
	private String time;
	private String url;
	private String id;
	private String userName;
	private String resource;
	private int orderNo;

	public LatestNews(String title, String time, String url, String id, String userName, String resource, int orderNo) {
		this.title = title;
		this.time = time;
		this.url = url;
		this.id = id;
		this.userName = userName;
		this.resource = resource;
		this.orderNo = orderNo;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getUrl() {
		return url;
	}

	public String getId() {
		return id;
	}

	public String getResource() {
		return resource;
	}

	public int getOrderNo() {
		return orderNo;
	}

	@Override
	public int compareTo(LatestNews other) {
		// Integer.compare avoids the overflow that subtracting could cause, as with MIN_VALUE
		// minus 1. Equal order numbers compare as 0, so their relative order is left to the sort.
		return Integer.compare(orderNo, other.orderNo);
	}
}
