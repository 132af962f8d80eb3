/*
 * On cancel, dismisses the dialog explicitly before the root activity exits the app.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class RootCancelDismissListener implements DialogInterface.OnCancelListener {
  private final RootActivity rootActivity;

  RootCancelDismissListener(RootActivity rootActivity) {
    this.rootActivity = rootActivity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    dialog.dismiss();
    rootActivity.exitApp();
  }
}
