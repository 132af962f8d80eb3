/*
 * Serves the app's contacts queries from an in-memory SQLite database registered under the
 * contacts authority. Tests add contacts through add, which sends one batch. Its raw contact
 * insert creates the contacts row, and each data insert then either sets the name or adds a phone
 * row that keeps a digits-only copy of the number. query maps each Uri path to a table and a
 * filter. Every returned cursor watches ContactsContract.Contacts.CONTENT_URI, which inserts and
 * updates notify, only once per batch.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Stand-in for the phone's contacts provider (Robolectric has none), answering the Uris the app queries. */
public class PhoneContacts extends ContentProvider {

	private SQLiteDatabase db;
	/**
	 * Set while applyBatch runs, so changed() skips the notice for each single insert.
	 */
	private boolean inBatch;

	public static void install() {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact in one batch, as the contacts app does; returns its id. */
	public static long add(String name, String... numbers) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The first result's Uri carries the new contact id. The data rows take that id by
		// back-reference 0, and add returns it.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
		ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String number : numbers) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE)
					.build());
		}
		try {
			return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
		} catch (Exception e) {
			// Any failure becomes an AssertionError, so the calling test fails at once.
			throw new AssertionError(e);
		}
	}

	private static ContentProviderOperation.Builder data(String type) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, type);
	}

	/** Gives the contact a photo file (its photo_uri): a red 8x8 picture. */
	public static void photo(long contact) throws Exception {
		photo(contact, 8, 8);
	}

	/** Gives the contact a red photo of the size given. */
	public static void photo(long contact, int width, int height) throws Exception {
		// The photo is written as a PNG to a temp file, and that file's Uri is stored in the
		// contact's photo_uri.
		java.io.File file = java.io.File.createTempFile("photo", ".png");
		java.nio.file.Files.write(file.toPath(), png(width, height, android.graphics.Color.RED));
		ContentValues values = new ContentValues();
		values.put("photo_uri", Uri.fromFile(file).toString());
		RuntimeEnvironment.getApplication().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
				"_id = ?", new String[] {String.valueOf(contact)});
	}

	private static byte[] png(int width, int height, int color) {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
				android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Like the phone's provider, a batch notifies its observers once, at its end. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops)
			throws OperationApplicationException {
		inBatch = true;
		try {
			return super.applyBatch(ops);
		} finally {
			inBatch = false;
			changed();
		}
	}

	@Override
	public boolean onCreate() {
		// create(null) opens an in-memory database, so each provider instance starts empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, starred INTEGER DEFAULT 0,"
				+ " has_phone_number INTEGER DEFAULT 0, photo_id TEXT, photo_uri TEXT, lookup TEXT)");
		// phones keeps the number in data1 and its type in data2, and digits holds the number
		// stripped to digits, which phone lookups match on.
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER,"
				+ " data3 TEXT, digits TEXT)");
		// phone_view adds each phone's contact name and star, and it serves the data queries.
		db.execSQL("CREATE VIEW phone_view AS SELECT phones.*, display_name, starred FROM phones"
				+ " JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = "contacts";
		String where = selection;
		if (path.get(0).equals("profile")) {
			// Profile queries get no cursor.
			return null;
		} else if (path.size() > 2 && path.get(2).equals("photo")) {
			// a thumbnail for all: Robolectric's BitmapFactory throws on a null stream
			android.database.MatrixCursor photo = new android.database.MatrixCursor(new String[] {"data15"});
			photo.addRow(new Object[] {png(2, 2, android.graphics.Color.TRANSPARENT)});
			return photo;
		} else if (path.get(0).equals("phone_lookup")) {
			// Lookup by number: the path's number is reduced to digits and matched against digits,
			// so +1 555 0777 matches 15550777. contact_id is renamed _id for the caller.
			table = "(SELECT contact_id AS _id, display_name, digits FROM phone_view)";
			where = and(where, "digits = " + DatabaseUtils.sqlEscapeString(path.get(1).replaceAll("\\D", "")));
		} else if (path.get(0).equals("data")) {
			// Data queries read phone_view, limited to one row when the path carries an id.
			table = "phone_view";
			where = path.size() > 2 ? and(where, "_id = " + Long.parseLong(path.get(2))) : where;
		} else if (path.size() > 1 && path.get(1).equals("filter")) {
			where = and(where, "display_name LIKE " + DatabaseUtils.sqlEscapeString(path.get(2) + "%"));
		} else if (path.size() > 1) {
			where = and(where, "_id = " + Long.parseLong(path.get(1)));
		}
		// The filter path becomes a name prefix match (B becomes LIKE 'B%'), and any other path
		// with an id becomes an _id match. LOCALIZED in the sort order is replaced by NOCASE, so
		// names sort ignoring case.
		Cursor cursor = db.query(table, projection, where, args, null, null,
				sortOrder == null ? null : sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE"));
		// Every cursor watches the one Uri that changed() notifies, so any insert or update
		// reloads open lists.
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
		return cursor;
	}

	private static String and(String selection, String clause) {
		// The parentheses keep an OR in the caller's selection from escaping the added clause:
		// selection a OR b with clause c becomes (a OR b) AND c.
		return selection == null ? clause : "(" + selection + ") AND " + clause;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (uri.getPathSegments().get(0).equals("raw_contacts")) {
			// An insert with empty values needs display_name as its null column hack; the new row
			// id becomes the contact id.
			id = db.insert("contacts", "display_name", new ContentValues());
		} else {
			long contact = values.getAsLong(Data.RAW_CONTACT_ID);
			// A name row stores nothing of its own; it sets the contact's name and returns the
			// contact id.
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
				db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?",
						new Object[] {values.getAsString(StructuredName.DISPLAY_NAME), contact});
				id = contact;
			} else {
				ContentValues phone = new ContentValues();
				phone.put("contact_id", contact);
				phone.put("data1", values.getAsString(Phone.NUMBER));
				phone.put("data2", values.getAsInteger(Phone.TYPE));
				// String.valueOf turns a null number into the text null, whose digits are empty,
				// so a contact saved without a number is still inserted.
				phone.put("digits", String.valueOf(values.getAsString(Phone.NUMBER)).replaceAll("\\D", ""));
				id = db.insert("phones", null, phone);
				db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] {contact});
			}
		}
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates always go to the contacts table, whatever the Uri; the tests use this for
		// starred and photo_uri.
		int count = db.update("contacts", values, selection, args);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void changed() {
		// Inside a batch, applyBatch sends the notice itself at its end.
		if (!inBatch)
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
