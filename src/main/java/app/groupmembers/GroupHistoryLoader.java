/*
 * Fetches message history for GroupHistoryFragment from TopUpDatabase in the background. Results
 * are filtered by the search box text when it is non-empty. The cursor and its row count are
 * written into the fragment's fields before the cursor is returned.
 */
package app.groupmembers;

import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import database.TopUpDatabase;
import app.video.ui.AsyncCursorLoader;

final class GroupHistoryLoader extends AsyncCursorLoader {
    final GroupHistoryFragment owner;

    GroupHistoryLoader(GroupHistoryFragment fragment, FragmentActivity context) {
        super(context);
        owner = fragment;
    }

    @Override
    public final Object loadInBackground() {

        try {
            if (owner.searchEdit != null) {
                owner.searchQuery = owner.searchEdit.getText().toString();
            }
            if (owner.searchQuery != null && !owner.searchQuery.equals("")) {
                owner.cursor = TopUpDatabase.getInstance(owner.getActivity()).searchHistory(owner.searchQuery);
            } else {
                owner.cursor = TopUpDatabase.getInstance(owner.getActivity()).getHistory();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (owner.cursor != null) {
            // The row count is stored on the fragment here so onLoadFinished can compare it with
            // the previous load.
            owner.cursorCount = owner.cursor.getCount();
            registerObserver(owner.cursor, TopUpDatabase.CONTENT_URI);
        }

        return owner.cursor;
    }
}
