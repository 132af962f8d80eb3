/*
 * On the dialog's button, stores the typed operator code under "op_code", then sends a local
 * broadcast with a "restart_sip_provider" extra on the dialer GUI action.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class SplashRestartDialogListener implements DialogInterface.OnClickListener {
  final EditText textInput;
  final SplashScreen splashScreen;

  SplashRestartDialogListener(SplashScreen splashScreen, EditText textInput) {
    this.splashScreen = splashScreen;
    this.textInput = textInput;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    String value = textInput.getText().toString();
    // Saved with commit() before the broadcast, so the code is already written when the request
    // goes out; empty input is saved as well.
    splashScreen.prefs.edit().putString("op_code", value).commit();
    // ask the dialer to restart its SIP provider with the new operator code
    synchronized (splashScreen) {
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra("restart_sip_provider", "");
      LocalBroadcastManager.getInstance(splashScreen).sendBroadcast(intent);
    }
  }
}
