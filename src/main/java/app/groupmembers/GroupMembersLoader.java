/*
 * Runs the member query for GroupMembersFragment off the main thread, using the fragment's own
 * number list and database helper.
 */
package app.groupmembers;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import app.video.ui.AsyncCursorLoader;
import database.TopUpDatabase;

final class GroupMembersLoader extends AsyncCursorLoader {
	final GroupMembersFragment fragment;

	GroupMembersLoader(GroupMembersFragment fragment, FragmentActivity context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public Object loadInBackground() {
		Cursor cursor = null;

		try {
			cursor = fragment.dbHelper.getContactsForNumbers(
					fragment.numbers.toArray(new String[fragment.numbers
							.size()]));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (cursor != null) {
			// Calling getCount makes the query execute here in the background; the observer then
			// triggers a reload when that content URI changes.
			cursor.getCount();
			registerObserver(cursor, TopUpDatabase.CONTENT_URI);
		}

		return cursor;
	}
}
