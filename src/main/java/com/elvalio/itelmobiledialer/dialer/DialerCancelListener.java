/*
 * When the dialer's dialog is cancelled, for example by a back press, the whole app exits through
 * the dialer's static exit helper.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerCancelListener implements DialogInterface.OnCancelListener {
  final ITelMobileDialerGUI gui;

  DialerCancelListener(ITelMobileDialerGUI gui) {
    this.gui = gui;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    ITelMobileDialerGUI.exitApp(gui);
  }
}
