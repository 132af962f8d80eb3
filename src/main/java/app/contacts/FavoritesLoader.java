/*
 * Loads starred contacts with their lookup key, display name and _id on a background thread. It
 * returns null if the query throws SQLException and passes a non-null cursor with the contacts URI
 * to registerObserver.
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract;

import androidx.fragment.app.FragmentActivity;

import app.video.ui.AsyncCursorLoader;

final class FavoritesLoader extends AsyncCursorLoader{
	public final Object loadInBackground() {
		Cursor cursor = null;
		try {
			Context context = getContext();
			String[] projection = { "lookup", "display_name", "_id" };
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, "starred=?", new String[] { "1" }, null);
		} catch (SQLException sqlexception) {
			cursor = null;
			sqlexception.printStackTrace();
		}
		if (cursor != null) {
			// Reading the count runs the query here, on the loader thread.
			cursor.getCount();
			registerObserver(cursor, ContactsContract.Contacts.CONTENT_URI);
		}
		return cursor;
	}

	FavoritesLoader(FragmentActivity fragmentactivity) {
		super(fragmentactivity);
	}
}
