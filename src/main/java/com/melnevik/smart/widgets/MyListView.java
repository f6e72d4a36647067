package com.melnevik.smart.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that asks for more when it is scrolled to its end (unless the last page came back
 * shorter than the page size) and for a refresh when it is pulled down at its top. It adds no
 * header row: positions are the adapter's.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
	private static final int PULL_DISTANCE = 120;

	private OnRefreshListener refreshListener = null;
	private OnLoadListener loadListener = null;
	private boolean refreshEnable = true;
	private boolean loadEnable = true;
	private boolean refreshing = false;
	private boolean loading = false;
	private boolean loadFull = false;
	private int pageSize = 10;
	private float downY = -1;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	public void setRefreshEnable(boolean enable) {
		refreshEnable = enable;
	}

	public void setLoadEnable(boolean enable) {
		loadEnable = enable;
	}

	public void setPageSize(int size) {
		pageSize = size;
	}

	/** The size of the page that just came: shorter than a page means there is no more. */
	public void setResultSize(int size) {
		loadFull = size < pageSize;
	}

	/** The list's request has been answered: a load, or a refresh that came back as a page. */
	public void onLoadComplete() {
		loading = false;
		refreshing = false;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		if (total > 0 && first + visible >= total && loadEnable && !loading && !loadFull && !refreshing
				&& loadListener != null) {
			loading = true;
			loadListener.onLoad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && ev.getY() - downY > PULL_DISTANCE && refreshEnable && !refreshing && !loading
					&& refreshListener != null) {
				refreshing = true;
				loadFull = false;
				refreshListener.onRefresh();
			}
			downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
