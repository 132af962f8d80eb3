package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SoundClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    SoundClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Shares toggleEmoPad with the file and emoticon buttons, passing the clicked view.
        SendMessageActivity.toggleEmoPad(activity, v);
    }
}
