package com.elvalio.itelmobiledialer.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Small helpers for the dialer tests: started intents, views by text, a phone book with a few numbers. */
final class DialerTestKit {

	private DialerTestKit() {
	}

	/** The next activity the app started of the given class, skipping others; null if none. */
	static Intent nextStarted(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(AppHarness.app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** The next started intent with the given action, skipping others; null if none. */
	static Intent nextStarted(String action) {
		Intent intent;
		while ((intent = shadowOf(AppHarness.app()).getNextStartedActivity()) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/** The first visible view under root that shows exactly this text. */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Stands in for the phone's contacts provider: phone rows (_id, display_name, data1). */
	public static class Contacts extends ContentProvider {
		static final List<Object[]> rows = new ArrayList<Object[]>();

		static void install(Object[]... phoneRows) {
			rows.clear();
			for (Object[] row : phoneRows) {
				rows.add(row);
			}
			Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] all = { ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
			String[] columns = projection == null ? all : projection;
			MatrixCursor cursor = new MatrixCursor(columns);
			String id = args != null && selection != null && selection.contains("_id") ? args[0] : null;
			if (uri.getPathSegments().size() > 2) {
				id = uri.getLastPathSegment();
			}
			if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				return cursor;
			}
			for (Object[] row : rows) {
				if (id != null && !id.equals(String.valueOf(row[0]))) {
					continue;
				}
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					for (int j = 0; j < all.length; j++) {
						if (all[j].equals(columns[i])) {
							values[i] = row[j];
						}
					}
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
