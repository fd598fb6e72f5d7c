/*
 * Each draw reads the framing rectangle from the CameraManager singleton. Four translucent bands
 * cover the area outside it, eight bars in the corner colour mark its corners, and a scan line
 * moves down 5 px per draw. Every onDraw schedules the next one 20 ms later, so the animation runs
 * for as long as a window exists.
 */
package com.garrevan.scanlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.scanlib.camera.CameraManager;

/**
 * Laid over the camera preview: darkens everything outside the scanning window, marks its corners
 * and sweeps a scan line through it while scanning runs.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 20L;
    private static final int MASK_COLOR = 0x60000000;
    /**
     * With the 20 ms delay, the line moves about 250 px per second.
     */
    private static final int LINE_STEP = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int cornerLength;
    private final int cornerWidth;
    private int cornerColor = Color.GREEN;
    /**
     * -1 lies outside any window, so the next draw restarts the line at the window's top.
     */
    private int lineTop = -1;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Scaled by screen density: at density 3.0, corners are 60 px long and 12 px thick.
        cornerLength = (int) (20 * density);
        cornerWidth = (int) (4 * density);
    }

    public void setCornerColor(int color) {
        cornerColor = color;
    }

    /**
     * Restarts the drawing of the window once a new scan begins.
     */
    public void drawViewfinder() {
        lineTop = -1;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager manager = CameraManager.get();
        // With no manager, or before setFrameSize, there is no window. Nothing is drawn and no
        // redraw is scheduled.
        Rect frame = manager == null ? null : manager.getFramingRect();
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setColor(MASK_COLOR);
        // The side bands span only frame.top to frame.bottom, so no two bands overlap and the mask
        // has an even darkness.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(cornerColor);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
        canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

        // For a window from 100 to 400 with cornerWidth 12, the line steps 100, 105, and so on up
        // to 390. Because 390 is at least 388, the next draw sends it back to 100.
        if (lineTop < frame.top || lineTop >= frame.bottom - cornerWidth) {
            lineTop = frame.top;
        } else {
            lineTop += LINE_STEP;
        }
        // The line is inset by cornerWidth on each side and is half a corner thick.
        canvas.drawRect(frame.left + cornerWidth, lineTop, frame.right - cornerWidth, lineTop + cornerWidth / 2, paint);
        // Only the window's area is invalidated for the next step.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
