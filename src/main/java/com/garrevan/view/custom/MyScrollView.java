/*
 * Extends ScrollView so that each touch event still goes through ScrollView's own handling, but
 * the value returned depends on horizontal distance. A move within threshold pixels of the x
 * recorded at the last ACTION_UP returns false, and every other event returns true.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.garrevan.base.util.Logger;

public class MyScrollView extends ScrollView {

    /**
     * 滑动的时候上一次触摸的位置
     */
    private float mLastMotionX;
    private int threshold = 500;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scrolling result is discarded; only the local flag is returned.
        super.onTouchEvent(event);
        Logger.log("ccj", "----onTouchEvent----");
        boolean intercepted = true;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                Logger.log("ccj", "----ACTION_MOVE----" + event.getX());
                Logger.log("ccj", "----Math.abs(x - mLastMotionX)----" + Math.abs(x - mLastMotionX));
                // Compares against the last up position, e.g. a last up at x = 100 and a move at x
                // = 450 give 350, below 500, so false is returned.
                if (Math.abs(x - mLastMotionX) >= threshold) {
                    intercepted = true;
                } else {
                    intercepted = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                Logger.log("ccj", "----ACTION_UP----" + event.getX());
                mLastMotionX = x;
                intercepted = true;
                break;
            // ACTION_DOWN and every other action keep the initial true.
            default:
                break;
        }
        return intercepted;
    }
}
