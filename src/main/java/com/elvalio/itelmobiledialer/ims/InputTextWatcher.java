/*
 * Switches between the audio and send buttons after every edit of the message field: an empty
 * field shows the audio button, and any text shows the send button.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class InputTextWatcher implements TextWatcher {
    final SendMessageActivity activity;

    InputTextWatcher(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // This runs after the edit is applied, so deleting the last character brings the audio
        // button back at once.
        if (s.length() == 0) {
            activity.audioButton.setVisibility(View.VISIBLE);
            activity.sendButton.setVisibility(View.GONE);
        } else {
            activity.sendButton.setVisibility(View.VISIBLE);
            activity.audioButton.setVisibility(View.GONE);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
