package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * "New transfer": logs in; the country list that follows opens the input page.
 */
final class NewTransferListener implements View.OnClickListener
{
    final TransactionLogFragment fragment;

    NewTransferListener(TransactionLogFragment fragment)
    {
        this.fragment = fragment;
    }

    public void onClick(View view)
    {
        ((MoneyTransferActivity)fragment.getActivity()).requestDialerLogin();
    }
}
