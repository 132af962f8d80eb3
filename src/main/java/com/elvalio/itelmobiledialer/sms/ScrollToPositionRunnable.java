/*
 * Posted to the message list after a load, it jumps to the activity's current selectionPosition.
 */
package com.elvalio.itelmobiledialer.sms;

import android.util.Log;

final class ScrollToPositionRunnable implements Runnable {
    final ShowSMSDetailsActivity activity;

    ScrollToPositionRunnable(ShowSMSDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.d("Going to position", activity.selectionPosition+"");
        activity.messageList.setSelection(activity.selectionPosition);
        // Focus is cleared so the list does not keep a focused row after the jump.
        activity.messageList.clearFocus();
    }
}
