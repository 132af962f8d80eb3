package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class MenuButtonClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    MenuButtonClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Only toggles the options layout, as the other option listeners also do.
        SendMessageActivity.toggleOptions(activity);
    }
}
