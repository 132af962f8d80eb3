/*
 * Dialog button listener that always dismisses the dialog, then calls onAlertConfirmed on the
 * activity only when built with confirmed true; an instance built with false just closes the
 * dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener
{
    final MoneyTransferActivity activity;
    final boolean confirmed;

    DialogConfirmListener(MoneyTransferActivity moneyTransferActivity, boolean confirmed)
    {
        this.activity = moneyTransferActivity;
        this.confirmed = confirmed;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        if(confirmed)
            this.activity.onAlertConfirmed();
    }
}
