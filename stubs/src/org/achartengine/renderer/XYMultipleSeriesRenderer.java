/*
 * Stand-in for AChartEngine (org.achartengine), which Maven Central does not serve:
 * how an XY chart is drawn: the series' renderers, axis ranges, labels, grid, titles, margins, legend,
 * and how far a finger may pan it. An axis range that is not set follows the data.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a chart's drawing settings in fields that its getters and setters read and write, with a
 * single Y scale, whereas AChartEngine's renderer can keep several.
 */
public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private double xAxisMin = Double.NaN;
    private double xAxisMax = Double.NaN;
    private double yAxisMin = Double.NaN;
    private double yAxisMax = Double.NaN;
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int marginsColor = Color.TRANSPARENT;
    private int[] margins = {20, 30, 10, 20};
    private double barSpacing;
    private boolean showAxes = true;
    private boolean showGridX;
    private boolean showGridY;
    private boolean showLegend = true;
    private boolean fitLegend;
    private int xLabels = 5;
    private int yLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private double[] panLimits;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private float zoomRate = 1.5f;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public synchronized void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public synchronized void clearXTextLabels() {
        xTextLabels.clear();
    }

    public synchronized Map<Double, String> getXTextLabels() {
        return new TreeMap<>(xTextLabels);
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double min) {
        this.xAxisMin = min;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double max) {
        this.xAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        this.yAxisMin = min;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double max) {
        this.yAxisMax = max;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String title) {
        this.chartTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setXTitle(String title) {
        this.xTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setYTitle(String title) {
        this.yTitle = title;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        this.chartTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        this.axisTitleTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        this.labelsTextSize = size;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int color) {
        this.axesColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    /** Colour of the titles and, until set apart, of both axes' labels. */
    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int color) {
        this.xLabelsColor = color;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    /** scale: the Y scale (this chart has one, 0). */
    public void setYLabelsColor(int scale, int color) {
        // This stub ignores the scale argument and keeps one colour for every scale, unlike
        // AChartEngine, which stores a Y labels colour for each scale.
        this.yLabelsColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int color) {
        this.gridColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    /** top, left, bottom, right */
    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public double getBarSpacing() {
        return barSpacing;
    }

    /** Space between bar groups, as a share of a bar's width. */
    public void setBarSpacing(double spacing) {
        this.barSpacing = spacing;
    }

    public boolean isShowAxes() {
        return showAxes;
    }

    public void setShowAxes(boolean show) {
        this.showAxes = show;
    }

    public void setShowGrid(boolean show) {
        this.showGridX = show;
        this.showGridY = show;
    }

    public boolean isShowGridX() {
        return showGridX;
    }

    /** Grid lines across the X axis (horizontal lines at the Y labels). */
    public void setShowGridX(boolean show) {
        this.showGridX = show;
    }

    public boolean isShowGridY() {
        return showGridY;
    }

    /** Grid lines across the Y axis (vertical lines at the X labels). */
    public void setShowGridY(boolean show) {
        this.showGridY = show;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean show) {
        this.showLegend = show;
    }

    public boolean isFitLegend() {
        return fitLegend;
    }

    /** The legend's text shrinks to fit the width. */
    public void setFitLegend(boolean fit) {
        this.fitLegend = fit;
    }

    public int getXLabels() {
        return xLabels;
    }

    /** How many numeric X labels; 0 leaves only the text labels. */
    public void setXLabels(int count) {
        this.xLabels = count;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int count) {
        this.yLabels = count;
    }

    public Paint.Align getXLabelsAlign() {
        return xLabelsAlign;
    }

    public void setXLabelsAlign(Paint.Align align) {
        this.xLabelsAlign = align;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYLabelsAlign(Paint.Align align) {
        this.yLabelsAlign = align;
    }

    public boolean isPanXEnabled() {
        return panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panYEnabled;
    }

    public void setPanEnabled(boolean x, boolean y) {
        this.panXEnabled = x;
        this.panYEnabled = y;
    }

    /** xMin, xMax, yMin, yMax the visible range may not leave; null: no limit. */
    public double[] getPanLimits() {
        return panLimits;
    }

    public void setPanLimits(double[] limits) {
        this.panLimits = limits;
    }

    public boolean isZoomXEnabled() {
        return zoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return zoomYEnabled;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        this.zoomXEnabled = x;
        this.zoomYEnabled = y;
    }

    public float getZoomRate() {
        return zoomRate;
    }

    /** How much one zoom step (a double tap) zooms in. */
    public void setZoomRate(float rate) {
        this.zoomRate = rate;
    }
}
