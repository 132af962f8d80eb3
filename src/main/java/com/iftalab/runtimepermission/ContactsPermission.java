/*
 * Asks for READ_CONTACTS through the shared RuntimePermission flow; with ignores its activity and
 * returns a new request object.
 */
package com.iftalab.runtimepermission;

import android.Manifest;
import android.app.Activity;

/**
 * The phone book.
 */
public final class ContactsPermission extends RuntimePermission {

    public static ContactsPermission with(Activity activity) {
        return new ContactsPermission();
    }

    @Override
    String[] permissions() {
        return new String[]{Manifest.permission.READ_CONTACTS};
    }
}
