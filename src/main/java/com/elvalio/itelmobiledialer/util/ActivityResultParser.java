package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Starts the phone book picker and reads the phone number out of what it returns.
 */
public final class ActivityResultParser {

    private static final ActivityResultParser instance = new ActivityResultParser();

    public static ActivityResultParser getInstance() {
        return instance;
    }

    /** Lets the user pick one phone number; the result comes back with requestCode. */
    public void pickContact(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The number of a picked phone row, or the first number of a picked contact; null if there is
     * none.
     */
    public String getPhoneNumber(Context context, Uri uri) {
        if (uri == null)
            return null;
        String contactId = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null)
            return null;
        try {
            if (!cursor.moveToFirst())
                return null;
            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (numberIndex >= 0)
                return cursor.getString(numberIndex);
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        } finally {
            cursor.close();
        }

        cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
