/*
 * Runnable that shows the connection-closed alert text through the activity's message dialog,
 * reaching the activity via the handler's activity field, so the handler can hand the work off to
 * run later.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class ConnectionClosedNotifier implements Runnable
{
    final MoneyTransferActivity.ConnectionClosedHandler owner;

    ConnectionClosedNotifier(MoneyTransferActivity.ConnectionClosedHandler handler)
    {
        owner = handler;
    }

    public void run()
    {
        owner.activity.showMessageDialog(owner.activity.getString(R.string.connection_closed_alert));
    }
}
