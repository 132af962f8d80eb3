/*
 * A dialog button press sets the dialer service's shared static running flag to true, then
 * restarts the SIP provider through the root activity's static helper.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.service.DialerService;

final class RootDialerServiceListener implements DialogInterface.OnClickListener {
  final RootActivity rootActivity;
  RootDialerServiceListener(RootActivity rootActivity) {
    this.rootActivity = rootActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    DialerService.serviceRunning = true;
    RootActivity.restartSipProvider(rootActivity);
  }
}
