package com.elvalio.itelmobiledialer.mobilemoney;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class TransactionLoader extends AsyncCursorLoader {
    final TransactionLogFragment fragment;

	TransactionLoader(TransactionLogFragment transactionlogfragment, FragmentActivity fragmentactivity)
	{
		super(fragmentactivity);
		fragment = transactionlogfragment;

	}

	@Override
	public Object loadInBackground() {
		
		Cursor callcursor = null;
		
		// A failed query is only logged. null is returned and no observer is registered.
		try {
			callcursor = TopUpDatabase.getInstance(fragment.getActivity()).getTransactions();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (callcursor != null) {
			// Touching the count makes the query run here on the loader thread, not on first
			// access from the UI.
			callcursor.getCount();
			registerObserver(callcursor, TopUpDatabase.CONTENT_URI);
		}
		
		return callcursor;
	}
			
}
