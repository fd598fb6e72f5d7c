/*
 * Draws a chart with an optional title, a labelled grid, min and max trend lines and vertical
 * bars. Its input is a list of x-axis slots plus a map of trends keyed by each slot's date string.
 * setCoordinateX fixes the slots and their count, then addDataMap stores the map and fits the y
 * range to the trends of those slots, so the slots must be set first for the range to follow the
 * data. Each onDraw pass first lets drawBase recompute the view size and spacing, then the line
 * and bar passes read them through toCoorY and write the computed pixel coordinates back into the
 * stored trend objects. Setters only store values, and refreshChart requests the redraw.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.base.util.Logger;
import com.garrevan.view.domain.ChartTrend;
import com.garrevan.view.domain.ChartXCoordinate;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ChartLine extends View{

    /**
	 * @param context
	 * @param attrs
	 */
	public ChartLine(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ChartLine(Context context) {
		this(context, null);
	}

	public ChartLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initObj();
	}
	
	private void initObj() {
		paint = new Paint();
		linePath = new Path();
	}

	/**
	 * Shared paint for the title and the axes; drawBase, drawPath and drawPillor each build their
	 * own Paint instead.
	 */
	private Paint paint;
	/**
	 * Reused path, reset before each grid line and before the axes are drawn.
	 */
	private Path linePath;

	// 表示最大值的线条与点的颜色
	private String maxLineColor = "#CE0000";
	// 表示最小值的线条与点的颜色
	private String minLineColor = "#4573a7";
	// 坐标轴的颜色
	private String xyAxisColor = "#888878";
	// 背景线条的颜色
	private String bgLineColor = "#a7a797";
	// 字体和刻度的颜色
	private String textColor = "#666666";
	// 坐标轴线宽
	private float xyStrokeWidth = 2;
	// 背景线条的宽度
	private float xyPerStrokeWidth = 1;
	// 数据线条的宽度
	private float lineStrokeWidth = 2;

	// 距离左边的距离
	private float marginLeft = 50;
	// 距离上面的距离
	private float marginTop = 60;
	// 距离右边的距离
	private float marginRight = 30;
	// 距离下面的距离
	private float marginBottom = 50;

	// y轴最大多少
	private float maxY = 30;
	// y轴最小多少
	private float minY = 10;
	// X轴方向刻度个数
	private int countX = 10;
	// y轴方向刻度个数
	private int countY = 10;
	private int spanY = 2;
	// 文字大小
	private int textSize = 20;
	// x方向文本上边距
	private int xTextPaddind = 0;
	// y方向文本左边距
	private int yTextPaddind = 10;
	// y轴的所表示的单位
	private String yUnit;
	// y轴的刻度是否为浮点数
	private boolean isFloatFlag = false;
	// Title的显示内容
	private String title = null;
	// title字体的大小
	private int titleSize = 30;

	/**
	 * Pixel spacing between neighbouring x slots and between y grid rows, recomputed by drawBase
	 * on every draw.
	 */
	private float pieceX;
	private float pieceY;

	// 宽度
	private int mWidth;
	// 高度
	private int mHeight;

	/**
	 * Trends keyed by the date string of a ChartXCoordinate; slots whose date has no entry are
	 * skipped when drawing.
	 */
	private Map<String, ChartTrend> trendMap;

	private boolean isShowLine = true;

	private boolean isShowPillar = true;

	// 数据期间
	private final int DATA_TYPE_YEAR = 4;
	
	/**
	 * 刷新图表
	 */
	public void refreshChart(){
		// Setters don't redraw by themselves, so call this after changing data or styles.
		invalidate();
	}

	/**
	 * 增加数据，并将所属数据转移到该类中
	 * 
	 * @param map
	 *            Map<String, ChartTrend>
	 */
	public void addDataMap(Map<String, ChartTrend> map) {
		// Keeps the caller's map object itself, so the pixel coordinates that drawPath and
		// drawPillor store in its trends are visible to the caller.
		this.trendMap = map;
		for (Entry<String, ChartTrend> entry : map.entrySet()) {
			Logger.log("chart", "entry.getKey():" + entry.getKey());
			Logger.log("chart", "entry.getValue().getMaxValue():" + entry.getValue().getMaxValue());
			Logger.log("chart", "entry.getValue().getMinValue():" + entry.getValue().getMinValue());
		}
		// The range is only fitted if setCoordinateX has already run; otherwise maxY and minY keep
		// their previous values.
		findMaxDataY();// 得到Y最大值是多少
	}

	/**
	 * 的道Y轴最大值
	 * 
	 */
	public void findMaxDataY() {
		// Walks the slots in order: the first slot with a trend seeds maxY and minY, later ones
		// only widen them, and map entries whose dates match no slot are ignored. Example: trends
		// (max 25, min 12) then (max 28, min 9) give maxY 28 and minY 9. With either input null or
		// no matching slot, the range keeps its previous values, 30 and 10 by default.
		if (coordinateXList != null && trendMap != null) {
			boolean f = true;
			for (ChartXCoordinate coordinate : coordinateXList) {
				ChartTrend trend = trendMap.get(coordinate.getDate());
				if (trend != null && f) {
					maxY = trend.getMaxValue();
					minY = trend.getMinValue();
					f = false;
				}else{
					if (trend!=null&&maxY < trend.getMaxValue()) {
						maxY = trend.getMaxValue();
					}
					if (trend!=null&&minY > trend.getMinValue()) {
						minY = trend.getMinValue();
					}
				}
			}
		}
	}

	/**
	 * 自己定义坐标轴的显示内容
	 */
	private List<ChartXCoordinate> coordinateXList;

	public void setCoordinateX(List<ChartXCoordinate> coordinateXList) {
		this.coordinateXList = coordinateXList;
		// countX follows the slot count; the drawing loops index the list up to it, and a count of
		// 0 or 1 makes drawBase divide the width by 1.
		countX = coordinateXList.size();
	}

	/**
	 * 设置X,Y轴方向的颜色
	 * 
	 * @param XYAxisColor
	 *            String
	 */
	public void setXYAxisColor(String XYAxisColor) {
		this.xyAxisColor = XYAxisColor;
	}

	/**
	 * 设置背景线条的颜色
	 * 
	 * @param bgLineColor
	 *            String
	 */
	public void setBgLineColor(String bgLineColor) {
		this.bgLineColor = bgLineColor;
	}

	/**
	 * 设置文字和刻度的颜色
	 * 
	 * @param textColor
	 *            String
	 */
	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	/**
	 * 设置X,Y轴方向的线宽
	 * 
	 * @param xyStrokeWidth
	 *            float
	 */
	public void setXyStrokeWidth(float xyStrokeWidth) {
		this.xyStrokeWidth = xyStrokeWidth;
	}

	/**
	 * 设置点和线的宽度
	 * 
	 * @param lineStrokeWidth
	 *            float
	 */
	public void setLineStrokeWidth(float lineStrokeWidth) {
		this.lineStrokeWidth = lineStrokeWidth;
	}

	/**
	 * 设置到y轴的左边距离
	 * 
	 * @param marginLeft
	 *            float
	 */
	public void setMarginLeft(float marginLeft) {
		this.marginLeft = marginLeft;
	}

	/**
	 * 设置到x轴的上边距离
	 * 
	 * @param marginTop
	 *            float
	 */
	public void setMarginTop(float marginTop) {
		this.marginTop = marginTop;
	}

	/**
	 * 设置到y轴的右边距离
	 * 
	 * @param marginRight
	 *            float
	 */
	public void setMarginRight(float marginRight) {
		this.marginRight = marginRight;
	}

	/**
	 * 设置到x轴的下边距离
	 * 
	 * @param marginBottom
	 *            float
	 */
	public void setMarginBottom(float marginBottom) {
		this.marginBottom = marginBottom;
	}

	/**
	 * 设置刻度的尺寸
	 * 
	 * @param textSize
	 *            int
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setxTextPaddind(int xTextPaddind) {
		this.xTextPaddind = xTextPaddind;
	}

	public void setyTextPaddind(int yTextPaddind) {
		this.yTextPaddind = yTextPaddind;
	}

	public void setFloatFlag(boolean isFloatFlag) {
		this.isFloatFlag = isFloatFlag;
	}

	public void setyUnit(String yUnit) {
		this.yUnit = yUnit;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSpanY(int spanY) {
		this.spanY = spanY;
	}

	public void setShowLine(boolean isShowLine) {
		this.isShowLine = isShowLine;
	}

	public void setShowPillar(boolean isShowPillar) {
		this.isShowPillar = isShowPillar;
	}

	public int getSpanY() {
		return spanY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Applies only to the shared paint, so the title and axes are antialiased.
		paint.setAntiAlias(true);
		// 绘制坐标子
		drawTitle(canvas);
		// drawBase must run before drawPath and drawPillor, because it sets mWidth, mHeight,
		// pieceX and pieceY, which those passes and toCoorY read.
		drawBase(canvas);
		drawXY(canvas);
		drawPath(canvas);
		// Bars come last, so they are painted over the trend lines.
		drawPillor(canvas);
	}

	/**
	 * 绘制标题
	 * 
	 * @param canvas
	 */
	private void drawTitle(Canvas canvas) {
		// A null or empty title draws nothing, though marginTop still reserves its space.
		if (!TextUtils.isEmpty(title)) {
			paint.setColor(Color.parseColor(textColor));
			paint.setStyle(Style.FILL);
			paint.setTextSize(titleSize);
			paint.setTextAlign(Align.CENTER);
			// Position comes from the laid-out view width.
			canvas.drawText(title, getWidth() / 2, marginTop / 2, paint);
		}
	}

	/**
	 * 计算出每个之间的距离，并绘制背景格子和表示刻度的字
	 * 
	 * @param canvas
	 */
	private void drawBase(Canvas canvas) {
		// Sizes come from the laid-out view size. Example: 600x400 with margins
		// 50/60/30/50 and countX = countY = 10 gives pieceX = 520 / 9 ≈ 57.8 and pieceY = 290 / 10
		// = 29.
		mWidth = getWidth();
		mHeight = getHeight();

		// X轴每个点之间的间隔
		pieceX = (mWidth - marginLeft - marginRight) / Math.max(countX - 1, 1);
		// Y轴每个点之间的间隔
		pieceY = (mHeight - marginBottom - marginTop) / (countY);

		// Separate paint so text and grid settings don't leak into the shared paint; the loop
		// below switches it between text and stroke settings.
		Paint pt = new Paint();
		pt.setAntiAlias(true);
		pt.setColor(Color.parseColor(textColor));
		pt.setStyle(Style.FILL);
		pt.setTextSize(textSize);
		pt.setTextAlign(Align.CENTER);
		FontMetrics fm = pt.getFontMetrics();
		// Full line height, used to put x labels below the axis and to shift y labels down a
		// quarter height so they sit level with their grid line.
		float fontHeight = fm.bottom - fm.top;

		// With no slot list, the spacing is still computed but no labels or grid are drawn.
		if (coordinateXList == null || coordinateXList.size() < 0){
			return;
		}
		// 绘制X轴数据
		for (int i = 0; i < countX; i++) {
			// Only slots flagged for display get a label, but every slot keeps its x position.
			if (coordinateXList.get(i).isShowFlag()) {
				canvas.drawText(coordinateXList.get(i).getLabelDate(), marginLeft + i * pieceX, mHeight - marginBottom
						+ fontHeight + xTextPaddind, pt);
			}
		}

		// 绘制Y轴刻度
		for (int j = 0; j <= countY; j++) {
			// 绘制横向的背景线条
			pt.setColor(Color.parseColor(bgLineColor));
			pt.setStyle(Style.STROKE);
			pt.setStrokeWidth(xyPerStrokeWidth);

			linePath.reset();
			// Starts half an axis stroke right of the y axis so grid lines don't overdraw it; j
			// runs 0 to countY inclusive, giving countY + 1 lines from the x axis up to the top
			// margin.
			linePath.moveTo(marginLeft + xyStrokeWidth / 2, mHeight - marginBottom - j * pieceY);
			linePath.lineTo(mWidth - marginRight, mHeight - marginBottom - j * pieceY);
			canvas.drawPath(linePath, pt);

			// 绘制Y轴刻度文字
			pt.setColor(Color.parseColor(textColor));
			pt.setStyle(Style.FILL);
			pt.setTextAlign(Align.RIGHT);
			// Label value is minY + (maxY - minY) * j / countY; with range 10..30 and countY 10,
			// row 3 reads 16.0, or 16 in integer mode, which truncates toward zero.
			if (isFloatFlag) {
				canvas.drawText(String.valueOf(minY + (maxY - minY) * j / countY), marginLeft - yTextPaddind, mHeight
						- marginBottom - j * pieceY + fontHeight / 4, pt);
			} else {
				canvas.drawText(String.valueOf((int) (minY + (maxY - minY) * j / countY)), marginLeft - yTextPaddind,
						mHeight - marginBottom - j * pieceY + fontHeight / 4, pt);
			}
		}
		// 绘制Y轴的单位
		if (!TextUtils.isEmpty(yUnit)) {
			// Reuses the right-aligned text settings left by the loop, placing the unit just above
			// the top of the y axis.
			canvas.drawText(yUnit, marginLeft - yTextPaddind, marginTop - fontHeight, pt);
		}
	}

	/**
	 * 绘制坐标轴的线条
	 * 
	 * @param canvas
	 */
	private void drawXY(Canvas canvas) {
		linePath.reset();
		paint.setColor(Color.parseColor(xyAxisColor));
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(xyStrokeWidth);
		// One path draws the y axis from the top margin down to the origin and then the x axis out
		// to the right margin, with each outer end stretched by half a grid stroke.
		linePath.moveTo(marginLeft, marginTop - xyPerStrokeWidth / 2);
		linePath.lineTo(marginLeft, getHeight() - marginBottom);
		linePath.lineTo(getWidth() - marginRight + xyPerStrokeWidth / 2, getHeight()
				- marginBottom);
		canvas.drawPath(linePath, paint);
	}

	/**
	 * 绘制所传入的数据在曲线上
	 * 
	 * @param canvas
	 */
	private void drawPath(Canvas canvas) {

		if (isShowLine) {
			// drawLine ignores the paint style, so only width, colour and antialiasing are set.
			Paint mPaintMax = new Paint();
			mPaintMax.setStrokeWidth(lineStrokeWidth);
			mPaintMax.setAntiAlias(true);
			mPaintMax.setColor(Color.parseColor(maxLineColor));
			Paint mPaintMin = new Paint();
			mPaintMin.setStrokeWidth(lineStrokeWidth);
			mPaintMin.setAntiAlias(true);
			mPaintMin.setColor(Color.parseColor(minLineColor));
			if (trendMap != null) {
				float coorX = 0;
				float coorYMin = 0;
				float coorYMax = 0;
				float beforeCoorXMax = 0;
				float beforeCoorYMax = 0;
				float beforeCoorXMin = 0;
				float beforeCoorYMin = 0;
				// Becomes true once a point has been placed; from then on each new point is joined
				// to the previous one.
				boolean f = false;
				for (int i = 0; i < countX; i++) {
					String date = coordinateXList.get(i).getDate();
					ChartTrend trend = new ChartTrend();
					trend = trendMap.get(date);
					// Missing slots don't break the line: the next present slot joins back to the
					// last drawn point.
					if (trend == null) {
						continue;
					}
					coorX = marginLeft + pieceX * i;
					trend.setCoorX(coorX);
					// Maps a value to a pixel row: y = bottom - (v - minY) * plotHeight / (maxY -
					// minY). Example: plotHeight 290, range 10..30, v 20 gives 145 px above the
					// bottom. When maxY equals minY the point sits at mid-height.
					coorYMax = toCoorY(trend.getMaxValue());
					coorYMin = toCoorY(trend.getMinValue());

					// A single trend gives no segment to draw, so its two values are marked with
					// circles of radius 4 instead.
					if (trendMap.size() == 1) {
						canvas.drawCircle(coorX, coorYMax, 4f, mPaintMax);
						canvas.drawCircle(coorX, coorYMin, 4f, mPaintMin);
					}

					trend.setCoorYMax(coorYMax);
					trend.setCoorYMin(coorYMin);
					// Same key and same object, so this replaces the entry in place and the map
					// size doesn't change.
					trendMap.put(date, trend);

					if (f) {
						canvas.drawLine(beforeCoorXMin, beforeCoorYMin, coorX, coorYMin, mPaintMin);
						canvas.drawLine(beforeCoorXMax, beforeCoorYMax, coorX, coorYMax, mPaintMax);
					}

					f = true;
					beforeCoorXMin = coorX;
					beforeCoorYMin = coorYMin;
					beforeCoorXMax = coorX;
					beforeCoorYMax = coorYMax;
				}
			}
		}

	}

	/**
	 * Reads mHeight, so the result is only valid after drawBase has run in the same draw pass.
	 */
	private float toCoorY(float value) {
		float plotHeight = mHeight - marginBottom - marginTop;
		if (maxY == minY) {
			return mHeight - marginBottom - plotHeight / 2;
		}
		return mHeight - marginBottom - (value - minY) * plotHeight / (maxY - minY);
	}

	/**
	 * 绘制线条中间的矩形
	 * 
	 * @param canvas
	 */
	private void drawPillor(Canvas canvas) {
		if (!isShowPillar) {
			return;
		}
		if (trendMap != null) {
			Paint mPaint = new Paint();
			mPaint.setStrokeWidth(lineStrokeWidth);
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.parseColor(maxLineColor));
			float coorX = 0;
			float coorYMax = 0;
			for (int i = 0; i < countX; i++) {
				String date = coordinateXList.get(i).getDate();
				ChartTrend trend = new ChartTrend();
				trend = trendMap.get(date);
				if (trend == null) {
					continue;
				}
				coorX = marginLeft + pieceX * i;
				trend.setCoorX(coorX);

				coorYMax = toCoorY(trend.getMaxValue());
				trend.setCoorYMax(coorYMax);
				trendMap.put(date, trend);

				// Year slots get bars 14 slot spacings wide (pieceX * 7 each side), other slots
				// bars two thirds of a spacing wide, about 38.5 px at pieceX 57.8. Each bar runs
				// from the max value down to the x axis in the max-line colour.
				if (coordinateXList.get(i).getDateType() == DATA_TYPE_YEAR) {
					canvas.drawRect(new RectF(coorX - pieceX * 7, coorYMax, coorX + pieceX * 7, mHeight - marginBottom), mPaint);
				} else {
					canvas.drawRect(new RectF(coorX - pieceX / 3, coorYMax, coorX + pieceX / 3, mHeight - marginBottom), mPaint);
				}
			}
		}
	}

}
