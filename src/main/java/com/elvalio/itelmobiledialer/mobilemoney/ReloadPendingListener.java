/*
 * Starts a CheckStatusTask for the pending top-up transactions when its view is clicked, but only
 * if there are pending ids and no check is already running.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import database.TopUpDatabase;

final class ReloadPendingListener implements View.OnClickListener {

    final TransactionLogFragment fragment;
    
	ReloadPendingListener(TransactionLogFragment fragment)
	{
		this.fragment = fragment;

	}

	@Override
	public void onClick(View view)
	{
		String[] pendingIds = TopUpDatabase.getInstance(fragment.getActivity()).getPendingTransactionIds();
		if(pendingIds.length >0 && !TransactionLogFragment.transferInProgress)
		{
		    // Set before the task starts; statusReceiver in TransactionLogFragment clears it.
		    TransactionLogFragment.transferInProgress = true;
		    MoneyTransferActivity activity = (MoneyTransferActivity)fragment.getActivity();
		    new CheckStatusTask(activity, pendingIds).execute(new String[]{""});
		}
	}
}
