/*
 * Background loader for the call log: it reads page * 50 rows from TopUpDatabase, and stores the
 * cursor and its count straight into the fragment before returning the cursor to onLoadFinished.
 */
package app.calllog;

import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import database.TopUpDatabase;

import app.video.ui.AsyncCursorLoader;

final class CallLogCursorLoader extends AsyncCursorLoader {
    final AccessNumberCallLogFragment fragment;

    CallLogCursorLoader(AccessNumberCallLogFragment fragment, FragmentActivity activity) {
        super(activity);
        this.fragment = fragment;
    }

    // Loads 50 entries per page loaded so far
    @Override
    public final Object loadInBackground() {
        try {
            // Page 3, for example, asks for 150 rows.
            fragment.cursor = TopUpDatabase.getInstance(getContext()).getCallThroughLogs(fragment.page * 50);

        } catch (SQLException exception) {
            // On SQLException fragment.cursor keeps its earlier value, and that value is returned.
            exception.printStackTrace();
        }
        if (fragment.cursor != null) {
            fragment.totalCount = fragment.cursor.getCount();
            registerObserver(fragment.cursor, TopUpDatabase.CONTENT_URI);
        }
        return fragment.cursor;
    }
}
