/*
 * Stand-in for AChartEngine (org.achartengine), which Maven Central does not serve:
 * the mark drawn at each point of a line.
 */
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
