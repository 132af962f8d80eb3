/*
 * Click listener that makes a view act as back navigation, forwarding each click to the owning
 * fragment's activity back handling.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class BackButtonListener implements View.OnClickListener
{
    final MoneyTransferFragment owner;

    BackButtonListener(MoneyTransferFragment moneyTransferFragment)
    {
        owner = moneyTransferFragment;

    }

	public void onClick(View v) 
	{
		owner.getActivity().onBackPressed();
	}
}
