/*
 * Rebuilds the contacts side index just before the main window draws, once for each time
 * ContactsFragment.drawSideIndex is set.
 */
package app.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener{
	final ContactsFragment fragment;
	public final boolean onPreDraw() {
		Cursor c;

		if(ContactsFragment.drawSideIndex){
			// Clearing the flag first limits the query to one pass per request; later draws skip
			// straight to returning.
			ContactsFragment.drawSideIndex=false;
			Log.d("Jdoe", "On Pre draw drawSideIndex "+ContactsFragment.drawSideIndex);
			// Empty search text lists every contact. Any other text is encoded and appended to the
			// filter URI. Both queries keep only contacts with a phone number, sorted by localized
			// display name.
			if(fragment.searchEditText.getText().toString().equals("")){
				Log.d("Jdoe", "empty search text");
				// Building the index needs only _id and display_name.
				String[] projection = { "_id", "display_name"};
				c = ContactsFragment.appContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, "has_phone_number = '1'", null, "display_name COLLATE LOCALIZED ASC");	
			}
			else{
				Log.d("Jdoe", "nonempty search text");
				Uri baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(fragment.searchEditText.getText().toString()));
				String[] projection = { "_id", "display_name"};
				c = ContactsFragment.appContext.getContentResolver().query(baseUri, projection, "has_phone_number = '1'", null, "display_name COLLATE LOCALIZED ASC");
			}
			// A null cursor leaves the earlier index and background in place.
			if (c != null){
				fragment.sideIndex.loadSideIndex(fragment.sideIndex.buildIndexFromCursor(c));
				fragment.scrollText.setVisibility(View.INVISIBLE);
				// This restores the normal look in case a touch left the pressed background
				// showing.
				fragment.sideIndex.setBackgroundResource(R.drawable.phonebook_sideindex_normal);
			}
		}
		// Returning true lets every draw go ahead, whether or not the index was rebuilt.
		return true;
	}

	SideIndexPreDrawListener(ContactsFragment contactsFragment) {
		fragment = contactsFragment;
	}
}
