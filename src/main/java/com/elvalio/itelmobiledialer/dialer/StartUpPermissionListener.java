/*
 * Handles the result of a multi-permission request at start-up in three ways. A permanent denial
 * shows a blocking dialog that leads either to the app settings or to closing start-up. Any other
 * missing grant makes the request again. A full grant replaces the start-up screen with the root
 * activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.Intent;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.List;

final class StartUpPermissionListener implements MultiplePermissionsListener {
  private final StartUpActivtiy startUpActivity;

  StartUpPermissionListener(StartUpActivtiy startUpActivity) {
    this.startUpActivity = startUpActivity;
  }

  @Override
  public final void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
    if(multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
      // only the app settings screen can grant a permanently denied permission
      AlertDialog.Builder builder = new AlertDialog.Builder(startUpActivity);
      builder.setTitle(startUpActivity.getString(R.string.need_permission));
      builder.setMessage(startUpActivity.getString(R.string.go_to_settings));
      // Not cancelable, so the user has to choose settings or cancel.
      builder.setCancelable(false);
      builder.setPositiveButton(startUpActivity.getString(R.string.go_to_settings_btn),
          new StartUpSettingsClickListener(startUpActivity));
      builder.setNegativeButton(startUpActivity.getString(R.string.cancel),
          new StartUpCancelListener(startUpActivity));
      builder.show();
    }
    else if (!multiplePermissionsReport.areAllPermissionsGranted()) {
      // Some permission is still missing but none is permanently denied, so the request is made
      // again.
      startUpActivity.requestPermissions();
    } else if (multiplePermissionsReport.areAllPermissionsGranted()) {
      startUpActivity.startActivity(new Intent(startUpActivity, RootActivity.class));
      // Zero animations on both sides of finish remove the visible transition between the two
      // screens.
      startUpActivity.overridePendingTransition(0, 0);
      startUpActivity.finish();
      startUpActivity.overridePendingTransition(0, 0);
    }
  }

  @Override
  public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> list,
      PermissionToken permissionToken) {
    // Continues at once, showing no rationale of its own before the system prompt.
    permissionToken.continuePermissionRequest();
  }
}
