/*
 * The negative button cancels the dialog and finishes the start-up activity, ending the permission
 * flow without opening the root activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class StartUpCancelListener implements DialogInterface.OnClickListener {
  final StartUpActivtiy startUpActivity;
  StartUpCancelListener(StartUpActivtiy startUpActivity) {
    this.startUpActivity = startUpActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.cancel();
    startUpActivity.finish();
  }
}
