/*
 * Sets the background of the activity's registration-status image to a given drawable resource
 * when run, so the change can be posted to a Handler.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.ImageView;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class SetRegistrationStatusRunnable implements Runnable {

    final ShowSMSDetailsActivity activity;
    final int backgroundResId;

    SetRegistrationStatusRunnable(ShowSMSDetailsActivity activity, int backgroundResId) {
        this.activity = activity;
        this.backgroundResId = backgroundResId;
    }

    @Override
    public void run() {
        ((ImageView) activity.findViewById(R.id.registration_status)).setBackgroundResource(backgroundResId);
    }
}
