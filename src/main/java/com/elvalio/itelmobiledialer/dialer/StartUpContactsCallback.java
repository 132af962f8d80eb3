/*
 * Hands the result of the contacts permission request to continueAfterContactsPermission with the
 * StartUpActivtiy it was built with; the outcome itself is not passed on.
 */
package com.elvalio.itelmobiledialer.dialer;

import permissions.PermissionResultCallback;

final class StartUpContactsCallback implements PermissionResultCallback {
  final StartUpActivtiy startUpActivity;
  StartUpContactsCallback(StartUpActivtiy startUpActivity) {
    this.startUpActivity = startUpActivity;
  }

  /**
   * Granted or denied, the chain goes on to the remaining permissions.
   */
  @Override
  public final void onGranted() {
    StartUpActivtiy.continueAfterContactsPermission(startUpActivity);
  }

  @Override
  public final void onDenied() {
    StartUpActivtiy.continueAfterContactsPermission(startUpActivity);
  }
}
