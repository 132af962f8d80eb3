/*
 * A view click handler for a signup dialog's button: it dismisses the given dialog, then exits the
 * app the same way cancelling does.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.view.View;

final class SignupDismissClickListener implements View.OnClickListener {
  private final Dialog dialog;
  private final SignupActivityWithSMS signupActivity;

  SignupDismissClickListener(SignupActivityWithSMS signupActivity, Dialog dialog) {
    this.signupActivity = signupActivity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
    SignupActivityWithSMS.exitApp(signupActivity);
  }
}
