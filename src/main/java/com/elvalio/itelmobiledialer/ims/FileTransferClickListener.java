package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class FileTransferClickListener implements View.OnClickListener {
    final SendMessageActivity activity;

    FileTransferClickListener(SendMessageActivity messageActivity) {
        activity = messageActivity;
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view on so the shared toggleEmoPad call sees its source.
        SendMessageActivity.toggleEmoPad(activity, v);
    }
}
