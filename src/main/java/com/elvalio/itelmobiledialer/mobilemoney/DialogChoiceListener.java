package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class DialogChoiceListener implements DialogInterface.OnClickListener
{
    final MoneyTransferFragment fragment;
    final boolean confirmed;

    DialogChoiceListener(MoneyTransferFragment moneyTransferFragment, boolean confirmed)
    {
        fragment = moneyTransferFragment;
        this.confirmed = confirmed;

    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The casts below assume the fragment is still attached to a MoneyTransferActivity when
        // the button is pressed.
        dialog.dismiss();
        if(confirmed)
        {
            ((MoneyTransferActivity)fragment.getActivity()).onConnectionAlertConfirmed();
        } else
        {
            ((MoneyTransferActivity)fragment.getActivity()).onAlertConfirmed();
        }
    }
}
