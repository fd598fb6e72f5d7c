/*
 * A ListView with pull-to-refresh and load-more. A refresh starts when a touch ends more than
 * REFRESH_DISTANCE raw pixels below where it went down, with the top row visible. The list is its
 * own scroll listener and starts loading more whenever the last row is visible; a footer click
 * does the same. The refreshing and loading flags block repeats until the caller reports
 * completion through stopRefresh or stopLoadMore. The footer's end flag blocks loading entirely.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表：在顶部下拉超过阈值后松开回调onRefresh，
 * 滚到底部(或点击底部栏)回调onLoadMore；加载完成后调用stopRefresh/stopLoadMore。The first row is the
 * refresh header, so the adapter's rows start at position 1.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * 列表底部的加载栏：状态0普通，1加载中；showEnd显示"没有更多"。
	 */
	public static class Footer extends LinearLayout {
		public static final int STATE_NORMAL = 0;
		public static final int STATE_LOADING = 1;

		private final TextView hint;
		private int state = STATE_NORMAL;
		private boolean end = false;

		public Footer(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			hint = new TextView(context);
			hint.setGravity(Gravity.CENTER);
			addView(hint);
			update();
		}

		public void setState(int state) {
			this.state = state;
			update();
		}

		public int getState() {
			return state;
		}

		public void showEnd() {
			end = true;
			update();
		}

		public void hideEnd() {
			end = false;
			update();
		}

		public boolean isEnd() {
			return end;
		}

		private void update() {
			// The end flag takes precedence over the loading state when choosing the hint.
			hint.setText(end ? "—" : state == STATE_LOADING ? "…" : "↑");
		}
	}

	/**
	 * Raw pixels, not scaled by screen density.
	 */
	private static final int REFRESH_DISTANCE = 120;

	private IXListViewListener listener;
	/** The first row: shows the pull-to-refresh state. */
	private final TextView header;
	private final Footer footer;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = false;
	private boolean refreshing = false;
	private boolean loading = false;
	private float downY = -1;

	public XListView(Context context) {
		super(context);
		header = new TextView(context);
		footer = new Footer(context);
		init();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		footer = new Footer(context);
		init();
	}

	private void init() {
		// Replacing this listener with another setOnScrollListener call would stop automatic
		// load-more, since onScroll below drives it.
		super.setOnScrollListener(this);
		header.setGravity(Gravity.CENTER);
		// Passing isSelectable false keeps the header from being clicked or selected like a data
		// row.
		addHeaderView(header, null, false);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public Footer getmFooterView() {
		return footer;
	}

	public void setPullRefreshEnable(boolean enable) {
		this.pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		this.pullLoadEnable = enable;
		// The count test treats the footer as the only footer view: any other footer added first
		// would stop this one from being added, and would trigger a removal when disabling.
		if (enable && getFooterViewsCount() == 0) {
			addFooterView(footer);
		} else if (!enable && getFooterViewsCount() > 0) {
			removeFooterView(footer);
		}
	}

	public void stopRefresh() {
		refreshing = false;
		// Clears the text set when the refresh began.
		header.setText("");
	}

	public void stopLoadMore() {
		loading = false;
		footer.setState(Footer.STATE_NORMAL);
	}

	private void startLoadMore() {
		// If load-more is disabled, a load is running, the end is reached, or there is no
		// listener, nothing happens, so repeated onScroll calls at the bottom start only one load.
		if (pullLoadEnable && !loading && !footer.isEnd() && listener != null) {
			loading = true;
			footer.setState(Footer.STATE_LOADING);
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Screen-relative Y of the press; -1 means no press has been recorded.
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Example: down at 300 and up at 450 is a distance of 150, which is over 120; with row
			// 0 (the header) visible and no refresh running, a refresh starts.
			if (downY >= 0 && pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& ev.getRawY() - downY > REFRESH_DISTANCE && listener != null) {
				refreshing = true;
				header.setText("…");
				listener.onRefresh();
			}
			// Resetting stops an up without a preceding down from starting a refresh.
			downY = -1;
			break;
		default:
			break;
		}
		// Always passed on, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True once the last row, counting header and footer, is visible; it fires on every scroll
		// callback at the bottom and relies on the guards in startLoadMore.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}
}
