/*
 * Cancelling the root activity's dialog exits the app; unlike the dismiss variant it does not
 * dismiss the dialog first.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class RootCancelListener implements DialogInterface.OnCancelListener{
  private final RootActivity rootActivity;
  RootCancelListener(RootActivity rootActivity) {
    this.rootActivity = rootActivity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    rootActivity.exitApp();
  }
}
