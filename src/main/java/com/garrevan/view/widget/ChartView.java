/*
 * Builds a bar or line chart inside a LinearLayout from string-valued settings, and can first load
 * its data over HTTP. show() either draws at once through init() or calls requestData(); that path
 * stores the parsed JSON in data and posts SUCCESS to mHandler, which runs init() the first time
 * or updateChart() after refresh(). Data strings use ';' between series and ',' between points,
 * and getRealValue() replaces any "[key]" segment with the matching entry of data that parseData()
 * flattened into that layout. getRenderer() and setChartSettings() turn the other string fields
 * into the renderer. The update, reset and axis methods change mDataSet and mRenderer in place, so
 * they need init() to have run first.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.base.request.GenericRequest;
import com.garrevan.base.util.AppGlobals;
import com.garrevan.base.util.HttpExecutor;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.view.R;
import com.garrevan.view.callback.DataHolder;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.exception.CloudWindowException;
import com.garrevan.view.util.DeviceViewHelper;
import com.garrevan.view.util.ExpressionUtils;
import com.garrevan.view.util.UiHelper;
import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.HttpProxy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a DataHolder, getData() hands out the last parsed response held in data, and removeData()
 * does nothing.
 */
public class ChartView extends BaseView implements DataHolder {
    private static final String TAG = ChartView.class.getSimpleName();
    //设置的左右边界-边标
    private String margin = "0,0,0,0";
    //边界颜色
    private String marginColor;
    /**
     * "bar" builds a bar dataset; "line" gets point-style series renderers; any other non-empty
     * value also goes down the line-dataset path in init().
     */
    private String type = "bar";
    // x坐标最小值
    private String xAxisMin = "0";
    // x坐标最大值
    private String xAxisMax = "100";
    // y坐标最小值
    private String yAxisMin = "0";
    // y坐标最大值
    private String yAxisMax = "100";
    // 条形图表
    private String space = "0.5";
    private String showGrid = "false";
    private String showXGrid = "false";
    private String showYGrid = "false";
    //显示轴
    private String showAxes = "true";
    //留存线的条数
    private String series = "1";
    //系列对应的颜色
    private String seriesColor = "";
    /**
     * Series titles separated by ';' and picked by series position; when empty, every series gets
     * an empty title.
     */
    private String seriesName = "";
    //显示值名字
    private String showChartValues = "true";
    private String moveHorizontal = "true";
    private String moveVertical = "true";
    private String zoomEnabledX = "false";
    private String zoomEnabledY = "false";
    //总目录适应
    private String fitLegend = "true";

    /**
     * Comma-separated JSON keys read by parseData(), paired by position with keyTypes.
     */
    protected String keys;
    /**
     * Per-key kind: "1" marks a JSON array to flatten into a value string, "2" a key that receives
     * the collected point indexes.
     */
    protected String keyTypes;
    /**
     * Bar data with ';' between series and ',' between values; a segment such as "[key]" is filled
     * from data by getRealValue().
     */
    private String values = "0";
    /**
     * Line data in the same layout as values, with x and y lists paired by series and by point.
     */
    private String xValues = "0";
    private String yValues = "0";
    //title文本大小
    private String axisTitleTextSize = "16";
    private String titleTextSize = "20";
    private String labelsTextSize = "20";
    //坐标数字颜色
    private String labelsColor = "";
    private String xLabelsColor= "";
    private String yLabelsColor= "";

    private String xLabelsAlign = "center";
    private String yLabelsAlign = "center";

    private String axesColor = "";
    private String pointStyle = "circle";
    private String fillPoint = "true";
    private String gridColor = "";

    private String showSeriesName = "false";
    private String fillBelowLine = "false";
    private String fillBelowLineColor = "";
    private String zoomRate = "2.0";
    private String lineWidth;
    /**
     * Either one number used for all four pan limits, or four comma-separated numbers.
     */
    private String moveLimits;

    /**
     * Comma-separated request parameter names, paired by position with the comma-separated result
     * of resolving paramValues.
     */
    private String params;
    private String paramValues;

    /**
     * When true, setChartSettings() applies yAxisMax only if it raises the renderer's Y maximum.
     */
    private boolean updating = false;
    /**
     * Integer divisor applied to each array value in parseData(), e.g. "10" turns 235 into 23.5.
     */
    private String dataScale = "1";
    private String method = "post";
    /**
     * Condition run after a successful request, only when the view has a non-empty name.
     */
    private Condition callback;

    private XYMultipleSeriesDataset mDataSet;
    private XYMultipleSeriesRenderer mRenderer;

    private GraphicalView mChartView;
    /**
     * The keyTypes values that parseData() acts on; entries with any other type are skipped.
     */
    private static final String KEY_TYPE_JSONARRAY = "1";
    private static final String KEY_TYPE_CUSTOM = "2";
    /**
     * Last response after parseData(); written by the request thread or the HTTP callback and read
     * by getRealValue() when the chart is built or updated.
     */
    private JSONObject data;
    private String title;
    private String xTitle;
    private String yTitle;

    public ChartView(Context context) {
        super(context);
        // A LinearLayout is created only when no inherited view exists; init() later casts view to
        // LinearLayout to add the chart.
        if (view == null) {
            view = new LinearLayout(context);
            view.setId(viewId);
        }
    }

    private String xLabelNum;
    private String yLabelNum;
    private String xTextLabels;
    /**
     * When set, show() loads data from this address before drawing; it may be relative and may
     * contain variables.
     */
    private String url;
    private static final int FAILURE = 0;
    private static final int SUCCESS = 1;
    /**
     * Set by refresh() so the next SUCCESS message updates the existing chart instead of building
     * it.
     */
    private boolean refresh = false;

    @Override
    public void show() {
        // With a url the chart is drawn only after the response arrives, through mHandler; without
        // one it is drawn now from the configured values.
        if (url != null) {
            try {
                requestData(ExpressionUtils.replaceVariables(xmlContainer, url), method);
            } catch (CloudWindowException e) {
                e.printStackTrace();
            }
        } else {
            init();
        }
    }

    private void init() {
        // The renderer also acts as a built-once guard: later calls skip construction and only run
        // super.show(), so repeated show() calls add no second chart view.
        if (mRenderer == null) {
            mRenderer = getRenderer();
            // getRenderer() returns null when the color count differs from series.
            if(mRenderer == null) {
                Logger.e(TAG, "");
                return;
            }
            // The bar type takes its dataset from values; other types read xValues and yValues as
            // a line dataset.
            if ("bar".equals(type)) {//柱状图
                mDataSet = getBarDataset();
                if(mDataSet == null) {
                    Logger.e(TAG, "chart 数据集产生失败");
                    return;
                }
                mChartView = ChartFactory.a(context, mDataSet, mRenderer, BarChart.Type.DEFAULT);
            } else if ("".equals(type)) {

            } else {
                mDataSet = getLineDataset();
                if(mDataSet == null) {
                    Logger.e(TAG, "chart 数据集产生失败");
                    return;
                }
                mChartView = ChartFactory.a(context, mDataSet, mRenderer);
            }

            // The background goes on the chart view rather than the container, so it is applied
            // only once mChartView exists.
            if(bkImg != null) {
                if(mChartView != null) {
                    setBkImg(bkImg, false);
                }
            }
            // view is expected to be the LinearLayout from the constructor; any other view type
            // fails this cast.
            LinearLayout layout = (LinearLayout) view;
            layout.addView(mChartView);
        }

        super.show();
    }

    @Override
    public void setBkImg(String path, boolean is10) {
        if(mChartView != null) {
            // A value starting with '#' is parsed as a color; anything else is loaded as an image
            // through loadImg().
            if(path.startsWith("#")) {
                mChartView.setBackgroundColor(Color.parseColor(path));
            } else {
                UiHelper.setViewBackground(mChartView, loadImg(path));
            }
        }
    }

    /**
     * 柱状图获取相关数据:累计数据和数据集
     */
    private XYMultipleSeriesDataset getBarDataset() {
        XYMultipleSeriesDataset mDataSet = new XYMultipleSeriesDataset();
        // Values are first resolved against data by getRealValue(), then variables are substituted
        // from the container.
        addData2BarDataSet(mDataSet, ExpressionUtils.replaceVariables(xmlContainer, getRealValue(values)));
        return mDataSet;
    }

    /**
     * 更新柱状图
     */
    public void updateBarChart(String values) {
        // Expects the dataset to still hold exactly series series as built by
        // addData2BarDataSet(); the new string must use the same ';' and ',' layout.
        int count = Integer.parseInt(series);
        // 从后往前移除，避免移除后下标前移
        for (int i = count - 1; i >= 0; i--) {
            mDataSet.removeSeries(i);
        }
        // Re-adding also recomputes the Y maximum from the new values.
        addData2BarDataSet(mDataSet, values);
        mChartView.d();
    }

    /**
     * 更新折线图
     *
     * @param display 是否清空前面的数据
     */
    public void updateLineChart(String xValue, String yValue, boolean display) {
        // xValue and yValue need one ';' segment per series; fewer segments throw
        // ArrayIndexOutOfBoundsException, and extra ones are ignored.
        int count = Integer.parseInt(series);
        String[] xSeriesValue = xValue.split(";");
        String[] ySeriesValue = yValue.split(";");
        for (int i = 0; i < count; i++) {
            XYSeries mSeries = mDataSet.getSeriesAt(i);
            // With display false the new points are appended to the existing series, as
            // updateChart() does.
            if (display) {
                mSeries.clear();
            }
            String[] xValues = xSeriesValue[i].split(",");
            String[] yValues = ySeriesValue[i].split(",");
            // A length mismatch or a non-numeric entry ends the update at once; series already
            // handled keep their changes and the final mChartView.d() call is skipped.
            if (xValues.length == yValues.length) {
                for (int j = 0; j < xValues.length; j++) {
                    if (!UiHelper.isNumeric(xValues[j]) || !UiHelper.isNumeric(yValues[j])) {
                        Logger.e(TAG, "" + xValue + "  yValue=" + yValue);
                        return;
                    }
                    mSeries.add(Double.parseDouble(xValues[j]), Double.parseDouble(yValues[j]));
                }
                // 按数值排序以取得最小值和最大值
                double[] sortedY = new double[yValues.length];
                for (int j = 0; j < yValues.length; j++) {
                    sortedY[j] = Double.parseDouble(yValues[j]);
                }
                Arrays.sort(sortedY);
                // The Y range only grows: an axis of 0..100 with new values 5,-3,120 becomes
                // -3..120.
                double ySmallValue = sortedY[0];
                if (ySmallValue < mRenderer.getYAxisMin()) {//更新Ymin
                    if (ySmallValue == mRenderer.getXAxisMin()) {
                        ySmallValue += 0.01;
                    }
                    mRenderer.setYAxisMin(ySmallValue);
                }
                if (sortedY[sortedY.length - 1] > mRenderer.getYAxisMax()) {///更新Ymax
                    mRenderer.setYAxisMax(sortedY[sortedY.length - 1]);
                }
            } else {
                Logger.e(TAG, "xValue=" + xValue + "  yValue=" + yValue);
                return;
            }
        }

        mChartView.d();
    }

    /**
     * Appends one point to the series at index; that index must exist, and the axes are not
     * adjusted.
     */
    public void updateLineChart(int index, double x, double y) {
        mDataSet.getSeriesAt(index).add(x, y);
        mChartView.d();
    }

    /**
     * Builds one CategorySeries per ';' segment of value and adds each as an XYSeries; a non-empty
     * seriesName then needs a name for each series.
     */
    private void addData2BarDataSet(XYMultipleSeriesDataset mDataSet, String value) {
        CategorySeries series2;
        String[] name = seriesName.split(";");
        int series1 = Integer.parseInt(series);

        String[] seriesValue = value.split(";");

        // Example: series "2" and value "3,5;2,8" give two series, yMax becomes 8, and the Y axis
        // maximum is set to 9.
        if (series1 == seriesValue.length) {
            double yMax = 0;
            for (int i = 0; i < series1; i++) {
                if (!"".equals(seriesName)) {
                    series2 = new CategorySeries(name[i]);
                } else {
                    series2 = new CategorySeries("");
                }

                String[] yValues = seriesValue[i].split(",");
                for (int j = 0; j < yValues.length; j++) {
                    // A non-numeric entry returns at once; series added earlier stay in the
                    // dataset and the Y maximum is not updated.
                    if (!UiHelper.isNumeric(yValues[j])) {
                        Logger.e(TAG, "" + this.value);
                        return;
                    } else {
                        series2.add(Double.parseDouble(yValues[j]));
                        if (Double.parseDouble(yValues[j]) > yMax) {
                            yMax = Double.parseDouble(yValues[j]);
                        }
                    }
                }

                mDataSet.addSeries(series2.toXYSeries());
            }
            // yMax starts at 0, so data that is all zero or all negative leaves the Y maximum
            // unchanged.
            if (yMax != 0) {
                setYAxisMax(yMax + 1);
            }

        } else {
            Logger.e(TAG, "数据设置不正确，series与seriesValues个数值一致");
        }
    }

    /**
     * 折线图或者点状图获取相关数据:累计数据和数据集
     */
    private XYMultipleSeriesDataset getLineDataset() {
        XYMultipleSeriesDataset mDataSet = new XYMultipleSeriesDataset();
        XYSeries mSeries;
        String[] name = seriesName.split(";");
        int series1 = Integer.parseInt(series);

        String xValuesStr = ExpressionUtils.replaceVariables(xmlContainer, getRealValue(xValues));
        String yValuesStr = ExpressionUtils.replaceVariables(xmlContainer, getRealValue(yValues));
        // This exact pair becomes "0;0" for both lists, giving two series of one (0,0) point each,
        // which passes the check below only when series is "2".
        if (xValuesStr.equals(";") && yValuesStr.equals("[];[]")) {
            xValuesStr = "0;0";
            yValuesStr = "0;0";
        }
        String[] xSeriesValue = xValuesStr.split(";");
        String[] ySeriesValue = yValuesStr.split(";");
        // Returning null makes init() log an error and stop without adding a chart.
        if (xSeriesValue.length != ySeriesValue.length) {
            Logger.e(TAG, "数据设置不正确，xSeriesValue与ySeriesValue个数要一致");
            return null;
        }
        if (series1 == ySeriesValue.length) {
            for (int i = 0; i < series1; i++) {
                if (!"".equals(seriesName)) {
                    mSeries = new XYSeries(name[i]);
                } else {
                    mSeries = new XYSeries("");
                }
                String[] xValues = xSeriesValue[i].split(",");
                String[] yValues = ySeriesValue[i].split(",");
                // Points pair by position; a y list shorter than its x list throws
                // ArrayIndexOutOfBoundsException, and extra y values are ignored.
                for (int j = 0; j < xValues.length; j++) {
                    if (!UiHelper.isNumeric(xValues[j]) || !UiHelper.isNumeric(yValues[j])) {
                        Logger.e(TAG, "" + xValues + "  yValues=" + yValues);
                        return null;
                    }
                    mSeries.add(Double.parseDouble(xValues[j]), Double.parseDouble(yValues[j]));
                }
                mDataSet.addSeries(mSeries);
            }
        } else {
            Logger.e(TAG, "数据设置不正确，series与ySeriesValue个数值一致");
            return null;
        }
        return mDataSet;
    }

    /**
     * These axis helpers write straight to mRenderer, so init() must have built it; none of them
     * redraws the chart.
     */
    public void setXAxisMax(double value) {
        mRenderer.setXAxisMax(value);
    }

    public void setXAxisMin(double value) {
        mRenderer.setXAxisMin(value);
    }

    public void setYAxisMax(double value) {
        mRenderer.setYAxisMax(value);
    }

    /**
     * Labels go at x = 1, 2, 3 and so on, the same 1-based positions parseData() writes; earlier
     * text labels are cleared first.
     */
    public void setXtextLabels(String str) {
        String[] xLabels = str.split(",");
        mRenderer.clearXTextLabels();
        // Setting the label count to zero leaves only the text labels added below.
        mRenderer.setXLabels(0);

        for (int i = 0; i < xLabels.length; i++) {
            mRenderer.addXTextLabel(i + 1, xLabels[i]);
        }
        mChartView.d();
    }

    public double getXAxisMax() {
        return mRenderer.getXAxisMax();
    }

    public double getYAxisMax() {
        return mRenderer.getYAxisMax();
    }

    // 如果chart设置了绑定的值，会根据新的值更新chart
    private void updateChart() {
        // Only type "line" takes the line path and appends the resolved points without clearing;
        // every other type rebuilds its series through updateBarChart().
        if ("line".equals(type)) {
            updateLineChart(ExpressionUtils.replaceVariables(xmlContainer, getRealValue(xValues)),
                    ExpressionUtils.replaceVariables(xmlContainer, getRealValue(yValues)), false);
        } else {
            updateBarChart(ExpressionUtils.replaceVariables(xmlContainer, getRealValue(values)));
        }
    }

    public void refresh() {
        // The flag makes mHandler call updateChart() on success instead of building the chart
        // again.
        refresh = true;
        try {
            requestData(url, method);
        } catch (CloudWindowException e) {
            e.printStackTrace();
        }
    }

    private XYMultipleSeriesRenderer getRenderer() {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        SimpleSeriesRenderer r;
        XYSeriesRenderer rl;
        // Returns null when the comma-separated color count differs from series, e.g. series "2"
        // with seriesColor "#FF0000".
        int series1 = Integer.parseInt(series);
        String[] colors = seriesColor.split(",");

        if (colors.length != series1) {
            Logger.e(TAG, "颜色个数与柱形系列数不一致，绘制柱形表格出错");
            return null;
        }
        for (int i = 0; i < series1; i++) {
            r = new SimpleSeriesRenderer();
            // Only "line" gets an XYSeriesRenderer with point style, fill and width options; other
            // types use a plain SimpleSeriesRenderer.
            if ("line".equals(type)) {
                rl = new XYSeriesRenderer();
                r = rl;
                // An empty pointStyle gives X marks, and any unknown name falls back to a circle.
                if ("".equals(pointStyle)) {
                    rl.setPointStyle(PointStyle.X);
                } else {
                    if ("diamond".equals(pointStyle)) {
                        rl.setPointStyle(PointStyle.DIAMOND);
                    } else if ("point".equals(pointStyle)) {
                        rl.setPointStyle(PointStyle.POINT);
                    } else if ("square".equals(pointStyle)) {
                        rl.setPointStyle(PointStyle.SQUARE);
                    } else if ("triangle".equals(pointStyle)) {
                        rl.setPointStyle(PointStyle.TRIANGLE);
                    } else {
                        rl.setPointStyle(PointStyle.CIRCLE);
                    }
                }

                rl.setFillPoints(Boolean.parseBoolean(fillPoint));
                rl.setFillBelowLine(Boolean.parseBoolean(fillBelowLine));
                if (!TextUtils.isEmpty(fillBelowLineColor)) {
                    rl.setFillBelowLineColor(Color.parseColor(fillBelowLineColor));
                }

                // A non-numeric lineWidth is ignored, and the renderer keeps its own width.
                if (lineWidth != null && UiHelper.isNumeric(lineWidth)) {
                    rl.setLineWidth(Float.parseFloat(lineWidth));
                }
            }

            r.setColor(Color.parseColor(colors[i]));
            r.setDisplayChartValues(Boolean.parseBoolean(showChartValues));

            renderer.addSeriesRenderer(r);
        }
        setChartSettings(renderer);
        return renderer;
    }

    private void setChartSettings(XYMultipleSeriesRenderer renderer) {
        // Titles are evaluated as expressions against the container, so they may refer to
        // variables.
        if (title != null)
            renderer.setChartTitle(ExpressionUtils.evaluateExpression(xmlContainer, title, 0, null));
        // Text sizes are passed as raw strings to xmlContainer.scaleSize(), which returns the
        // value the renderer uses.
        renderer.setChartTitleTextSize(xmlContainer.scaleSize(titleTextSize));
        renderer.setAxisTitleTextSize(xmlContainer.scaleSize(axisTitleTextSize));

        if (xTitle != null)
            renderer.setXTitle(ExpressionUtils.evaluateExpression(xmlContainer, xTitle, 0, null));
        if (yTitle != null)
            renderer.setYTitle(ExpressionUtils.evaluateExpression(xmlContainer, yTitle, 0, null));

        // margin must hold exactly four integers; any other count leaves the margins unchanged,
        // and a non-integer entry throws NumberFormatException.
        if (margin != null) {//参数设置
            String[] margins = margin.split(",");
            if (margins.length == 4) {
                int[] ms = new int[4];
                for (int i = 0; i < 4; i++) {
                    ms[i] = Integer.parseInt(margins[i]);
                }
                renderer.setMargins(ms);
            }
        }
        if (marginColor != null) {
            renderer.setMarginsColor(Color.parseColor(marginColor));
        }

        // 坐标轴最小最大值
        try {
            // Bounds may contain "[key]" references and expressions; a result that is not a number
            // is caught below, which also skips any bounds after it in this block.
            renderer.setXAxisMin(Double.parseDouble(ExpressionUtils.evaluateExpression(xmlContainer,getRealValue(xAxisMin), 0, null)));//参数设置
            renderer.setXAxisMax(Double.parseDouble(ExpressionUtils.evaluateExpression(xmlContainer,getRealValue(xAxisMax), 0, null)));//参数设置
            renderer.setYAxisMin(Double.parseDouble(ExpressionUtils.evaluateExpression(xmlContainer,getRealValue(yAxisMin), 0, null)));//参数设置

            if (!TextUtils.isEmpty(yAxisMax)) {
                double yAxisMax1;

                yAxisMax1 = Double.parseDouble(ExpressionUtils.evaluateExpression(xmlContainer,getRealValue(yAxisMax), 0, null));

                // While updating, yAxisMax is applied only when it exceeds the renderer's current
                // maximum, so it never lowers the axis.
                if (updating) {
                    if (yAxisMax1 > renderer.getYAxisMax()) {
                        renderer.setYAxisMax(yAxisMax1);
                    }
                } else {
                    renderer.setYAxisMax(yAxisMax1);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }


        // 间隔
        if ("bar".equals(type)) {
            // space is parsed only for bar charts.
            renderer.setBarSpacing(Double.parseDouble(space));//参数设置
        }

        renderer.setPanEnabled(Boolean.parseBoolean(moveHorizontal), Boolean.parseBoolean(moveVertical));

        renderer.setZoomEnabled(Boolean.parseBoolean(zoomEnabledX), Boolean.parseBoolean(zoomEnabledY));

        renderer.setShowGrid(Boolean.parseBoolean(showGrid));
        if (!TextUtils.isEmpty(gridColor)) {
            renderer.setGridColor(Color.parseColor(gridColor));
        }
        renderer.setShowGridX(Boolean.parseBoolean(showXGrid));
        renderer.setShowGridY(Boolean.parseBoolean(showYGrid));

        if (xTextLabels != null) {
            // A value starting with '@' is looked up as a localized string for the page.
            if(xTextLabels.startsWith("@")) {
                xTextLabels = PropertiesLoader.getLocalizedString(xmlContainer.getPageInfo(), xTextLabels);
            }
            // A failed lookup returns here, so every setting below it (label counts, colors,
            // alignment, pan limits, zoom, axes, legend) is skipped.
            if(xTextLabels == null) {
                Logger.e(TAG, "init ChartView fail, please check your xml setting!");
                return;
            }
            String[] str = xTextLabels.split(",");//参数设置
            renderer.setXLabels(0);
            for (int i = 0; i < str.length; i++) {
                renderer.addXTextLabel(i + 1, str[i]);
            }
        }

        // Applied after the text labels, so a non-null xLabelNum replaces the zero count set
        // above.
        if (xLabelNum != null) {
            renderer.setXLabels(Integer.parseInt(xLabelNum));//参数设置 折线图改变x坐标时
        }
        if (yLabelNum != null) {
            renderer.setYLabels(Integer.parseInt(yLabelNum));//参数设置
        }

        if (!TextUtils.isEmpty(xLabelsColor)) {
            renderer.setXLabelsColor(Color.parseColor(xLabelsColor));
        }
        if (!TextUtils.isEmpty(yLabelsColor)) {
            // The Y label color is set only for scale 0.
            renderer.setYLabelsColor(0, Color.parseColor(yLabelsColor));//参数设置
        }

        if ("right".equals(xLabelsAlign)) {
            renderer.setXLabelsAlign(Paint.Align.RIGHT);
        } else if ("left".equals(xLabelsAlign)) {
            renderer.setXLabelsAlign(Paint.Align.LEFT);
        } else {
            renderer.setXLabelsAlign(Paint.Align.CENTER);
        }

        if ("right".equals(yLabelsAlign)) {
            renderer.setYLabelsAlign(Paint.Align.RIGHT);
        } else if ("left".equals(yLabelsAlign)) {
            renderer.setYLabelsAlign(Paint.Align.LEFT);
        } else {
            renderer.setYLabelsAlign(Paint.Align.CENTER);
        }

        if (moveLimits != null) {
            double[] ld;
            String[] l = moveLimits.split(",");//参数设置
            // One value is copied into all four limits, four values are used in order, and any
            // other count only logs an error.
            if (l.length == 1) {
                double a = Double.parseDouble(l[0]);
                ld = new double[]{a, a, a, a};
                renderer.setPanLimits(ld);
            } else if (l.length == 4) {
                ld = new double[]{Double.parseDouble(l[0]), Double.parseDouble(l[1]), Double.parseDouble(l[2]), Double.parseDouble(l[3])};
                renderer.setPanLimits(ld);
            } else {
                Logger.e(TAG, "moveLimits setting error");
            }
        }

        // Boolean.parseBoolean treats anything but "true" (in any case) as false, so a misspelled
        // flag turns the feature off.
        renderer.setZoomRate(Float.parseFloat(zoomRate));
        renderer.setShowAxes(Boolean.parseBoolean(showAxes));//参数设置
        if (!TextUtils.isEmpty(axesColor)) {
            renderer.setAxesColor(Color.parseColor(axesColor));
        }

        renderer.setLabelsTextSize(xmlContainer.scaleSize(labelsTextSize));

        if (!TextUtils.isEmpty(labelsColor)) {
            renderer.setLabelsColor(Color.parseColor(labelsColor));
        }
        renderer.setShowLegend(Boolean.parseBoolean(showSeriesName));
        renderer.setFitLegend(Boolean.parseBoolean(fitLegend));
    }

    public String getType() {
        return type;
    }

    public void reset() {
        // Each series is cleared, removed and re-added holding a single (0,0) point; then the axis
        // bounds are restored and updateChart() reapplies the currently bound data.
        XYSeries[] mSeriesAt = mDataSet.getSeries();
        for (int i = 0; i < mSeriesAt.length; i++) {
            mSeriesAt[i].clear();
            mDataSet.removeSeries(mSeriesAt[i]);
            mSeriesAt[i].add(0, 0);
            mDataSet.addSeries(mSeriesAt[i]);
        }
        // Unlike setChartSettings(), these bounds go through replaceVariables() instead of
        // expression evaluation, and a result that is not a number throws NumberFormatException
        // here.
        mRenderer.setXAxisMin(Double.parseDouble(ExpressionUtils.replaceVariables(xmlContainer,getRealValue(xAxisMin))));
        mRenderer.setXAxisMax(Double.parseDouble(ExpressionUtils.replaceVariables(xmlContainer,getRealValue(xAxisMax))));
        mRenderer.setYAxisMin(Double.parseDouble(ExpressionUtils.replaceVariables(xmlContainer,getRealValue(yAxisMin))));
        mRenderer.setYAxisMax(Double.parseDouble(ExpressionUtils.replaceVariables(xmlContainer,getRealValue(yAxisMax))));
        updateChart();
    }

    /**
     * Null until init() builds it.
     */
    public XYMultipleSeriesRenderer getmRenderer() {
        return mRenderer;
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SUCCESS:

                    // The first success builds the chart; after refresh() the existing chart is
                    // updated instead.
                    if (refresh) {
                        updateChart();
                    } else {
                        init();
                    }
                    break;
                case FAILURE:
                    break;
            }
        }
    };

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setCallback(Condition callback) {
        this.callback = callback;
    }

    private void requestData(final String path, final String method) throws CloudWindowException {
        // Without a network only a toast is shown, and nothing is drawn for this call.
        if(NetworkUtil.isNetworkAvailable(AppGlobals.appContext)) {
            // Variables in the path are substituted, and getUrl() prepends the API base when no
            // scheme is present.
            final String realUrl = getUrl(ExpressionUtils.replaceVariables(xmlContainer, path));
            // Addresses on this host are fetched on a new thread through GenericRequest with the
            // parameters as a JSON body; all others go through HttpProxy with the parameter map.
            if(realUrl.contains("newapi.cloud.example")) {
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> params = makeParams();
                        // need_login, which makeParams() always adds, is left out of the JSON
                        // body.
                        params.remove("need_login");
                        GenericRequest request = new GenericRequest(realUrl, method, new JSONObject(params).toString());
                        HttpExecutor.execute(request);
                        if (request.isSucceeded()) {
                            Logger.d(TAG, "Request data ok");
                            // data is set before SUCCESS is posted, so the handler sees the parsed
                            // response.
                            data = parseData(request.getData());
                            mHandler.sendEmptyMessage(SUCCESS);
                            operaValue = "1";
                            // The callback runs only for named views, and here it runs on this
                            // background thread.
                            if (!TextUtils.isEmpty(name)) {
                                DeviceViewHelper.runCondition(xmlContainer, callback, new Object[]{});
                            }
                        } else {
                            Logger.d(TAG, "Request data fail" + request.getMessage());
                            // A failure with no message changes no operaValue and shows no toast.
                            if (request.getMessage() != null) {
                                operaValue = "0";
                                DeviceViewHelper.showToast(UiHelper.getAppString(R.string.tip_server_unconnect));
                            }
                        }
                    }
                }.start();
            } else {
                HttpCallback httpCallback = new HttpCallback<Custom>() {
                    @Override
                    public void onSuccess(Custom custom) {
                        Logger.d(TAG, "Request data ok");
                        try {
                            // If the content is not valid JSON, the exception is only logged and
                            // SUCCESS is still posted with whatever data held before.
                            data = new JSONObject(custom.getContent());
                            data = parseData(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(SUCCESS);
                        operaValue = "1";
                        if (!TextUtils.isEmpty(name)) {
                            DeviceViewHelper.runCondition(xmlContainer, callback, new Object[]{});
                        }
                    }

                    @Override
                    public void onFailed(String s) {
                        Logger.d(TAG, "Request data fail:" + s);
                        operaValue = "0";
                        DeviceViewHelper.showToast(UiHelper.getAppString(R.string.tip_server_unconnect));
                    }
                };

                // method is matched ignoring case; any value other than these four sends no
                // request.
                if ("POST".equalsIgnoreCase(method)) {
                    HttpProxy.instance().post(realUrl, makeParams(), httpCallback);
                } else if ("DELETE".equalsIgnoreCase(method)) {
                    HttpProxy.instance().delete(realUrl, makeParams(), httpCallback);
                } else if ("PUT".equalsIgnoreCase(method)) {
                    HttpProxy.instance().put(realUrl, makeParams(), httpCallback);
                } else if ("GET".equalsIgnoreCase(method)) {
                    HttpProxy.instance().get(realUrl, makeParams(), httpCallback);
                }
            }
        } else {
            UiHelper.showToastResId(R.string.tip_network_unavailable);
        }
    }

    public String getUrl(String url) {
        // Text with neither scheme anywhere counts as relative, e.g. "chart/list" becomes
        // ServerEnvironment.apiV2Url followed by "chart/list".
        if(!url.contains("http://") && !url.contains("https://")) {
            url = ServerEnvironment.apiV2Url + url;
        }
        return url;
    }

    private Map<String, Object> makeParams() {
        Map<String, Object> map = new HashMap<>();
        // Parameters are added only when both lists exist and split into the same count; otherwise
        // the map holds only need_login.
        if (params != null && paramValues != null) {
            String value = ExpressionUtils.replaceVariables(xmlContainer, paramValues);
            String[] kvs = params.split(",");
            String[] vs = value.split(",");
            if (kvs.length == vs.length) {
                for (int i = 0; i < kvs.length; i++) {
                    map.put(kvs[i], vs[i]);
                }
            }
        }
        map.put("need_login", "");
        return map;
    }

    private JSONObject parseData(JSONObject data) {
        // 如果keys为空，没有配置解析key
        if (keys != null && keyTypes != null) {
            String[] names = keys.split(",");// x坐标对应的key
            String[] types = keyTypes.split(",");// x坐标对应value的类型
            if (names.length == types.length) {
                try {
                    // index collects 1-based point positions across all array keys, each array's
                    // run ending in ';'. Example: keys "t,i", keyTypes "1,2", dataScale "10" and t
                    // = [{"v":235},{"v":240}] turn t into "23.5,24.0", index into "1,2;", and then
                    // i into "1,2".
                    StringBuffer index = new StringBuffer();
                    for (int i = 0; i < names.length; i++) {
                        if (KEY_TYPE_JSONARRAY.equals(types[i])) {
                            StringBuffer value = new StringBuffer();
                            JSONArray dataArray = data.getJSONArray(names[i]);

                            for (int j = 0; j < dataArray.length(); j++) {
                                JSONObject dataObject = dataArray.getJSONObject(j);
                                Iterator<String> keys = dataObject.keys();
                                // Only the first key of each array element is read, and its value
                                // must be numeric for getDouble().
                                if (keys.hasNext()) {
                                    double temp = dataObject.getDouble(keys.next());
                                    value.append(temp / Integer.parseInt(dataScale)).append(",");
                                    index.append(j + 1).append(",");
                                }
                            }
                            // An empty array leaves the key's original array in place and adds
                            // nothing to index.
                            if (value.length() > 1 && index.length() > 1) {
                                data.put(names[i], value.deleteCharAt(value.length() - 1).toString());
                                index = index.replace(index.length() - 1, index.length(), ";");
                            }
                        } else if (KEY_TYPE_CUSTOM.equals(types[i])) {
                            // Dropping the trailing ';' turns one array into a plain comma list;
                            // with several arrays the runs stay joined by ';', matching the
                            // per-series layout.
                            if (index.length() > 1) {
                                index.deleteCharAt(index.length() - 1);
                            }
                            data.put(names[i], index.toString());
                        }
                    }
                } catch (JSONException e) {
                    Logger.e(TAG, "" + data.toString());
                    e.printStackTrace();
                }
            } else {
                Logger.e(TAG, "key与对应的type个数不匹配");
                // Mismatched counts return null, which then replaces data in both request paths.
                data = null;
            }
        } else {
            Logger.e(TAG, "没有配置相应json数据的key");
        }
        return data;
    }

    private String getRealValue(String str) {
        // Each ';' segment holding both brackets is replaced by data's value for the text from its
        // second character up to the first ']', plus anything after the ']'. For example, with t =
        // "23.5,24.0" in data, "[t];1,2" becomes "23.5,24.0;1,2".
        String[] strs = str.split(";");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strs.length; i++) {
            if (strs[i].contains("[") && strs[i].contains("]")) {
                String temp = strs[i];
                try {
                    // "[key]后缀" 替换为 data 中 key 对应的值加后缀
                    sb.append(data.get((String) strs[i].subSequence(1, strs[i].indexOf("]")))
                            + temp.substring(strs[i].indexOf("]") + 1)).append(";");
                } catch (JSONException e) {
                    // A key missing from data makes the whole result null.
                    e.printStackTrace();
                    return null;
                }
            } else {
                sb.append(strs[i]).append(";");
            }
        }
        // The trailing ';' is removed only when the buffer is longer than one character, so an
        // empty input comes back as ";".
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        Logger.d(TAG, "解析后的坐标：" + sb.toString());
        return sb.toString();
    }

    /**
     * Null before any successful request, or when parseData() rejected the key settings.
     */
    @Override
    public JSONObject getData() {
        return data;
    }

    @Override
    public void removeData() {}
}
