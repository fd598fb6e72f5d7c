/*
 * A ViewPager whose swiping stays off until setScroll(true). It also shields multi-touch gestures
 * from a child's disallow-intercept request, while keeping that request in force afterwards.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.garrevan.base.util.Logger;

public class CustomViewPager extends ViewPager {
	/**
	 * False by default, so pages change only through setCurrentItem until scrolling is turned on.
	 */
	private boolean scroll = false;
	private boolean isDisallowIntercept = false;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// The && short-circuits. With scrolling off, the pager's own handler never sees the event,
		// and the event is reported as unhandled.
		return (scroll) && (super.onTouchEvent(event));
	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		return (scroll) && (super.onInterceptTouchEvent(event));
	}

	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// Recorded so dispatchTouchEvent can tell whether a child has blocked interception.
		isDisallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean flag = false;
		try {
			// For a multi-pointer event while interception is blocked, the block is lifted for
			// this one dispatch and then restored. The override above keeps isDisallowIntercept in
			// step, so it ends true.
			if ((ev.getPointerCount() > 1) && (isDisallowIntercept)) {
				requestDisallowInterceptTouchEvent(false);
				flag = super.dispatchTouchEvent(ev);
				requestDisallowInterceptTouchEvent(true);
			} else {
				flag = super.dispatchTouchEvent(ev);
			}
		} catch (IllegalArgumentException ex) {
			Logger.d("CustomViewPager",
					"dispatchTouchEvent error:" + ex.getMessage());
			flag = false;
		}
		return flag;
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}
}
