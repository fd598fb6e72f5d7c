/*
 * Base adapter for InfiniteScrollListView that tracks whether a page load may start: lock marks a
 * load in progress, and notifyHasMore or notifyEndOfList end it and tell the attached list to hide
 * its loading view. getView hands off to the subclass's getInfiniteScrollListView.
 */
package com.garrevan.view.widget.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * InfiniteScrollListView的适配器：onScrollNext加载下一页（开始时调用lock），
 * 加载完调用notifyHasMore或notifyEndOfList。
 */
public abstract class InfiniteScrollListAdapter extends BaseAdapter {
	private InfiniteScrollListView listView;
	private boolean loading = false;
	private boolean hasMore = true;
	private InfiniteScrollListView.LoadingMode loadingMode = InfiniteScrollListView.LoadingMode.SCROLL_TO_BOTTOM;

	void attach(InfiniteScrollListView listView) {
		this.listView = listView;
	}

	/** 加载下一页 */
	public abstract void onScrollNext();

	/** 列表项视图 */
	public abstract View getInfiniteScrollListView(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getInfiniteScrollListView(position, convertView, parent);
	}

	/**
	 * 开始加载，加载结束前不再触发下一页。
	 */
	public void lock() {
		loading = true;
	}

	public void unlock() {
		loading = false;
	}

	boolean isLoading() {
		// True blocks a new load while one runs, once the data has ended, or when loading is
		// switched off.
		return loading || !hasMore || loadingMode == InfiniteScrollListView.LoadingMode.SCROLL_NONE;
	}

	public void notifyEndOfList() {
		hasMore = false;
		loading = false;
		if (listView != null) {
			listView.endOfList();
		}
	}

	public void notifyHasMore() {
		hasMore = true;
		loading = false;
		if (listView != null) {
			listView.hasMore();
			listView.loadFinished();
		}
	}

	public void setLoadingMode(InfiniteScrollListView.LoadingMode loadingMode) {
		this.loadingMode = loadingMode;
		// Any mode other than SCROLL_NONE reopens loading after an earlier end of data.
		if (loadingMode != InfiniteScrollListView.LoadingMode.SCROLL_NONE) {
			hasMore = true;
		}
	}
}
