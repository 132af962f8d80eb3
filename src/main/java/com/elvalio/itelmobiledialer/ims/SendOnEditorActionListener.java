/*
 * Sends the message on any keyboard editor action, whatever its action id.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.KeyEvent;
import android.widget.TextView;

final class SendOnEditorActionListener implements TextView.OnEditorActionListener {
    final SendMessageActivity activity;

    SendOnEditorActionListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        SendMessageActivity.sendMessage(activity);
        // Returning false leaves the event unconsumed, so the editor's default action handling
        // still runs.
        return false;
    }
}
