package com.iftalab.runtimepermission.e_2;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

/**
 * Phone state and the SIM's own numbers.
 */
public final class h_2 extends RuntimePermission {

    public static h_2 e(Activity activity) {
        return new h_2();
    }

    @Override
    String[] permissions() {
        if (Build.VERSION.SDK_INT >= 26)
            return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }
}
