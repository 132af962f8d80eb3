package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ContextMenuClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ContextMenuClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Same shared statusReceiver call as the toolbar; the clicked view is passed along.
        SendMessageActivity.toggleEmoPad(activity, v);
    }
}
