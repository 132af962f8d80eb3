package com.iftalab.runtimepermission.e_2;

import android.Manifest;
import android.app.Activity;

/**
 * The phone book.
 */
public final class c_2 extends RuntimePermission {

    public static c_2 e(Activity activity) {
        return new c_2();
    }

    @Override
    String[] permissions() {
        return new String[]{Manifest.permission.READ_CONTACTS};
    }
}
