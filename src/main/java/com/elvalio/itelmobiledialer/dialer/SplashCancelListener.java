/*
 * Cancelling the splash screen's dialog finishes the splash activity; only that screen closes, and
 * no app-wide exit helper is called.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SplashCancelListener implements DialogInterface.OnCancelListener {
  final SplashScreen splashScreen;

  SplashCancelListener(SplashScreen splashScreen) {
    this.splashScreen = splashScreen;
  }

  @Override
  public final void onCancel(DialogInterface dialogInterface) {
    splashScreen.finish();
  }
}
