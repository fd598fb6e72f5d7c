/*
 * Stand-in for AChartEngine (org.achartengine), which Maven Central does not serve:
 * a line chart: each series a line through its points, with the area below filled and the points marked
 * as its renderer says.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart {
    /**
     * Marks keep a fixed half-size of 6 pixels in this stub; the library sizes them from the
     * renderer's point size.
     */
    private static final float MARK = 6f;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    @Override
    protected void drawSeries(Canvas canvas, Paint paint, float[] points, SimpleSeriesRenderer seriesRenderer,
                              int seriesIndex, int seriesCount) {
        if (points.length == 0) {
            return;
        }
        XYSeriesRenderer line = seriesRenderer instanceof XYSeriesRenderer ? (XYSeriesRenderer) seriesRenderer : new XYSeriesRenderer();
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        if (line.isFillBelowLine()) {
            Path fill = new Path(path);
            fill.lineTo(points[points.length - 2], plotBottom());
            fill.lineTo(points[0], plotBottom());
            fill.close();
            paint.setColor(line.getFillBelowLineColor());
            canvas.drawPath(fill, paint);
            paint.setColor(line.getColor());
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line.getLineWidth());
        canvas.drawPath(path, paint);
        paint.setStyle(line.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
        for (int i = 0; i < points.length; i += 2) {
            drawMark(canvas, paint, line.getPointStyle(), points[i], points[i + 1]);
        }
        paint.setStrokeWidth(0);
    }

    private static void drawMark(Canvas canvas, Paint paint, PointStyle style, float x, float y) {
        Path mark = new Path();
        switch (style) {
            case X:
                canvas.drawLine(x - MARK, y - MARK, x + MARK, y + MARK, paint);
                canvas.drawLine(x - MARK, y + MARK, x + MARK, y - MARK, paint);
                return;
            case CIRCLE:
                canvas.drawCircle(x, y, MARK, paint);
                return;
            case SQUARE:
                canvas.drawRect(x - MARK, y - MARK, x + MARK, y + MARK, paint);
                return;
            case TRIANGLE:
                mark.moveTo(x, y - MARK);
                mark.lineTo(x - MARK, y + MARK);
                mark.lineTo(x + MARK, y + MARK);
                break;
            case DIAMOND:
                mark.moveTo(x, y - MARK);
                mark.lineTo(x - MARK, y);
                mark.lineTo(x, y + MARK);
                mark.lineTo(x + MARK, y);
                break;
            default:
                canvas.drawPoint(x, y, paint);
                return;
        }
        mark.close();
        canvas.drawPath(mark, paint);
    }
}
