/*
 * On the dialog's button press, takes the typed operator code, saves it under "op_code" and
 * restarts the SIP provider.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class DialerOpCodeDialogListener implements DialogInterface.OnClickListener {
  final ITelMobileDialerGUI gui;
  private final EditText text;

  DialerOpCodeDialogListener(ITelMobileDialerGUI gui, EditText text) {
    this.gui = gui;
    this.text = text;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    // Kept in operatorCode as well as preferences; an empty entry is saved too.
    gui.operatorCode = text.getText().toString();
    // commit() writes synchronously, so the value is stored before the restart begins.
    gui.preferences.edit().putString("op_code", gui.operatorCode).commit();
    ITelMobileDialerGUI.restartSipProvider(gui);
  }
}
