/*
 * Turns a horizontal scroll view into a three-pane slider. Its single LinearLayout child holds the
 * left menu, the content and the right menu in that order, and the scroll offset picks which pane
 * is shown. onMeasure sizes the panes, onLayout parks the view on the content, and the touch
 * methods choose a pane to snap to on release. onScrollChanged scales and fades the panes as the
 * offset moves. The field current holds the settled pane, each transition in the touch and
 * open/close methods scrolls with smoothScrollTo and reports the new pane, and setScrollable gates
 * scrolling, touch handling and the animation together.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;

public class SlidingMenu extends HorizontalScrollView{
	/**
	 * Pane ids are also the child indexes in the wrapper LinearLayout and the values passed to the
	 * listener.
	 */
	public static final int LEFT = 0;
	public static final int MAIN = 1;
	public static final int RIGHT = 2;
	
	private int halfLeftMenuWidth;
	private int halfRightMenuWidth;

	private OnSlideMenuListener listener;
	private VelocityTracker mVelocityTracker;
	/**
	 * Fling threshold in pixels per second, because onTouchEvent computes velocity over 1000 ms.
	 */
	private final static int VELOCITY_X_SPEED = 800;
	private GestureDetector mGestureDetector;
	private float downY;
	private float moveY;
    /* 隐藏的menu大小 */
	private int mMenuRightPadding = 100;
	private int mMenuLeftPadding = 100;

	private int current;
	/* 屏幕宽度 */
	private int mScreenWidth;

	private  ViewGroup leftMenu;
	private  ViewGroup mContent;
	private  ViewGroup rightMenu;
	/**
	 * Stays false until the first layout with changed bounds, so onMeasure resizes the panes on
	 * every measure before then.
	 */
	private boolean once;
	private boolean allowScroll = true;
	private int leftMenuWidth;
	private int rightMenuWidth;
	
	/**
	 * Set when a touch lands on the visible content strip of an open menu, so the following
	 * ACTION_UP closes the menu instead of snapping by position.
	 */
	private boolean isBackMainFromSize;
	private boolean interceptFlag = false;
	
	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScreenWidth = getScreenWidth(context);
		// menu的宽度 减去一段距离
		float scale = getResources().getDisplayMetrics().density;
		// At density 3 the default 100 becomes 300 px.
		mMenuRightPadding = (int) (mMenuRightPadding * scale);
		mMenuLeftPadding = (int) (mMenuLeftPadding * scale);
		mGestureDetector = new GestureDetector(new HScrollDetector());
		
		setFadingEdgeLength(0);
		current = MAIN;
	}

	public SlidingMenu(Context context) {
		this(context, null, 0);
	}

	public SlidingMenu(Context context,AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!once) {
			LinearLayout wrapper = (LinearLayout) getChildAt(0);
			leftMenu= (ViewGroup) wrapper.getChildAt(LEFT);
			mContent= (ViewGroup) wrapper.getChildAt(MAIN);
			rightMenu = (ViewGroup) wrapper.getChildAt(RIGHT);
			// Scroll offsets follow from these widths: 0 shows the left menu, leftMenuWidth shows
			// the content, and leftMenuWidth + rightMenuWidth shows the right menu. With a 1080 px
			// screen and 300 px paddings, the left menu is 780 px wide and its half is 390.
			leftMenuWidth = mScreenWidth - mMenuRightPadding;
			halfLeftMenuWidth = leftMenuWidth / 2;
			
			rightMenuWidth = mScreenWidth - mMenuLeftPadding;
			halfRightMenuWidth = rightMenuWidth / 2;
			
			leftMenu.getLayoutParams().width = leftMenuWidth;
			rightMenu.getLayoutParams().width = rightMenuWidth;
			mContent.getLayoutParams().width = mScreenWidth;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * With scrolling disabled, pending flings and programmatic scrolls are dropped and the current
	 * offset stays frozen.
	 */
	public void computeScroll() {
		if(allowScroll){
		 super.computeScroll();
		}
	}
	public void scrollTo(int x, int y){
		if(allowScroll){
		 super.scrollTo(x, y);
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			once =true;
		}
		// Keeps the content in view after each layout while no menu is open.
		if (current == MAIN && getScrollX() != leftMenuWidth)
			scrollTo(leftMenuWidth, 0);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) { 
		// External switch that leaves every gesture to the children.
		if(interceptFlag)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// For an open left menu, x >= leftMenuWidth is the content strip still visible to its
			// right; for an open right menu, the strip is the leftmost screen width minus
			// rightMenuWidth pixels.
			if (current != MAIN) {
				if (current == LEFT ) {
					if (ev.getX() >= leftMenuWidth) {
						isBackMainFromSize = true;
						return true;
					}
				} else if (current == RIGHT ) {
					if (ev.getX() <= (mScreenWidth - rightMenuWidth)) {
						isBackMainFromSize = true;
						return true;
					}
				}
			}
			isBackMainFromSize = false;
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			moveY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			
			break;
		}
		
		// On the content page, a vertical drift of more than 20 px leaves the gesture to the
		// children, while super still sees the event so its own tracking stays current.
		if(current == MAIN && Math.abs(moveY-downY)>20f){
			super.onInterceptTouchEvent(ev);
			return false;
		}
		
		boolean onScroll = super.onInterceptTouchEvent(ev);
		boolean onTouch = mGestureDetector.onTouchEvent(ev);

		// Intercepts only when the scroll view wants the drag and the detector reports a scroll
		// that is more horizontal than vertical.
		return onScroll && onTouch;
	}

	@SuppressLint("Recycle")
	public boolean onTouchEvent(MotionEvent ev) {
		// With scrolling disabled, every event is consumed without moving anything.
		if(allowScroll){
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		int mScrollViewXl = getScrollX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			if (isBackMainFromSize) {
				isBackMainFromSize = false;
				closeMenu();
				break;
			}
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, toward the left menu. The left menu
			// opens if the offset is at or left of the content; from the right-menu side the view
			// returns to the content.
			if (velocityX > VELOCITY_X_SPEED) {
				
				if (mScrollViewXl <= leftMenuWidth) {
					current = LEFT;
					smoothScrollTo(0, 0);
					if(listener != null)listener.OnCurrentPage(LEFT);
				} else if (mScrollViewXl > leftMenuWidth) {

					current = MAIN;

					smoothScrollTo(leftMenuWidth, 0);
					if(listener != null)listener.OnCurrentPage(MAIN);
				}
			} else if (velocityX < -VELOCITY_X_SPEED) {
				
				if (mScrollViewXl >= leftMenuWidth) {
					current = RIGHT;
					smoothScrollTo(leftMenuWidth +rightMenuWidth, 0);
					if(listener != null)listener.OnCurrentPage(RIGHT);
				} else if (mScrollViewXl < leftMenuWidth) {

					current = MAIN;

					smoothScrollTo(leftMenuWidth, 0);
					if(listener != null)listener.OnCurrentPage(MAIN);
				}
			} else {
				 // A slow release snaps by position. With leftMenuWidth 780, an offset of 300 lies
				 // within the first half (390), so the left menu opens. Offsets from leftMenuWidth
				 // + halfRightMenuWidth to the end open the right menu, and anything else returns
				 // to the content.
				 if (mScrollViewXl <= halfLeftMenuWidth &&mScrollViewXl >= 0) {
					current = LEFT;
					smoothScrollTo(0, 0);
					if(listener != null)listener.OnCurrentPage(LEFT);
				} else if (mScrollViewXl <= leftMenuWidth+rightMenuWidth && mScrollViewXl >= (leftMenuWidth+halfRightMenuWidth )){
					current = RIGHT;

					smoothScrollTo(leftMenuWidth +rightMenuWidth, 0);
					if(listener != null)listener.OnCurrentPage(RIGHT);
				} else {

					current = MAIN;
					smoothScrollTo(leftMenuWidth, 0);
					if(listener != null)listener.OnCurrentPage(MAIN);
				}
			}
			break;
		default:
			// Down and move events go to the scroll view so the panes follow the finger.
			return super.onTouchEvent(ev);
		}
		}
		return true;
	}

	public void openLeftMenu() {
		if (current != LEFT) {
			smoothScrollTo(0,0);
			current = LEFT;
			if(listener != null)listener.OnCurrentPage(LEFT);
		}
	}
	public void openRightMenu() {
		if(current != RIGHT){
			current = RIGHT;
			smoothScrollTo(leftMenuWidth +rightMenuWidth, 0);
			if(listener != null)listener.OnCurrentPage(RIGHT);
		}
	}

	/**
	 * Reports MAIN to the listener even when the content is already showing.
	 */
	public void closeMenu() {
		current = MAIN;
		smoothScrollTo(leftMenuWidth,0);
		if(listener != null)listener.OnCurrentPage(MAIN);
	}

	public boolean isDrawerOpen() {
		return current!=MAIN;
	}

	public void setScrollable(boolean status) {
		allowScroll =status;
		
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(allowScroll){
		// leftFactor runs from 0 at offset 0 to 1 at leftMenuWidth. Over that range the left menu
		// scales from 1 to 0.7 and fades from alpha 1 to 0.6, while leftContentScale rises from
		// 0.8 to 1.
		float leftFactor = l* 1.0f / leftMenuWidth;
		float leftMainScale =1.0f - 0.3f* leftFactor;
		
		float leftContentScale = 0.8f + leftFactor*0.2f;
		
		// rightFactor is 1 at offset rightMenuWidth and 0 at twice that; with equal menu widths
		// these are the content and right-menu offsets, mirroring the left-hand values.
		float rightFactor =(2*rightMenuWidth -l)*1.0f/rightMenuWidth;
		float rightMainScale =1.0f - 0.3f* rightFactor;
		
		float rightContentScale = 0.8f + rightFactor*0.2f;
		
		 // 调整左右菜单的缩放和透明度
		ViewHelper.setScaleX(leftMenu, leftMainScale);
		ViewHelper.setScaleY(leftMenu, leftMainScale);
		ViewHelper.setAlpha(leftMenu, 0.6f + (1.0f - leftFactor)* 0.4f);
		
		ViewHelper.setScaleX(rightMenu, rightMainScale);
		ViewHelper.setScaleY(rightMenu, rightMainScale);
		ViewHelper.setAlpha(rightMenu, 0.6f + (1.0f - rightFactor)* 0.4f);
		
		if(l > leftMenuWidth){
			// Pivots on the edge next to the open menu so the shrinking content stays against it.
			ViewHelper.setPivotX(mContent, mContent.getWidth());
		}else{
			ViewHelper.setPivotX(mContent, 0);
		}
		ViewHelper.setPivotY(mContent, mContent.getHeight()/2);
		
		// 调整mContent的缩放
		int currentX = getScrollX();
		// Offsets up to leftMenuWidth use the left-hand content scale, and larger ones use the
		// right-hand scale.
		if (currentX <= leftMenuWidth&&currentX>=0) {
			ViewHelper.setScaleX(mContent, leftContentScale);
			ViewHelper.setScaleY(mContent, leftContentScale);
		}else if(currentX <= (leftMenuWidth+rightMenuWidth) && currentX > 0){
			ViewHelper.setScaleX(mContent, rightContentScale);
			ViewHelper.setScaleY(mContent, rightContentScale);
		}else{
			ViewHelper.setScaleX(mContent, 1);
			ViewHelper.setScaleY(mContent, 1);
		}
		
		}
	}

	public static int getScreenWidth(Context context) {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Full display width in pixels, the base for every pane width.
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}
	
	//change page event
	public interface OnSlideMenuListener{
		/**
		 * Receives LEFT, MAIN or RIGHT when each transition starts.
		 */
		public void OnCurrentPage(int current);
	}
	
	public void setOnSlideMenuListener(OnSlideMenuListener listener){
		this.listener =listener;
	}
	
	public void setInterceptFlag(boolean flag){
		interceptFlag = flag;
	}

	class HScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// True when horizontal distance dominates; onInterceptTouchEvent combines this with
			// the result from super.
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A height decrease while on the content re-centers the content through closeMenu.
		if(h < oldh && current==MAIN){
			closeMenu();
		}
	};
}
