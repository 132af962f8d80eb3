/*
 * Background loader for the top-up history screen: it queries TopUpDatabase and watches its
 * content URI so the list refreshes after changes.
 */
package com.elvalio.itelmobiledialer.topup;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import app.video.ui.AsyncCursorLoader;
import database.TopUpDatabase;

/**
 * Loads the top-up history and reloads it when the database changes.
 */
final class TopUpLogLoader extends AsyncCursorLoader {
    final TopUpLogReportActivity activity;

    TopUpLogLoader(FragmentActivity context, TopUpLogReportActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public Object loadInBackground() {
        Cursor cursor = null;
        try {
            cursor = TopUpDatabase.getInstance(activity).getTopUpLogs();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            // Reading the count makes the query run now, on the background thread.
            cursor.getCount();
            registerObserver(cursor, TopUpDatabase.CONTENT_URI);
        }
        return cursor;
    }
}
