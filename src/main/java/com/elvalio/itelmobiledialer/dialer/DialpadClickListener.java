/*
 * Handles a tap on a dialpad row: inserts the key's label into the number field, keeps focus there
 * and plays the matching DTMF tone.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

final class DialpadClickListener implements View.OnClickListener {
  private final ITelMobileDialerGUI gui;

  DialpadClickListener(ITelMobileDialerGUI gui) {
    this.gui = gui;
  }

  @Override
  public void onClick(View dialerRow) {
    TextView number = dialerRow.findViewById(R.id.textNumber);
    // Clearing first means a fully selected number is replaced, not appended to.
    gui.clearIfAllSelected();
    gui.insertText(number.getText().toString());
    gui.numberView.requestFocus();
    // Digits 0 to 9 map to tones 0 to 9, '*' to 10 and '#' to 11, and any other first character
    // plays nothing; the label must be non-empty or charAt(0) throws.
    if (number.getText().charAt(0) >= '0' && number.getText().charAt(0) <= '9') {
      gui.playDtmf(number.getText().charAt(0) - '0');
    } else if (number.getText().charAt(0) == '*') {
      gui.playDtmf(10);
    } else if (number.getText().charAt(0) == '#') {
      gui.playDtmf(11);
    }
  }
}
