/*
 * Receives the dialpad broadcasts that ShowDetailsActivity registers for; it reads the extras and
 * takes no action on them.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ShowDetailsReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.getExtras();
    }
}
