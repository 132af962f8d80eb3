/*
 * Runnable that shows a short toast with the connection-closed alert, using the handler's activity
 * as context; unlike ConnectionClosedNotifier it needs no user dismissal.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class FragmentConnectionClosedToast implements Runnable
{
    final MoneyTransferActivity.FragmentConnectionClosedHandler owner;

    FragmentConnectionClosedToast(MoneyTransferActivity.FragmentConnectionClosedHandler handler)
    {
        owner = handler;
    }

    public void run()
    {
        Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
