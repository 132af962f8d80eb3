/*
 * Jumps the message list to its first row, logging the target position 0 before calling
 * setSelection.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToTopRunnable implements Runnable {
    final SendMessageActivity activity;

    ScrollToTopRunnable(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public final void run() {
        Log.d("Going to position", "0");
        activity.messageList.setSelection(0);
    }
}
