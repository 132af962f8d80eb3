/*
 * Shows the not-connected message as a long Toast for the amount step. AmountLoadTask posts it
 * through the activity's handler when it cannot connect, so the Toast is not made from the
 * background thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class OperatorNotConnectedToast implements Runnable {
    final OperatorClickListener.AmountLoadTask task;

    OperatorNotConnectedToast(OperatorClickListener.AmountLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
