package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Remembers the list's scroll state so rows can skip photo loading while it flings; when a fling
 * ends the rows are redrawn so the skipped photos load.
 */
public final class ListScrollListener implements AbsListView.OnScrollListener {

    private final BaseAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public ListScrollListener(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int newState) {
        boolean flingEnded = scrollState == SCROLL_STATE_FLING && newState != SCROLL_STATE_FLING;
        scrollState = newState;
        if (flingEnded) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
