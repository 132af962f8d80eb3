package com.iftalab.runtimepermission.e_2;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

/**
 * Notification permission (Android 13 and later).
 */
public final class g_2 extends RuntimePermission {

    public static g_2 e(Activity activity) {
        return new g_2();
    }

    @Override
    String[] permissions() {
        if (Build.VERSION.SDK_INT >= 33)
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        return new String[0];
    }
}
