/*
 * Handles a tap on one contact row: it marks that row checked in the list, sends the contact's
 * name under "name" and its id under "_id" to the fragment's selection listener, and then calls
 * the click listener with 1. The name, id and position are captured when the row is bound.
 */
package app.contacts;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

final class ContactRowClickListener implements View.OnClickListener{
	final ContactsFragment.ContactsAdapter adapter;
	final String contactName;
	final long contactId;
	final int position;

	public void onClick(View view){
		Bundle bundle = new Bundle();
		bundle.putString("name", contactName);
		bundle.putLong("_id", contactId);
		adapter.fragment.listView.setItemChecked(position,true); 
		adapter.fragment.contactSelectedListener.onContactSelected(bundle);
		adapter.fragment.contactClickedListener.onContactClicked(1);
		Log.d("Jdoe", "Selected row position "+adapter.fragment.listView.getCheckedItemPosition());

	}

	ContactRowClickListener(ContactsFragment.ContactsAdapter adapter1, String name, long id, int row) {
		adapter = adapter1;
		contactName = name;
		contactId = id;
		position = row;
	}
}
