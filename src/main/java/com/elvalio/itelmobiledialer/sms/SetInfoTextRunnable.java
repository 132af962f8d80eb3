/*
 * Sets the activity's info text view to a given string when run, so the update can be posted to a
 * Handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class SetInfoTextRunnable implements Runnable {

    final ShowSMSDetailsActivity activity;
    final CharSequence text;

    SetInfoTextRunnable(ShowSMSDetailsActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        ((TextView) activity.findViewById(R.id.info)).setText(text);
    }
}
