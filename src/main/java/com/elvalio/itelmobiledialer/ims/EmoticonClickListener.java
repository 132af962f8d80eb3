package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class EmoticonClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    EmoticonClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Same shared toggleEmoPad call as the file button; the clicked view is passed along.
        SendMessageActivity.toggleEmoPad(activity, v);
    }
}
