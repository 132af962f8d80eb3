package com.elvalio.itelmobiledialer.dialer;

import permissions.PermissionResultCallback;

final class StartUpPhoneStateCallback implements PermissionResultCallback {
  private final StartUpActivtiy startUpActivity;

  StartUpPhoneStateCallback(StartUpActivtiy startUpActivity) {
    this.startUpActivity = startUpActivity;
  }

  /**
   * Both outcomes continue the same way after the phone-state request; the result is not inspected.
   */
  @Override
  public final void onGranted() {
    StartUpActivtiy.continueAfterPhonePermission(startUpActivity);
  }

  @Override
  public final void onDenied() {
    StartUpActivtiy.continueAfterPhonePermission(startUpActivity);
  }
}
