/*
 * Asks for POST_NOTIFICATIONS on API 33 and later. On older versions it returns no permissions,
 * which RuntimePermission reports as granted at once.
 */
package com.iftalab.runtimepermission;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

/**
 * Notification permission (Android 13 and later).
 */
public final class NotificationPermission extends RuntimePermission {

    public static NotificationPermission with(Activity activity) {
        return new NotificationPermission();
    }

    @Override
    String[] permissions() {
        if (Build.VERSION.SDK_INT >= 33)
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        return new String[0];
    }
}
