package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class DialogChoiceListener implements DialogInterface.OnClickListener
{
    final MoneyTransferFragment fragment;
    final boolean confirmed;

    DialogChoiceListener(MoneyTransferFragment moneyTransferFragment, boolean flag)
    {
        fragment = moneyTransferFragment;
        confirmed = flag;

    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
        if(confirmed)
        {
            ((MoneyTransferActivity)fragment.getActivity()).onConnectionAlertConfirmed();
            return;
        } else
        {
            ((MoneyTransferActivity)fragment.getActivity()).onAlertConfirmed();
            return;
        }
    }
}
