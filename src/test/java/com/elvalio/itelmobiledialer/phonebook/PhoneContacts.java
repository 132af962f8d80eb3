package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's contacts provider (Robolectric has none): contacts are written with the real
 * ContactsContract inserts (a raw contact, then its name and phone data rows) and read back through the
 * Uris the app queries (contacts, contacts/filter, contacts/id, phone_lookup, data/phones, profile).
 */
public class PhoneContacts extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the provider for com.android.contacts. */
	public static void install() {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact as the contacts app does; returns its id. */
	public static long add(String name, String... numbers) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		for (String number : numbers) {
			values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0,"
				+ " has_phone_number INTEGER DEFAULT 0, photo_id TEXT, photo_uri TEXT, lookup TEXT)");
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT)");
		db.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, contact_id, data1, data2, data3, display_name,"
				+ " starred, replace(replace(replace(replace(data1, '+', ''), ' ', ''), '-', ''), '*', '') AS digits"
				+ " FROM phones JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = "contacts";
		String where = selection;
		if (path.get(0).equals("profile") || path.size() > 2 && path.get(2).equals("photo")) {
			return null;
		} else if (path.get(0).equals("phone_lookup")) {
			table = "(SELECT contact_id AS _id, display_name, digits FROM phone_view)";
			where = and(where, "digits = " + android.database.DatabaseUtils.sqlEscapeString(path.get(1).replaceAll("\\D", "")));
		} else if (path.get(0).equals("data")) {
			table = "phone_view";
		} else if (path.size() > 1 && path.get(1).equals("filter")) {
			where = and(where, "display_name LIKE " + android.database.DatabaseUtils.sqlEscapeString(path.get(2) + "%"));
		} else if (path.size() > 1) {
			where = and(where, "_id = " + Long.parseLong(path.get(1)));
		}
		Cursor cursor = db.query(table, projection, where, args, null, null,
				sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"));
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
		return cursor;
	}

	private static String and(String selection, String clause) {
		return selection == null ? clause : "(" + selection + ") AND " + clause;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (uri.getPathSegments().get(0).equals("raw_contacts")) {
			id = db.insert("contacts", null, new ContentValues());
		} else {
			long contact = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?",
						new Object[] {values.getAsString(StructuredName.DISPLAY_NAME), contact});
				id = contact;
			} else {
				ContentValues phone = new ContentValues();
				phone.put("contact_id", contact);
				phone.put("data1", values.getAsString(Phone.NUMBER));
				phone.put("data2", values.getAsInteger(Phone.TYPE));
				id = db.insert("phones", null, phone);
				db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] {contact});
			}
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int count = db.update("contacts", values, selection, args);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
