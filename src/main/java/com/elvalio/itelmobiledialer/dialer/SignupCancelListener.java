/*
 * Cancelling a signup dialog dismisses it and exits the app through the signup activity's static
 * helper, so backing out of signup ends the app.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SignupCancelListener implements DialogInterface.OnCancelListener {
  private final SignupActivityWithSMS signupActivity;

  SignupCancelListener(SignupActivityWithSMS signupActivity) {
    this.signupActivity = signupActivity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    dialog.dismiss();
    SignupActivityWithSMS.exitApp(signupActivity);
  }
}
