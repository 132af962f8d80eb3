/*
 * Broadcast receiver that ShowDetailsFragment registers for dialpad broadcasts; onReceive only
 * reads the intent's extras and returns.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DialpadReceiver extends BroadcastReceiver {

    public DialpadReceiver() {

    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.getExtras();
    }
}
