package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    ActionClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Shares statusReceiver with the toolbar and context menu, passing the clicked view.
        SendMessageActivity.toggleEmoPad(activity, v);
    }
}
