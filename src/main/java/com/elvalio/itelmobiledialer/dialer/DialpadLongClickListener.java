/*
 * Handles a long press on a dialpad row the same way as a tap, except that the 0 key inserts "+".
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class DialpadLongClickListener implements View.OnLongClickListener {
  private final ITelMobileDialerGUI gui;

  DialpadLongClickListener(ITelMobileDialerGUI gui) {
    this.gui = gui;
  }

  @Override
  public final boolean onLongClick(View dialerRow) {
    TextView number = dialerRow.findViewById(R.id.textNumber);
    String insertedNumber = number.getText().toString();
    // Only an exact "0" label is swapped; the tone below still reads the original label, so a
    // long-pressed 0 inserts "+" but plays tone 0.
    if (insertedNumber.equals("0")) {
      insertedNumber = "+";
    }
    gui.clearIfAllSelected();
    gui.insertText(insertedNumber);
    gui.numberView.requestFocus();

    if (number.getText().charAt(0) >= '0' && number.getText().charAt(0) <= '9') {
      gui.playDtmf(number.getText().charAt(0) - '0');
    } else if (number.getText().charAt(0) == '*') {
      gui.playDtmf(10);
    } else if (number.getText().charAt(0) == '#') {
      gui.playDtmf(11);
    }
    // Returning true consumes the long press so no normal click follows it.
    return true;
  }
}
