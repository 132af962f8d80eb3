package permissions;

/**
 * Told once whether a runtime permission request ended granted or denied.
 */
public interface PermissionResultCallback {

    void onGranted();

    void onDenied();
}
