/*
 * ListView that listens to its own scrolling and asks an InfiniteScrollListAdapter for the next
 * page when the chosen end is reached. onScroll checks that end, shows loadingView as a header for
 * SCROLL_TO_TOP or a footer otherwise, and calls onScrollNext; the adapter's notify methods then
 * call back endOfList, hasMore and loadFinished, which hide the loading view and move the
 * selection by stopPosition.
 */
package com.garrevan.view.widget.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 滚动到列表一端时自动加载下一页的列表：加载时在该端显示loadingView，
 * 由InfiniteScrollListAdapter.onScrollNext取数据。
 */
public class InfiniteScrollListView extends ListView implements AbsListView.OnScrollListener {

	/** 触发加载下一页的位置 */
	public enum LoadingMode {
		SCROLL_TO_TOP, SCROLL_TO_BOTTOM, SCROLL_NONE
	}

	/** 加载完成后列表停留的位置 */
	public enum StopPosition {
		START_OF_LIST, END_OF_LIST, REMAIN_UNCHANGED
	}

	private LoadingMode loadingMode = LoadingMode.SCROLL_TO_BOTTOM;
	private StopPosition stopPosition = StopPosition.REMAIN_UNCHANGED;
	private View loadingView;
	private boolean endOfList = false;

	public InfiniteScrollListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public InfiniteScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setLoadingMode(LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
	}

	public void setStopPosition(StopPosition stopPosition) {
		this.stopPosition = stopPosition;
	}

	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof InfiniteScrollListAdapter) {
			((InfiniteScrollListAdapter) adapter).attach(this);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 没有更多数据：不再显示加载视图。
	 */
	public void endOfList() {
		endOfList = true;
		showLoading(false);
	}

	void hasMore() {
		endOfList = false;
	}

	void showLoading(boolean show) {
		if (loadingView == null) {
			return;
		}
		// Presence is judged by whether any header or footer exists, not by loadingView itself;
		// the view is added as non-selectable.
		boolean added = loadingMode == LoadingMode.SCROLL_TO_TOP ? getHeaderViewsCount() > 0 : getFooterViewsCount() > 0;
		if (show && !added) {
			if (loadingMode == LoadingMode.SCROLL_TO_TOP) {
				addHeaderView(loadingView, null, false);
			} else {
				addFooterView(loadingView, null, false);
			}
		} else if (!show && added) {
			if (loadingMode == LoadingMode.SCROLL_TO_TOP) {
				removeHeaderView(loadingView);
			} else {
				removeFooterView(loadingView);
			}
		}
	}

	void loadFinished() {
		showLoading(false);
		if (stopPosition == StopPosition.START_OF_LIST) {
			setSelection(0);
		} else if (stopPosition == StopPosition.END_OF_LIST && getAdapter() != null) {
			setSelection(getAdapter().getCount() - 1);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list never triggers, so the first page has to be loaded some other way.
		if (endOfList || loadingMode == LoadingMode.SCROLL_NONE || totalItemCount == 0) {
			return;
		}
		ListAdapter adapter = getAdapter();
		// Once a header or footer is added, ListView wraps the adapter in a HeaderViewListAdapter,
		// so the original is unwrapped before the type check.
		if (adapter instanceof android.widget.HeaderViewListAdapter) {
			adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof InfiniteScrollListAdapter)) {
			return;
		}
		InfiniteScrollListAdapter infiniteAdapter = (InfiniteScrollListAdapter) adapter;
		// At the bottom, 15 first plus 5 visible of 20 items gives 20 >= 20 and triggers; at the
		// top only position 0 does.
		boolean atEnd = loadingMode == LoadingMode.SCROLL_TO_TOP ? firstVisibleItem == 0
				: firstVisibleItem + visibleItemCount >= totalItemCount;
		// onScroll fires again and again at the end, so isLoading stops a second request as long
		// as onScrollNext calls lock.
		if (atEnd && !infiniteAdapter.isLoading()) {
			showLoading(true);
			infiniteAdapter.onScrollNext();
		}
	}
}
