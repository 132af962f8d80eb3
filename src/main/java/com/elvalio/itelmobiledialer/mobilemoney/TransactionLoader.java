/*
 * Loads the transaction cursor from TopUpDatabase on the loader's background thread for
 * TransactionLogFragment, and returns null if the query throws SQLException.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class TransactionLoader extends AsyncCursorLoader {
    final TransactionLogFragment fragment;

	TransactionLoader(TransactionLogFragment fragment, FragmentActivity activity)
	{
		super(activity);
		this.fragment = fragment;

	}

	@Override
	public Object loadInBackground() {
		
		Cursor cursor = null;
		
		try {
			cursor = TopUpDatabase.getInstance(fragment.getActivity()).getTransactions();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (cursor != null) {
			// Calling getCount makes the cursor run its query here, off the main thread; the count
			// itself is not used.
			cursor.getCount();
			registerObserver(cursor, TopUpDatabase.CONTENT_URI);
		}
		
		return cursor;
	}
			
}
