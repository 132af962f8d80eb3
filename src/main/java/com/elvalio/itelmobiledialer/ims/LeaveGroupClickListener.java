/*
 * Leaves the current group by broadcasting its groupId under the leavegroup extra on the app's
 * local broadcast channel, then closes the chat screen.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class LeaveGroupClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    LeaveGroupClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        Intent leaveIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        leaveIntent.putExtra("leavegroup", SendMessageActivity.groupId);
        // LocalBroadcastManager.sendBroadcast returns without waiting for receivers, so finish
        // runs before any receiver handles the leave.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(leaveIntent);
        activity.finish();
    }
}
