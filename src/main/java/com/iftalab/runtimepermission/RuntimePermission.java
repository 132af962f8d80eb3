/*
 * Base of the permission classes: a subclass only supplies permissions(), and request or
 * requestWithRationale run the same flow. When the set is empty or already held, onGranted is
 * called synchronously. Otherwise an optional rationale dialog comes first, and launch then
 * registers a one-time launcher with the activity's result registry and fires it. The launcher's
 * callback unregisters itself and calls onGranted only when every permission came back granted;
 * every other outcome is onDenied.
 */
package com.iftalab.runtimepermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

import permissions.PermissionResultCallback;

/**
 * Asks for one group of runtime permissions and tells the callback the outcome once. Already
 * granted (or not needed on this Android version): onGranted at once. Otherwise the request goes
 * through the activity's result registry, so the activity needs no onRequestPermissionsResult.
 * With a rationale, a dialog explains the request first when Android says it should.
 */
abstract class RuntimePermission {

    /**
     * Gives each registration its own key, since the registry keeps one launcher per key. The
     * counter is static, so all subclasses share it, and it is never reset.
     */
    private static int requestCount = 0;

    abstract String[] permissions();

    public void request(Activity activity, PermissionResultCallback callback) {
        request(activity, callback, null);
    }

    public void requestWithRationale(Activity activity, PermissionResultCallback callback, String rationale) {
        request(activity, callback, rationale);
    }

    private void request(final Activity activity, final PermissionResultCallback callback, String rationale) {
        final String[] permissions = permissions();
        // An empty set, as NotificationPermission returns below API 33, counts as granted without
        // asking.
        if (permissions.length == 0 || allGranted(activity, permissions)) {
            callback.onGranted();
            return;
        }
        boolean explain = false;
        for (String permission : permissions) {
            // The rationale is due when Android advises it for at least one permission of the set.
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        // Without rationale text, or when Android advises none (first request, or after "don't ask
        // again"), the system prompt is shown directly.
        if (rationale == null || !explain) {
            launch(activity, permissions, callback);
            return;
        }
        // The dialog cannot be cancelled, so the user must pick OK, which goes on to the request,
        // or Cancel, which reports onDenied.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launch(activity, permissions, callback);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDenied();
                    }
                })
                .show();
    }

    private static boolean allGranted(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    private static void launch(Activity activity, String[] permissions, final PermissionResultCallback callback) {
        // A one-element array lets the anonymous callback reach the launcher that register returns
        // only after the callback has been built.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // The activity must be a ComponentActivity or the cast throws. Registering on the registry
        // directly, not through registerForActivityResult, is allowed after onCreate but needs the
        // explicit unregister below.
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "runtime_permission_" + (requestCount++),
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Unregistering on the one result frees the key and drops the callback.
                        launcher[0].unregister();
                        // An empty map, meaning no answers came back, counts as denied. Otherwise
                        // one false is enough: {CONTACTS true, PHONE false} gives false.
                        boolean granted = !result.isEmpty();
                        for (Boolean value : result.values()) {
                            granted &= value;
                        }
                        if (granted)
                            callback.onGranted();
                        else
                            callback.onDenied();
                    }
                });
        launcher[0].launch(permissions);
    }
}
