/*
 * Send-button handler that hands off to the activity's static sendMessage, the same path the
 * keyboard action uses.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SendClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    SendClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        SendMessageActivity.sendMessage(activity);
    }
}
