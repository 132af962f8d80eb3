/*
 * Builds a new TransactionHistoryAdapter from the transactions TopUpDatabase returns and sets it
 * on the owner's history list; since it sets an adapter on a view, run it on the main thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import database.TopUpDatabase;

final class HistoryAdapterUpdater implements Runnable
{
    final TransactionLogFragment owner;

    HistoryAdapterUpdater(TransactionLogFragment owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        TransactionLogFragment.TransactionHistoryAdapter historyAdapter = this.owner.new TransactionHistoryAdapter(TopUpDatabase.getInstance(owner.getActivity()).getTransactions());
        this.owner.historyList.setAdapter(historyAdapter);
    }
}
