/*
 * Asks for READ_PHONE_STATE, plus READ_PHONE_NUMBERS from API 26 on. The request succeeds only
 * when both are granted, because RuntimePermission requires every result to be true.
 */
package com.iftalab.runtimepermission;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

/**
 * Phone state and the SIM's own numbers.
 */
public final class PhoneStatePermission extends RuntimePermission {

    public static PhoneStatePermission with(Activity activity) {
        return new PhoneStatePermission();
    }

    @Override
    String[] permissions() {
        if (Build.VERSION.SDK_INT >= 26)
            return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }
}
