package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    RefreshClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Refresh does nothing beyond the resumed call the other listeners also make.
        SendMessageActivity.toggleOptions(activity);
    }
}
