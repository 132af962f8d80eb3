package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import permissions.PermissionResultCallback;

final class StartUpDeniedCallback implements PermissionResultCallback {
  final StartUpActivtiy startUpActivity;
  StartUpDeniedCallback(StartUpActivtiy startUpActivity) {
    this.startUpActivity = startUpActivity;
  }

  /**
   * A grant here leads to a new permission request; only a denial continues past the prompt.
   */
  @Override
  public final void onGranted() {
    startUpActivity.getString(R.string.app_permission_message_denied);
    startUpActivity.requestPermissions();
  }

  @Override
  public final void onDenied() {
    StartUpActivtiy.continueAfterDeniedPrompt(startUpActivity);
  }
}
