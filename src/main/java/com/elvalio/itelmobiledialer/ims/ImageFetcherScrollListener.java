/*
 * Pauses the activity's image worker while the message list is flinging, and resumes it on every
 * other scroll state.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;
import android.widget.AbsListView;

final class ImageFetcherScrollListener implements AbsListView.OnScrollListener {
    final SendMessageActivity activity;

    ImageFetcherScrollListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle and touch-scroll both fall into the else branch, so images keep loading while the
        // user drags slowly.
        if (scrollState == SCROLL_STATE_FLING) {
            Log.d("Mkhan", "Image fetcher paused");
            activity.imageWorker.setPaused(true);
        } else {
            Log.d("Mkhan", "Image fetcher resumed");
            activity.imageWorker.setPaused(false);
        }
    }
}
