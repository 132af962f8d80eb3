/*
 * Loads the presence cursor from TopUpDatabase on the loader thread for the fragment's loader 1.
 * It returns null when the query throws SQLException and passes a non-null cursor with
 * TopUpDatabase.CONTENT_URI to registerObserver.
 */
package app.contacts;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import app.video.ui.AsyncCursorLoader;
import database.TopUpDatabase;

final class PresenceLoader extends AsyncCursorLoader{
	final ContactsFragment fragment;
	public final Object loadInBackground() {
		Cursor cursor = null;
		try
		{
			// The owning fragment's activity is the context for the database instance.
			cursor = TopUpDatabase.getInstance(fragment.getActivity()).getPresenceCursor();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}

		if (cursor != null)
		{
			// forces the query to run on the loader thread
			cursor.getCount();
			registerObserver(cursor, TopUpDatabase.CONTENT_URI);			
		}
		return cursor;
	}

	PresenceLoader(ContactsFragment contactsfragment, FragmentActivity fragmentactivity) {
		super(fragmentactivity);
		fragment = contactsfragment;
	}
}
