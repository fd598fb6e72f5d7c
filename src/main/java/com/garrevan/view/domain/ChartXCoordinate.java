/*
 * Value holder for one chart x-axis entry, exposing only getters for its date key, label text,
 * date type and label visibility.
 */
package com.garrevan.view.domain;

/**
 * 折线图的一个横坐标：日期键、显示标签、日期类型及是否显示标签。
 */
public class ChartXCoordinate {
	private String date;
	private String labelDate;
	private int dateType;
	private boolean showFlag;

	public String getDate() {
		return date;
	}

	public String getLabelDate() {
		return labelDate;
	}

	public int getDateType() {
		return dateType;
	}

	public boolean isShowFlag() {
		return showFlag;
	}
}
