/*
 * A dialog button that opens the system Wi-Fi settings screen and then notifies the root activity
 * at once, right after the launch and before the user comes back.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class RootWifiSettingsListener implements DialogInterface.OnClickListener {
  final RootActivity rootActivity;

  RootWifiSettingsListener(RootActivity rootActivity) {
    this.rootActivity = rootActivity;
  }

  @Override
  public final void onClick(DialogInterface di, int which) {
    rootActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    rootActivity.onWifiSettingsOpened();
  }
}
