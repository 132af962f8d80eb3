package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ToolbarClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ToolbarClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view on so the shared statusReceiver call sees its source.
        SendMessageActivity.toggleEmoPad(activity, v);
    }
}
