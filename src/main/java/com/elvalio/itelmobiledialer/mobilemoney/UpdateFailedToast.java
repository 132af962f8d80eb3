/*
 * Runnable that shows a long toast with the update-failed alert, using the activity held by the
 * given CheckStatusTask as context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class UpdateFailedToast implements Runnable
{
    final CheckStatusTask task;

    UpdateFailedToast(CheckStatusTask task)
    {
        this.task = task;
    }

    public void run()
    {
        Toast.makeText(this.task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
    }

}
