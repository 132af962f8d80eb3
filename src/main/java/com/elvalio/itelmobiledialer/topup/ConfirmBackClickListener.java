/*
 * Closes the top-up confirmation screen when its back control is clicked, returning to the screen
 * beneath it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class ConfirmBackClickListener implements View.OnClickListener {
    final ConfirmTopUpActivity activity;

    ConfirmBackClickListener(ConfirmTopUpActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}
