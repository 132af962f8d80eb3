package app.contacts;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Opens the system's insert-contact screen from the contacts list's add button.
 */
final class AddContactClickListener implements View.OnClickListener {
	final ContactsFragment fragment;

	AddContactClickListener(ContactsFragment contactsFragment) {
		fragment = contactsFragment;
	}

	@Override
	public void onClick(View view) {
		fragment.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
	}
}
