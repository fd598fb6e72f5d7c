/*
 * Holds one x position's min and max values, which drawing reads, and receives the computed screen
 * coordinates through setters.
 */
package com.garrevan.view.domain;

/**
 * 折线图某一横坐标上的取值范围，以及绘制时算出的屏幕坐标。
 */
public class ChartTrend {
	private float maxValue;
	private float minValue;
	private float coorX;
	private float coorYMax;
	private float coorYMin;

	public float getMaxValue() {
		return maxValue;
	}

	public float getMinValue() {
		return minValue;
	}

	public void setCoorX(float coorX) {
		this.coorX = coorX;
	}

	public void setCoorYMax(float coorYMax) {
		this.coorYMax = coorYMax;
	}

	public void setCoorYMin(float coorYMin) {
		this.coorYMin = coorYMin;
	}
}
