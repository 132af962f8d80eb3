package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;

import database.PhoneNumberEntry;
import database.TopUpDatabase;

/**
 * Look-ups in the phone book: a number's contact name and photo, a contact's numbers, photo and
 * favourite state, and the user's own profile photo. A look-up that finds nothing, or that the
 * phone book refuses, gives null (false, an empty list).
 */
public final class ContactUtils {

    /** The columns of one contacts data row, read by RootActivity for VIEW intents. */
    public static class ContactData {
        public String mimeType;
        public String number;
        public String summary;
        public String details;
        public String name;
    }

    public static String getContactName(Context context, String number) {
        if (number == null || number.length() == 0)
            return null;
        Cursor cursor = query(context, lookupUri(number),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        Uri photoUri = getContactPhotoUri(context, number);
        if (photoUri == null)
            return null;
        try {
            InputStream stream = context.getContentResolver().openInputStream(photoUri);
            if (stream == null)
                return null;
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Photo of the contact that has this number. */
    public static Uri getContactPhotoUri(Context context, String number) {
        if (number == null || number.length() == 0)
            return null;
        Cursor cursor = query(context, lookupUri(number),
                new String[]{ContactsContract.PhoneLookup._ID}, null, null);
        if (cursor == null)
            return null;
        long contactId;
        try {
            if (!cursor.moveToFirst())
                return null;
            contactId = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        return getPhotoUri(context, contactId);
    }

    /** Photo of the contact with this id, or null when the contact has none. */
    public static Uri getPhotoUri(Context context, long contactId) {
        return photoUri(context, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                ContactsContract.Contacts.PHOTO_URI);
    }

    /** The user's own ("Me") profile photo. */
    public static Uri getProfilePhotoUri(Context context) {
        return photoUri(context, ContactsContract.Profile.CONTENT_URI, ContactsContract.Profile.PHOTO_URI);
    }

    /** The photo Uri in the column of the first row at uri, or null. */
    private static Uri photoUri(Context context, Uri uri, String column) {
        Cursor cursor = query(context, uri, new String[]{column}, null, null);
        if (cursor == null)
            return null;
        try {
            if (!cursor.moveToFirst() || cursor.getString(0) == null)
                return null;
            return Uri.parse(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    public static boolean isFavourite(Context context, String contactId) {
        Cursor cursor = query(context, ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED},
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId});
        if (cursor == null)
            return false;
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * The contact's numbers with their type labels ("Mobile", "Home", or the custom label).
     * callFree is 1 when the number, digits only, is a known app user.
     */
    public static ArrayList<PhoneNumberEntry> getPhoneNumbers(Context context, String contactId) {
        ArrayList<PhoneNumberEntry> entries = new ArrayList<PhoneNumberEntry>();
        Cursor cursor = query(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId});
        if (cursor == null)
            return entries;
        try {
            while (cursor.moveToNext()) {
                PhoneNumberEntry entry = new PhoneNumberEntry();
                entry.number = cursor.getString(0);
                entry.type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                        context.getResources(), cursor.getInt(1), cursor.getString(2)).toString();
                entry.callFree = entry.number != null && TopUpDatabase.getInstance(context)
                        .containsNumber(entry.number.replaceAll("\\D", "")) ? 1 : 0;
                entries.add(entry);
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    private static Uri lookupUri(String number) {
        return Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    }

    /** A query, or null when the phone book cannot be read (no provider or no permission). */
    private static Cursor query(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
