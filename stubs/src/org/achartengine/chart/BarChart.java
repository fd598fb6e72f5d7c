/*
 * Stand-in for AChartEngine (org.achartengine), which Maven Central does not serve:
 * a bar chart; DEFAULT puts the series' bars side by side at each x, STACKED draws them over each other.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class BarChart extends XYChart {
    public enum Type {
        DEFAULT, STACKED
    }

    private final Type type;

    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        super(dataset, renderer);
        this.type = type;
    }

    /**
     * Here the bar width comes only from the pixels per X unit and the renderer's bar spacing; the
     * library also takes a bar width set on the renderer.
     */
    private float barWidth(int seriesCount) {
        float group = (float) (xUnitWidth() / (1 + renderer.getBarSpacing()));
        return type == Type.STACKED ? group : group / seriesCount;
    }

    private float barLeft(float x, int seriesIndex, int seriesCount) {
        float width = barWidth(seriesCount);
        if (type == Type.STACKED) {
            return x - width / 2;
        }
        return x - width * seriesCount / 2 + width * seriesIndex;
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
                              int seriesIndex, int seriesCount) {
        float width = barWidth(seriesCount);
        float bottom = plotBottom();
        for (int i = 0; i < points.length; i += 2) {
            float left = barLeft(points[i], seriesIndex, seriesCount);
            canvas.drawRect(left, Math.min(points[i + 1], bottom), left + width, Math.max(points[i + 1], bottom), paint);
        }
    }

    @Override
    protected float valueTextX(float x, int seriesIndex, int seriesCount) {
        return barLeft(x, seriesIndex, seriesCount) + barWidth(seriesCount) / 2;
    }
}
