package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToPositionRunnable implements Runnable {
    final SendMessageActivity activity;

    ScrollToPositionRunnable(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public final void run() {
        Log.d("Going to position", "" + activity.scrollTarget);
        // Reads scrollTarget when it runs, not when posted, so later changes still apply.
        activity.messageList.setSelection(activity.scrollTarget);
    }
}
