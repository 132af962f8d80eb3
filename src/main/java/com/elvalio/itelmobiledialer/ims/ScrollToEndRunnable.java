/*
 * Selects the list position equal to the activity's rowCount, which MessageCursorLoader sets from
 * the last cursor it loaded.
 */
package com.elvalio.itelmobiledialer.ims;

import android.util.Log;

final class ScrollToEndRunnable implements Runnable {
    final SendMessageActivity activity;

    ScrollToEndRunnable(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public final void run() {
        Log.d("Going to position", "" + activity.rowCount);
        activity.messageList.setSelection(activity.rowCount);
    }
}
