package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener
{
    final MoneyTransferActivity activity;
    final boolean confirmed;

    DialogConfirmListener(MoneyTransferActivity moneyTransferActivity, boolean flag)
    {
        this.activity = moneyTransferActivity;
        confirmed = flag;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        if(confirmed)
            this.activity.onAlertConfirmed();
    }
}
