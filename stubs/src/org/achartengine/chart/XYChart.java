/*
 * Stand-in for AChartEngine (org.achartengine), which Maven Central does not serve:
 * draws an XY chart (title, axes, grid, labels, legend) and lets a subclass draw each series.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

public abstract class XYChart {
    protected final XYMultipleSeriesDataset dataset;
    protected final XYMultipleSeriesRenderer renderer;
    /** The visible range last drawn: xMin, xMax, yMin, yMax. */
    private final double[] range = new double[4];
    private final RectF plot = new RectF();

    protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** The visible range (xMin, xMax, yMin, yMax): the renderer's, or the data's where the renderer sets none. */
    public double[] getRange() {
        // Only the renderer's first scale is used here; the library can give series their own Y
        // axes through scale numbers.
        double[] r = {renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax()};
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (XYSeries s : dataset.getSeries()) {
            for (int i = 0; i < s.getItemCount(); i++) {
                data[0] = Math.min(data[0], s.getX(i));
                data[1] = Math.max(data[1], s.getX(i));
                data[2] = Math.min(data[2], s.getY(i));
                data[3] = Math.max(data[3], s.getY(i));
            }
        }
        for (int i = 0; i < 4; i++) {
            if (Double.isNaN(r[i])) {
                r[i] = data[i] == Double.MAX_VALUE || data[i] == -Double.MAX_VALUE ? (i % 2 == 0 ? 0 : 1) : data[i];
            }
        }
        if (r[1] <= r[0]) {
            r[1] = r[0] + 1;
        }
        if (r[3] <= r[2]) {
            r[3] = r[2] + 1;
        }
        return r;
    }

    /** The plot area of the last draw, in pixels. */
    public RectF getPlotArea() {
        return new RectF(plot);
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        paint.setAntiAlias(true);
        int[] m = renderer.getMargins();
        if (renderer.getMarginsColor() != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        float labelSize = renderer.getLabelsTextSize();
        String title = renderer.getChartTitle();
        float titleHeight = title == null || title.isEmpty() ? 0 : renderer.getChartTitleTextSize() * 1.5f;
        boolean legend = renderer.isShowLegend() && dataset.getSeriesCount() > 0;
        float legendHeight = legend ? labelSize * 2 : 0;
        plot.set(x + m[1] + labelSize * 3, y + m[0] + titleHeight,
                x + width - m[3], y + height - m[2] - labelSize * 2 - legendHeight);
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        double[] r = getRange();
        System.arraycopy(r, 0, range, 0, 4);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(labelSize);
        if (titleHeight > 0) {
            paint.setColor(renderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(renderer.getChartTitleTextSize());
            canvas.drawText(title, x + width / 2f, y + m[0] + renderer.getChartTitleTextSize(), paint);
            paint.setTextSize(labelSize);
        }

        // Y labels and the grid across the X axis
        int yLabels = renderer.getYLabels();
        for (int i = 0; i <= yLabels && yLabels > 0; i++) {
            double value = r[2] + (r[3] - r[2]) * i / yLabels;
            float sy = toScreenY(value);
            if (renderer.isShowGridX()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(plot.left, sy, plot.right, sy, paint);
            }
            paint.setColor(renderer.getYLabelsColor());
            paint.setTextAlign(renderer.getYLabelsAlign());
            canvas.drawText(format(value), plot.left - labelSize, sy + labelSize / 3, paint);
        }
        // X labels: the numeric ones, then the text labels, and the grid across the Y axis
        paint.setTextAlign(renderer.getXLabelsAlign());
        int xLabels = renderer.getXLabels();
        for (int i = 0; i <= xLabels && xLabels > 0; i++) {
            double value = r[0] + (r[1] - r[0]) * i / xLabels;
            drawXLabel(canvas, paint, toScreenX(value), format(value));
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= r[0] && label.getKey() <= r[1]) {
                drawXLabel(canvas, paint, toScreenX(label.getKey()), label.getValue());
            }
        }
        if (renderer.isShowAxes()) {
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        }

        canvas.save();
        canvas.clipRect(plot);
        // The library's ChartFactory refuses a dataset and a renderer whose series counts differ;
        // this stub draws only as many series as both have.
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int i = 0; i < count; i++) {
            XYSeries series = dataset.getSeriesAt(i);
            float[] points = new float[series.getItemCount() * 2];
            for (int j = 0; j < series.getItemCount(); j++) {
                points[2 * j] = toScreenX(series.getX(j));
                points[2 * j + 1] = toScreenY(series.getY(j));
            }
            SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
            paint.setColor(seriesRenderer.getColor());
            paint.setStyle(Paint.Style.FILL);
            drawSeries(canvas, paint, points, seriesRenderer, i, count);
            if (seriesRenderer.isDisplayChartValues()) {
                paint.setColor(seriesRenderer.getColor());
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                for (int j = 0; j < series.getItemCount(); j++) {
                    canvas.drawText(format(series.getY(j)), valueTextX(points[2 * j], i, count), points[2 * j + 1] - labelSize / 2, paint);
                }
            }
        }
        canvas.restore();

        if (legend) {
            float size = labelSize;
            float left = plot.left;
            float baseline = y + height - m[2] - size / 2;
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < count; i++) {
                String name = dataset.getSeriesAt(i).getTitle();
                paint.setTextSize(size);
                if (renderer.isFitLegend()) {
                    float room = (plot.right - plot.left) / count - size * 2;
                    while (size > 4 && paint.measureText(name) > room) {
                        paint.setTextSize(--size);
                    }
                }
                paint.setColor(renderer.getSeriesRendererAt(i).getColor());
                // Every chart's legend gets a filled square in this stub; the library's line chart
                // draws a short line in its legend instead.
                canvas.drawRect(left, baseline - size, left + size, baseline, paint);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(name, left + size * 1.5f, baseline, paint);
                left += size * 2.5f + paint.measureText(name);
            }
        }
    }

    private void drawXLabel(Canvas canvas, Paint paint, float sx, String text) {
        if (renderer.isShowGridY()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(sx, plot.top, sx, plot.bottom, paint);
        }
        paint.setColor(renderer.getXLabelsColor());
        canvas.drawText(text, sx, plot.bottom + renderer.getLabelsTextSize() * 1.5f, paint);
    }

    protected float toScreenX(double x) {
        return (float) (plot.left + (x - range[0]) / (range[1] - range[0]) * plot.width());
    }

    protected float toScreenY(double y) {
        return (float) (plot.bottom - (y - range[2]) / (range[3] - range[2]) * plot.height());
    }

    /** Pixels per X unit in the last draw. */
    protected float xUnitWidth() {
        return (float) (plot.width() / (range[1] - range[0]));
    }

    protected float plotBottom() {
        return plot.bottom;
    }

    /** Where the value of point x of series i is written. */
    protected float valueTextX(float x, int seriesIndex, int seriesCount) {
        return x;
    }

    protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
                                       int seriesIndex, int seriesCount);

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(Math.round(value * 100) / 100.0);
    }
}
