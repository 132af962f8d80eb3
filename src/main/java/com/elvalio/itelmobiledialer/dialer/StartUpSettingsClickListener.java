/*
 * Cancels the permission dialog and opens this app's system details page, where denied permissions
 * can be granted by hand.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class StartUpSettingsClickListener implements DialogInterface.OnClickListener {
  final StartUpActivtiy startUpActivity;
  StartUpSettingsClickListener(StartUpActivtiy startUpActivity) {
    this.startUpActivity = startUpActivity;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    dialogInterface.cancel();
    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
    intent.setData(Uri.fromParts("package", startUpActivity.getPackageName(), null));
    // The outcome returns to the start-up activity under request code 1037.
    startUpActivity.startActivityForResult(intent, 1037);
  }
}
