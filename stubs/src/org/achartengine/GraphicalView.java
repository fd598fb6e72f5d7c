/*
 * Stand-in for AChartEngine's GraphicalView (org.achartengine), which Maven Central does not serve:
 * the View that draws a chart; a drag pans it and a double tap zooms in, as its renderer allows.
 * d() (the library's name) repaints it after its data or renderer changed.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.XYChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private final XYChart chart;
    private final Paint paint = new Paint();
    private final GestureDetector gestures;

    public GraphicalView(Context context, XYChart chart) {
        super(context);
        this.chart = chart;
        // Only a one-finger drag and a double tap act on the chart in this stub; the library's
        // view also zooms with a two-finger pinch and can show zoom buttons.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                pan(dx, dy);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomIn();
                return true;
            }
        });
    }

    /** Repaints the chart. */
    public void d() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        chart.draw(canvas, getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void pan(float dxPixels, float dyPixels) {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        RectF plot = chart.getPlotArea();
        if (plot.width() <= 0 || plot.height() <= 0) {
            return;
        }
        double[] r = chart.getRange();
        double[] limits = renderer.getPanLimits();
        if (renderer.isPanXEnabled()) {
            double shift = dxPixels / plot.width() * (r[1] - r[0]);
            if (limits != null) {
                shift = Math.max(limits[0] - r[0], Math.min(limits[1] - r[1], shift));
            }
            renderer.setXAxisMin(r[0] + shift);
            renderer.setXAxisMax(r[1] + shift);
        }
        if (renderer.isPanYEnabled()) {
            double shift = -dyPixels / plot.height() * (r[3] - r[2]);
            if (limits != null) {
                shift = Math.max(limits[2] - r[2], Math.min(limits[3] - r[3], shift));
            }
            renderer.setYAxisMin(r[2] + shift);
            renderer.setYAxisMax(r[3] + shift);
        }
        invalidate();
    }

    private void zoomIn() {
        XYMultipleSeriesRenderer renderer = chart.getRenderer();
        float rate = renderer.getZoomRate();
        if (rate <= 0) {
            return;
        }
        double[] r = chart.getRange();
        if (renderer.isZoomXEnabled()) {
            double mid = (r[0] + r[1]) / 2, half = (r[1] - r[0]) / 2 / rate;
            renderer.setXAxisMin(mid - half);
            renderer.setXAxisMax(mid + half);
        }
        if (renderer.isZoomYEnabled()) {
            double mid = (r[2] + r[3]) / 2, half = (r[3] - r[2]) / 2 / rate;
            renderer.setYAxisMin(mid - half);
            renderer.setYAxisMax(mid + half);
        }
        invalidate();
    }
}
