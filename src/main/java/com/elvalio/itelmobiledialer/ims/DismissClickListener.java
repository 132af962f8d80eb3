package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/**
 * Cancel handler for the change-group-name dialog: closes it and ignores any entered name.
 */
final class DismissClickListener implements View.OnClickListener {
    final SendMessageActivity.ChangeGroupNameDialog dialog;

    DismissClickListener(SendMessageActivity.ChangeGroupNameDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
