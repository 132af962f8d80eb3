/*
 * Granted or denied, start-up continues through the same static step, so refusing the notification
 * permission does not block the app.
 */
package com.elvalio.itelmobiledialer.dialer;

import permissions.PermissionResultCallback;

final class StartUpNotificationCallback implements PermissionResultCallback {
  private final StartUpActivtiy startUpActivity;

  StartUpNotificationCallback(StartUpActivtiy startUpActivity) {
    this.startUpActivity = startUpActivity;
  }

  @Override
  public final void onGranted() {
    StartUpActivtiy.continueAfterNotificationPermission(startUpActivity);
  }

  @Override
  public final void onDenied() {
    StartUpActivtiy.continueAfterNotificationPermission(startUpActivity);
  }
}
