/*
 * Saves a non-empty operator code typed in the root activity's dialog, closes that dialog and
 * restarts the SIP provider.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.EditText;

final class RootOpCodeClickListener implements View.OnClickListener {
  private final EditText text;
  private final RootActivity rootActivity;

  RootOpCodeClickListener(RootActivity rootActivity, EditText text) {
    this.rootActivity = rootActivity;
    this.text = text;
  }

  @Override
  public void onClick(final View v) {
    // Empty input leaves the dialog open and changes nothing, unlike the dialer's version, which
    // saves an empty code; whitespace counts as input.
    if (text.getText().toString().length() > 0) {
      rootActivity.operatorCodeDialog.dismiss();
      String value = text.getText().toString();
      rootActivity.preferences.edit().putString("op_code", value).commit();
      RootActivity.restartSipProvider(rootActivity);
    }
  }
}
